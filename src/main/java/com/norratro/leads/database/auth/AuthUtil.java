/*
 * Finds the app's account on the device (the first account of type "norratro.co.uk"), reads its
 * auth token and asks the sync framework to sync it with the follow-up content provider. The token
 * lookup blocks and reports every failure as AuthenticatorException. The account lookup returns
 * null when no account exists, and both sync requests pass that result on unchanged.
 */
package com.norratro.leads.database.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

/**
 * Util class for helping with Authentication with userAccountManager.
 */
public class AuthUtil {
    private static final String TAG = "AuthUtil";
    /**
     * The activation screen stores the event code as a token of this type, and it is read back
     * under the same type here.
     */
    public static final String AUTH_TOKEN_TYPE = "user";

    private AuthUtil() {
        // No default constructor
    }

    /**
     * Gets the auth token of the first account, blocking until it is available.
     *
     * @param context Application context
     * @return Auth token
     * @throws android.accounts.AuthenticatorException if there was problem getting a token
     */
    public static String blockingGetAuthToken(Context context) throws AuthenticatorException {

        AccountManager userAccountManager = AccountManager.get(context);

        Account[] accounts = userAccountManager.getAccountsByType("norratro.co.uk");

        if (accounts.length > 0) {
            // Only the first account is used; any others of this type are ignored.
            Account account = accounts[0];
            try {
                // Passing true lets the account manager post a notification if credentials are
                // needed; the call blocks, so it must run off the main thread.
                return userAccountManager.blockingGetAuthToken(account, AUTH_TOKEN_TYPE, true);
            } catch (Exception e) {
                // Only the message of the failure is kept.
                throw new AuthenticatorException(e.getMessage());
            }
        } else {
            throw new AuthenticatorException("No user logged in");
        }
    }

    public static Account getUserAccount(Context context) {
        AccountManager userAccountManager = AccountManager.get(context);
        Account[] accounts = userAccountManager.getAccountsByType("norratro.co.uk");
        if (accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    public static class UserNotLoggedInException extends AuthenticatorException {

        private static final long serialVersionUID = 2746738416355132557L;

        public UserNotLoggedInException(String string) {
            super(string);
        }
    }

    public static void requestImmediateSync(Context context) {
        Bundle extras = new Bundle();
        // Manual and expedited together ask the framework to run this sync now, ahead of queued
        // ones.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        ContentResolver.requestSync(AuthUtil.getUserAccount(context), "com.norratro.leads.FollowUpProvider",
                extras);
    }

    public static void requestSync(Context context) {
        // Empty extras make an ordinary request that the framework schedules under its usual
        // rules.
        Bundle extras = new Bundle();
        ContentResolver.requestSync(AuthUtil.getUserAccount(context), "com.norratro.leads.FollowUpProvider",
                extras);
    }
}
