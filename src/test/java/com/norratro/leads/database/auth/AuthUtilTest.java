/*
 * Robolectric test of AuthUtil's helpers before and after an account of type norratro.co.uk with a
 * stored auth token exists. It checks the account lookup, the blocking token fetch, and the two
 * kinds of sync request.
 */
package com.norratro.leads.database.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class AuthUtilTest {

    /**
     * getStatus is keyed by account and authority, so this must match the authority AuthUtil
     * requests syncs for.
     */
    private static final String AUTHORITY = "com.norratro.leads.FollowUpProvider";

    @Test
    public void helpersWorkOnTheSignedInAccountAlone() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // With no account, the lookup gives null and the token fetch throws rather than returning
        // null.
        assertNull(AuthUtil.getUserAccount(context));
        assertThrows(AuthenticatorException.class, () -> AuthUtil.blockingGetAuthToken(context));

        final Account account = new Account("Leads", "norratro.co.uk");
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        // The token is stored under AUTH_TOKEN_TYPE, the type blockingGetAuthToken is expected to
        // read back.
        AccountManager.get(context).setAuthToken(account, AuthUtil.AUTH_TOKEN_TYPE, "1234");
        assertEquals(account, AuthUtil.getUserAccount(context));
        assertEquals("1234", AuthUtil.blockingGetAuthToken(context));

        AuthUtil.requestImmediateSync(context);
        // syncExtras holds the extras of the latest request for this account and authority.
        final Bundle immediate = ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras;
        assertTrue(immediate.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        assertTrue(immediate.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        AuthUtil.requestSync(context);
        // The count of 2 covers both calls, and the plain request's extras lack the expedited
        // flag.
        assertEquals(2, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
        assertFalse(ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
    }
}
