/*
 * Robolectric tests of the launcher against the server that the class rule runs. They cover three
 * starts: a first start that downloads the languages and asks for login, a start soon after the
 * last download that downloads nothing and closes on a cancelled login, and a display language
 * shown on the tabs and the login screen. Each test installs a fresh content service, dropping
 * earlier listeners.
 */
package com.norratro.leads;

import static com.norratro.leads.TestSupport.activate;
import static com.norratro.leads.TestSupport.installContentService;
import static com.norratro.leads.TestSupport.shownTexts;
import static com.norratro.leads.TestSupport.startApp;
import static com.norratro.leads.TestSupport.tabLabel;
import static com.norratro.leads.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.norratro.leads.database.MyContentProvider;
import com.norratro.leads.database.auth.AuthenticatorActivity;
import com.norratro.leads.dictionary.Dictionary;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * One server for the whole class, started before the first test and stopped after the last.
     */
    @ClassRule
    public static final ExternalResource SERVER = TestSupport.server();

    @Before
    public void setUp() {
        installContentService();
    }

    private int languageCount() {
        try (Cursor cursor = mContext.getContentResolver().query(MyContentProvider.Uris.LANGUAGES, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void firstStartDownloadsLanguagesThenLoginLeadsToTheTabs() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(activity);
        // On a first start, the login intent appears only after the dictionary callback, which
        // setup alone may not reach, so the looper is run until it does.
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        final ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(AuthenticatorActivity.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(login.intent.getBooleanExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, false));
        assertEquals("norratro.co.uk", login.intent.getStringExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE));
        // Two languages are stored from the server's list before login is asked for.
        assertEquals(2, languageCount());
        final long updated = PreferenceManager.getDefaultSharedPreferences(mContext).getLong(Dictionary.LANGUAGE_UPDATE_TIME, 0);
        // onDictionaryUpdated must have written the update time within the last minute.
        assertTrue(System.currentTimeMillis() - updated < 60000);

        // Activating first stores an account, as a real login would, before the OK result is
        // delivered.
        activate("1234");
        shadow.receiveResult(login.intent, Activity.RESULT_OK, null);
        waitUntil(() -> shownTexts(activity.getWindow().getDecorView()).contains("Email your leads"));
        assertEquals("Email", tabLabel(activity, "email"));
        assertEquals("Sync", tabLabel(activity, "sync"));
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("sync");
        // The Sync tab counts no records because no leads were stored.
        waitUntil(() -> shownTexts(activity.getWindow().getDecorView()).contains("Total records: 0"));
    }

    @Test
    public void startWithinAWeekDownloadsNothingAndEndsWhenLoginIsCancelled() {
        // An update time one hour old; with it, the test expects no language download and the
        // login intent already started when setup returns, with no waiting.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putLong(Dictionary.LANGUAGE_UPDATE_TIME, System.currentTimeMillis() - 3600000).commit();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthenticatorActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(0, languageCount());

        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        // A cancelled login finishes the launcher instead of showing the tabs.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyScreenShowsTheDisplayLanguage() throws Exception {
        // Display language "1" comes from the stored preference; activation comes first, so
        // startApp finds an account and goes straight to the tabs.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(Dictionary.PREF_DISPLAY_LANGUAGE, "1").commit();
        activate("1234");
        final MainActivity activity = startApp();
        final String email = shownTexts(activity.getWindow().getDecorView()).toString();
        // The joined texts are the assertion message, so a failure shows what was actually on
        // screen.
        assertTrue(email, email.contains("Envoyer vos contacts, leads@expo-organiser.example, Numéro d'appareil 3"));
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("sync");
        waitUntil(() -> shownTexts(activity.getWindow().getDecorView()).contains("Total des fiches : 0"));

        // A login screen started without MainActivity's intent still shows its prompt in the
        // display language.
        final AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        waitUntil(() -> shownTexts(login.getWindow().getDecorView()).contains("Saisissez le code d'activation de l'événement"));
    }
}
