/*
 * Drives one pass from launch to the tabs. The login intent the launcher starts is replayed into a
 * real AuthenticatorActivity, the event code is entered, and the login result is handed back to
 * MainActivity. When login does not succeed, it prints either the alert dialog's text or the login
 * screen again and returns early. The server is stopped in the finally block on every path.
 */
package com.norratro.leads;

import static com.norratro.leads.TestSupport.installContentService;
import static com.norratro.leads.TestSupport.shownTexts;
import static com.norratro.leads.TestSupport.tabLabel;
import static com.norratro.leads.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.norratro.leads.database.auth.AuthenticatorActivity;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.LeadsServer;

/**
 * Starts the app here as its host does, for a person to watch, and asserts nothing: the stand-in
 * server from stubs/ runs, the launcher activity starts under Robolectric, and each screen's texts
 * are printed. On the login screen it enters the event code given as -Devent.code (1234 if none).
 * Run it with: mvn -B -q test -Dtest=StartApp -Devent.code=1234
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void print(String screen, Activity activity) {
        System.out.println("== " + screen + " ==");
        for (String text : shownTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }

    @Test
    public void start() throws Exception {
        // Installed before any activity starts, so ContentResolver's sync status listeners have a
        // content service to register with.
        installContentService();
        final LeadsServer server = new LeadsServer(Paths.get("stubs"));
        server.start();
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            final ShadowActivity shadow = shadowOf(main);
            // The login intent is started from the dictionary callback, which may come after setup
            // returns, so the looper is run until the intent appears.
            waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
            final Intent login = shadow.getNextStartedActivityForResult().intent;
            // Built from the captured intent, so the login screen gets the same extras
            // MainActivity passed.
            final AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class, login).setup().get();
            waitUntil(() -> auth.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
            print("Login screen", auth);

            final String code = System.getProperty("event.code", "1234");
            System.out.println("Entering event code " + code + " and pressing OK");
            ((EditText) auth.findViewById(R.id.activate_event_code)).setText(code);
            auth.findViewById(R.id.activate_event_okay).performClick();
            // The login screen clears mAuthTask once the server's answer is handled; the field is
            // read by reflection.
            waitUntil(() -> ReflectionHelpers.getField(auth, "mAuthTask") == null);
            // A successful login finishes the login screen; if it is still open, the login did not
            // succeed and the run ends here.
            if (!auth.isFinishing()) {
                if (ShadowAlertDialog.getLatestAlertDialog() == null) {
                    print("Login screen", auth);
                    System.out.println("  The event code field has the focus: "
                            + auth.findViewById(R.id.activate_event_code).hasFocus());
                } else {
                    System.out.println("== Dialog ==\n  "
                            + ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText());
                }
                return;
            }
            // Hands back the login screen's own result code and intent, so MainActivity's
            // onActivityResult chooses between the tabs and finishing.
            shadow.receiveResult(login, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
            waitUntil(() -> main.findViewById(R.id.email_leads) != null && main.findViewById(R.id.email_leads).isShown());
            print("Tabs: " + tabLabel(main, "email") + " | " + tabLabel(main, "sync") + "; " + tabLabel(main, "email")
                    + " tab", main);
            ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("sync");
            // Waits for the Sync tab's R.id.text1 view to show before printing that tab.
            waitUntil(() -> main.findViewById(R.id.text1) != null && main.findViewById(R.id.text1).isShown());
            print(tabLabel(main, "sync") + " tab", main);
        } finally {
            server.stop();
        }
    }
}
