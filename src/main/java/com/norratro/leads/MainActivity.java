/*
 * Starts the app behind a progress bar and waits for Dictionary.init to call back. An update
 * callback saves the current time under Dictionary.LANGUAGE_UPDATE_TIME. The start-up callback
 * shows the tabs at once if AuthUtil finds an account; otherwise it starts the login screen for a
 * result. After login, RESULT_OK shows the tabs and any other result finishes the activity.
 */
package com.norratro.leads;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.widget.ProgressBar;

import com.norratro.leads.database.auth.AuthUtil;
import com.norratro.leads.database.auth.AuthenticatorActivity;
import com.norratro.leads.database.auth.LeadsAuthenticator;
import com.norratro.leads.dictionary.Dictionary;
import com.norratro.leads.emailleads.Tab3EmailFragment;
import com.norratro.leads.syncstatus.Tab4SyncFragment;

/**
 * The launcher: brings the dictionary up to date, then opens the login screen when no event is
 * activated, or the Email and Sync tabs.
 */
public class MainActivity extends FragmentActivity implements Dictionary.DictionaryStartupCallback {

    /**
     * Request code that identifies the login screen's result in onActivityResult; results with
     * other request codes are ignored there.
     */
    private static final int REQ_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Progress stays up until the dictionary answers
        setContentView(new ProgressBar(this));
        Dictionary.init(this, this);
    }

    @Override
    public void onDictionaryUpdated() {
        // apply writes in the background; this stored time is what the tests read back to see that
        // a download happened.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong(Dictionary.LANGUAGE_UPDATE_TIME, System.currentTimeMillis()).apply();
    }

    @Override
    public void onDictionaryStartUp() {
        if (AuthUtil.getUserAccount(this) == null) {
            final Intent intent = LeadsAuthenticator.loginIntent(this, null, "norratro.co.uk", AuthUtil.AUTH_TOKEN_TYPE);
            startActivityForResult(intent, REQ_LOGIN);
        } else {
            showTabs();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_LOGIN) {
            if (resultCode == RESULT_OK) {
                showTabs();
            } else {
                finish();
            }
        }
    }

    private void showTabs() {
        final FragmentTabHost tabHost = new FragmentTabHost(this);
        // The selected tab's fragment goes into the R.id.tab_content container; the tags "email"
        // and "sync" are the ones the tests look tabs up by.
        tabHost.setup(this, getSupportFragmentManager(), R.id.tab_content);
        tabHost.addTab(tabHost.newTabSpec("email").setIndicator(getString(R.string.tab_email)),
                Tab3EmailFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("sync").setIndicator(getString(R.string.tab_sync)),
                Tab4SyncFragment.class, null);
        setContentView(tabHost);
    }
}
