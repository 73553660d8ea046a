package com.norratro.leads.database.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.AccountManager;
import android.os.Bundle;

import com.norratro.leads.TestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        TestSupport.stopServer();
    }

    @Test
    public void authWithBackendAnswersTheEventOrTheServersRefusal() throws Exception {
        // 0567 is served by ds5: the leading zero is dropped from the host name
        final Bundle event = ServerUtil.authWithBackend(RuntimeEnvironment.getApplication(), "0567");
        assertEquals("0", event.getString(ServerUtil.AUTH_RET_CODE));
        assertEquals("0567", event.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("502", event.getString(ServerUtil.EVENT_ID));
        assertEquals("http://ds5.leads-server.example/MT/Run/LeaDS/sync.html", event.getString(ServerUtil.SYNC_URL));
        assertNull(event.getString(ServerUtil.AUTH_ERROR));

        final Bundle refused = ServerUtil.authWithBackend(RuntimeEnvironment.getApplication(), "1299");
        assertEquals("Event code 1299 is not known", refused.getString(ServerUtil.AUTH_ERROR));
        assertNull(refused.getString(AccountManager.KEY_AUTHTOKEN));
    }
}
