package com.norratro.leads.database.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norratro.leads.R;
import com.norratro.leads.dictionary.Dictionary;

import java.util.HashMap;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements Dictionary.DictionaryQueryCallback {

    /**
     * The Intent flag for adding a new account.
     */
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "com.bullappin.auth.extra.IS_ADDING_NEW_ACCOUNT";
    /**
     * The Intent extra to store the account type.
     */
    public static final String ARG_ACCOUNT_TYPE = "com.bullappin.auth.extra.ACCOUNT_TYPE";
    /**
     * The Intent extra to store the auth type.
     */
    public static final String ARG_AUTH_TYPE = "com.bullappin.auth.extra.AUTH_TYPE";
    /**
     * The Intent extra to store email.
     */
    public static final String EXTRA_EMAIL = "com.bullappin.auth.extra.EMAIL";

    public static final String ACTIVATION_RESULTS = "activationResults";

    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    private UserLoginTask mAuthTask = null;

    // Event code at the time of the login attempt.
    private String mEventCode;

    // UI references.
    private EditText mEventCodeView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private Button mOkayButton;

    private View mHelpButton;
    private TextView mTitleView;
    private TextView mHelpTextView;
    private PopupWindow mHelpPopup;

    // Dictionary ID's and codes
    private static final String DICT_HELP = "EACHelp";
    private static final String DICT_OK = "ok";
    private static final String DICT_TITLE = "enterEAC";

    private AlertDialog mErrorDialog;

    private void finishLogin(Intent intent) {
        String authRetCode = intent.getStringExtra(ServerUtil.AUTH_RET_CODE);
        if (!TextUtils.isEmpty(authRetCode) && authRetCode.equals("0")) {
            // We have a valid code
            String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            Bundle userData = intent.getExtras();

            // Creating the account on the device and setting the auth token we got
            // (Not setting the auth token will cause another call to the server to authenticate the user)
            String accountName = getResources().getString(R.string.app_name);
            AccountManager accountManager = AccountManager.get(this);
            final Account account = new Account(accountName, "norratro.co.uk");
            if (!accountManager.addAccountExplicitly(account, null, userData)) {
                // The account is left from an earlier activation: give it this event's data
                for (String key : userData.keySet()) {
                    accountManager.setUserData(account, key, userData.getString(key));
                }
            }
            accountManager.setAuthToken(account, AuthUtil.AUTH_TOKEN_TYPE, authtoken);
            // Make sure the sync button appears on the "Synchronisation" overview of this account
            ContentResolver.setIsSyncable(account, "com.norratro.leads.FollowUpProvider", 1);

            String pushURI = accountManager.getUserData(account, ServerUtil.SYNC_URL);
            if (!TextUtils.isEmpty(pushURI)) {
                // If we have a sync URL, sync automatically
                ContentResolver.setSyncAutomatically(account, "com.norratro.leads.FollowUpProvider", true);
            }
            this.setAccountAuthenticatorResult(intent.getExtras());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Show a dialog with the error message returned by the server
            String authRetMessage = intent.getStringExtra(ServerUtil.AUTH_ERROR);
            showErrorDialog(authRetMessage);
        }
    }

    private void showErrorDialog(String authRetMessage) {
        String ok = mOkayButton.getText().toString();
        if (TextUtils.isEmpty(ok)) {
            ok = getString(android.R.string.ok);
        }
        TextView alertView = (TextView) getLayoutInflater().inflate(R.layout.dialog_delete_warning, null);
        alertView.setText(authRetMessage);
        AlertDialog.Builder builder = new AlertDialog.Builder(AuthenticatorActivity.this)
        .setView(alertView)
        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activate_new_event);
        setupActionBar();
        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_progress);
        showProgress(true);

        mTitleView = findViewById(R.id.activate_event_title);
        mOkayButton = findViewById(R.id.activate_event_okay);
        mOkayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });


        mEventCodeView = findViewById(R.id.activate_event_code);
        mEventCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.action_login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mHelpButton = findViewById(R.id.activate_event_help);
        mHelpTextView = (TextView) getLayoutInflater().inflate(R.layout.popup_help_text, null, false);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHelpPopup == null) {
                    mHelpPopup = new PopupWindow(mHelpTextView);
                    mHelpPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
                    mHelpPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                    mHelpPopup.showAsDropDown(v);
                } else {
                    mHelpPopup.dismiss();
                    mHelpPopup = null;
                }
            }
        });

        // Get the page details and show progress while we wait
        Dictionary.query(this, this, DICT_HELP, DICT_OK, DICT_TITLE);
    }

    /**
     * Attempts to activate the event code entered in the form.
     * If the code is too short, no login attempt is made.
     */
    public void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEventCodeView.setError(null);

        if (mHelpPopup != null) {
            mHelpPopup.dismiss();
            mHelpPopup  = null;
        }

        // Store values at the time of the login attempt.
        mEventCode = mEventCodeView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid event code.
        if (mEventCode.length() < 2) {
            focusView = mEventCodeView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called when the dictionary texts for this page have been loaded.
     */
    @Override
    public void onDictionaryLoaded(HashMap<String, String> dictionary) {
        mHelpTextView.setText(dictionary.get(DICT_HELP));
        mTitleView.setText(dictionary.get(DICT_TITLE));
        mOkayButton.setText(dictionary.get(DICT_OK));

        // Now we've got the button text, cancel the progress bar
        showProgress(false);
    }

    @Override
    public void onDictionaryLoadFailed() {
        // The default texts stay; show the form with them.
        showProgress(false);
    }

    @Override
    protected void onPause() {
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
        super.onPause();
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // Show the Up button in the action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. Use NavUtils to
                // navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Intent> {

        private static final String TAG = "UserLoginTask";

        @Override
        protected Intent doInBackground(Void... params) {
            Intent intent = null;

            try {
                Bundle bundle = ServerUtil.authWithBackend(AuthenticatorActivity.this, mEventCode);

                // Convert bundle into an intent so we can check all the elements we received
                intent = new Intent();
                intent.putExtras(bundle);

            } catch (Exception e) {
                Log.w(TAG, "Failed to authorise with server: " + e.getMessage());
                e.printStackTrace();
            }

            // Return null means failure
            return intent;
        }

        @Override
        protected void onPostExecute(Intent authIntent) {
            mAuthTask = null;

            if (authIntent != null) {
                // it works, so store the relevant stuff
                finishLogin(authIntent);
            } else {
                // Show a dialog with the help text
                showErrorDialog(mHelpTextView.getText().toString());
            }
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            showProgress(false);
        }
    }
}
