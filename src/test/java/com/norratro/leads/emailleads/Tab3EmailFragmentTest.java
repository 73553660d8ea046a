/*
 * Robolectric tests of the email tab in MainActivity. One test sends the leads CSV through a share
 * chooser to the typed recipient. The other asks the server to email the leads, then checks the
 * toast and how long the button stays disabled. TestSupport.activate signs in for code 1234 and
 * startApp opens the main screen, while the class-rule server supplies the event data and the
 * email answers.
 */
package com.norratro.leads.emailleads;

import static com.norratro.leads.TestSupport.activate;
import static com.norratro.leads.TestSupport.addLead;
import static com.norratro.leads.TestSupport.startApp;
import static com.norratro.leads.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.norratro.leads.MainActivity;
import com.norratro.leads.R;
import com.norratro.leads.TestSupport;
import com.norratro.leads.database.MyContentProvider;
import com.norratro.leads.database.auth.AuthUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Tab3EmailFragmentTest {

    @ClassRule
    public static final ExternalResource SERVER = TestSupport.server();

    @Test
    public void fromDeviceSharesTheLeadsFileWithTheRecipient() throws Exception {
        activate("1234");
        final MainActivity activity = startApp();
        addLead(activity, 1001, 1, 1, 0);
        final ContentValues values = new ContentValues();
        values.put("firstName", "John");
        // The lead is updated through its server-id URI so that the exported row has a first name.
        activity.getContentResolver().update(Uri.withAppendedPath(MyContentProvider.Uris.LEADS, "1001"), values, null, null);
        ((EditText) activity.findViewById(R.id.recipient_email)).setText("boss@example.com");

        activity.findViewById(R.id.email_from_phone).performClick();
        final ShadowActivity shadow = shadowOf(activity);
        // The chooser starts only after the file is written, so the test polls for it.
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        final Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which carries the recipient and the file URI.
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("boss@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        final List<String> lines = Files.readAllLines(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
        // The first lines hold the event name, the company and the device number, followed by
        // English labels.
        assertEquals("Spring Trade Expo", lines.get(0));
        assertEquals("Acme Widgets Ltd", lines.get(1));
        assertEquals("Device number,3", lines.get(2));
        assertTrue(lines.get(3), lines.get(3).startsWith("Email,Title,First name,Last name,Company,"));
        // Email and title are empty, then John, then an empty last name, each value quoted.
        assertTrue(lines.get(4), lines.get(4).startsWith("\"\",\"\",\"John\",\"\","));
    }

    @Test
    public void fromServerShowsTheAnswerAndHoldsTheButtonForThreeSeconds() throws Exception {
        activate("1234");
        final MainActivity activity = startApp();
        final View button = activity.findViewById(R.id.email_from_server);
        button.performClick();
        // The button is disabled at once, before the server answers.
        assertFalse(button.isEnabled());
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("0 leads were emailed to leads@expo-organiser.example", ShadowToast.getTextOfLatestToast());
        // At 2900 ms the button is still disabled; 100 ms more reaches three seconds, and it is
        // enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(button.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(button.isEnabled());

        // Changing the account's EAC user data makes the next request use code 0000, which the
        // server does not know.
        AccountManager.get(activity).setUserData(AuthUtil.getUserAccount(activity), "EAC", "0000");
        button.performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast().contains("with that code is not known"));
        // After this error the button is expected to be enabled with no wait.
        assertTrue(button.isEnabled());
    }
}
