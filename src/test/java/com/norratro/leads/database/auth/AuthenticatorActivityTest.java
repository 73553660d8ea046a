/*
 * Robolectric tests of AuthenticatorActivity, the event-code screen. A good code creates or
 * updates the Leads account with the event's user data and turns syncing on, while bad codes show
 * a dialog or send focus back to the field. Labels come from the stored dictionary when it has
 * them, and the up button leads to MainActivity. enterEventCode from TestSupport returns the
 * activity it used, and the class-rule server answers the activation calls.
 */
package com.norratro.leads.database.auth;

import static com.norratro.leads.TestSupport.addDictionary;
import static com.norratro.leads.TestSupport.enterEventCode;
import static com.norratro.leads.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.support.v4.app.NavUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norratro.leads.MainActivity;
import com.norratro.leads.R;
import com.norratro.leads.TestSupport;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

    private static final String AUTHORITY = "com.norratro.leads.FollowUpProvider";
    private final Context mContext = RuntimeEnvironment.getApplication();

    @ClassRule
    public static final ExternalResource SERVER = TestSupport.server();

    /**
     * Reads the message of the newest alert dialog, whose view is a TextView in the error cases
     * here.
     */
    private static String dialogText() {
        return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
    }

    @Test
    public void goodCodeCreatesTheSyncingAccount() throws Exception {
        // 0567 is served by ds5: the leading zero is dropped from the host name
        final AuthenticatorActivity activity = enterEventCode("0567");
        // RESULT_OK together with isFinishing shows that the activity closes itself after a
        // successful activation.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        final AccountManager accountManager = AccountManager.get(mContext);
        final Account account = AuthUtil.getUserAccount(mContext);
        assertEquals("Leads", account.name);
        assertEquals("502", accountManager.getUserData(account, "EventID"));
        // The host number comes from the code's first two digits read as a number, so "05" gives
        // ds5 and "43" gives ds43.
        assertEquals("https://ds5.leads-server.example/MT/Run/LeaDS/sync.html",
                accountManager.getUserData(account, "SyncURL"));
        // The event code itself is kept as the account's auth token.
        assertEquals("0567", accountManager.peekAuthToken(account, AuthUtil.AUTH_TOKEN_TYPE));
        // The account is marked syncable for the provider's authority, and automatic sync is on.
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));

        // A second code updates the same account rather than adding one, so the account found
        // earlier now holds EventID 501.
        enterEventCode("1234");
        assertEquals("501", accountManager.getUserData(account, "EventID"));
    }

    @Test
    public void codesThatActivateNothingSayWhy() throws Exception {
        enterEventCode("1299");
        // 1299 is refused with a message that names the code.
        assertEquals("Event code 1299 is not known", dialogText());

        // No server answers for ds43: the help text is shown
        final AuthenticatorActivity failed = enterEventCode("4399");
        // The expected text is inflated from popup_help_text, so the assertion follows edits to
        // that layout.
        assertEquals(((TextView) failed.getLayoutInflater().inflate(R.layout.popup_help_text, null)).getText().toString(),
                dialogText());

        // Reset so that the null check below sees only dialogs from the one-digit code.
        ShadowAlertDialog.reset();
        final AuthenticatorActivity tooShort = enterEventCode("1");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A code too short to try sends focus back to the field, with no dialog and no account.
        assertTrue(tooShort.findViewById(R.id.activate_event_code).isFocused());
        assertNull(AuthUtil.getUserAccount(mContext));
    }

    @Test
    public void labelsComeFromTheDictionaryOrTheLayoutAndHelpToggles() throws Exception {
        final AuthenticatorActivity untranslated = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        // The test waits for the login form to be shown before reading its title.
        waitUntil(() -> untranslated.findViewById(R.id.login_form).isShown());
        assertEquals("Enter your event activation code",
                ((TextView) untranslated.findViewById(R.id.activate_event_title)).getText().toString());

        // The keys supply the title (enterEAC), the button label (ok) and the help popup text
        // (EACHelp).
        addDictionary(mContext, "enterEAC", "Code please", "ok", "Go", "EACHelp", "Ask the organiser");
        final AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        final TextView title = activity.findViewById(R.id.activate_event_title);
        // The dictionary text replaces the layout text only after a wait, so the test polls for
        // it.
        waitUntil(() -> title.getText().toString().equals("Code please"));
        assertEquals("Go", ((TextView) activity.findViewById(R.id.activate_event_okay)).getText().toString());

        // The first click opens the help popup with the translated text, and the second click
        // dismisses the same window.
        activity.findViewById(R.id.activate_event_help).performClick();
        final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("Ask the organiser", ((TextView) popup.getContentView()).getText().toString());
        assertTrue(popup.isShowing());
        activity.findViewById(R.id.activate_event_help).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void upGoesToTheMainScreen() {
        final AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        // The home-as-up display option must be set for the home item to be offered.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // clickMenuItem returns true only when the activity handles android.R.id.home.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // Robolectric starts nothing for navigateUpTo: the up intent that NavUtils used names the parent
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }
}
