/*
 * Lets the account manager add an account and fetch its token, sending it to the login screen when
 * needed. addAccount always returns a bundle whose KEY_INTENT is the login intent, which the
 * account manager then launches. getAuthToken returns the cached token straight away and falls
 * back to the same intent when none is stored.
 */
package com.norratro.leads.database.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The authenticator for the "norratro.co.uk" accounts that AuthenticatorActivity creates.
 */
public class LeadsAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public LeadsAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The intent that opens the login screen to add an account.
     */
    public static Intent loginIntent(Context context, AccountAuthenticatorResponse response, String accountType,
            String authTokenType) {
        // ARG_IS_ADDING_NEW_ACCOUNT is always true, also when getAuthToken uses this intent for an
        // account that already exists.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
        intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(AuthenticatorActivity.ARG_AUTH_TYPE, authTokenType);
        // The response may be null, as when MainActivity starts this intent itself rather than
        // through the account manager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return intent;
    }

    private Bundle loginBundle(AccountAuthenticatorResponse response, String accountType, String authTokenType) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, loginIntent(mContext, response, accountType, authTokenType));
        return bundle;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        return loginBundle(response, accountType, authTokenType);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        // peekAuthToken reads only the account manager's cached token; a null or empty token
        // counts as missing and leads to the login intent.
        final String authToken = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(authToken)) {
            return loginBundle(response, account.type, authTokenType);
        }
        final Bundle result = new Bundle();
        // Name, type and token are the keys the account manager expects in a successful token
        // result.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // This and the later overrides answer null, offering no property editing, credential
        // checks, token labels, credential updates or feature checks.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
