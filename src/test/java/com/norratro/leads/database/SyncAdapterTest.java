package com.norratro.leads.database;

import static com.norratro.leads.TestSupport.activate;
import static com.norratro.leads.TestSupport.addLead;
import static com.norratro.leads.TestSupport.runSync;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.norratro.leads.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        TestSupport.stopServer();
    }

    private List<String> leads() {
        final List<String> leads = new ArrayList<>();
        try (Cursor cursor = mContext.getContentResolver().query(MyContentProvider.Uris.LEADS, new String[]{"serverId",
                "firstName", "email", "is_new", "requires_sync"}, null, null, "serverId")) {
            while (cursor.moveToNext()) {
                leads.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " "
                        + cursor.getInt(3) + cursor.getInt(4));
            }
        }
        return leads;
    }

    @Test
    public void syncWritesContactDetailsClearsFlagsAndRemovesDeletedLeads() throws Exception {
        addLead(mContext, 1001, 1, 1, 0);
        addLead(mContext, 1002, 1, 0, 0);
        addLead(mContext, 1003, 1, 0, 1);
        addLead(mContext, 4242, 1, 1, 0);
        runSync(activate("1234"));
        // 4242 is no known visitor: the server sends no details for it
        assertEquals(List.of("1001 John john.smith@example.com 00", "1002 Anna anna.jones@example.com 00",
                "4242 null null 00"), leads());
    }
}
