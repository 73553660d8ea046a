/*
 * Robolectric tests that run the sync adapter against HTTP servers and check both sides: the leads
 * table after a sync, and the form-encoded body posted to the server. TestSupport.activate creates
 * the signed-in account for an event code, and runSync drives one sync on that account. The second
 * test points the account's SyncURL at a local server that records the body. The leads helper
 * renders rows in serverId order, so whole tables can be compared as lists of strings.
 */
package com.norratro.leads.database;

import static com.norratro.leads.TestSupport.activate;
import static com.norratro.leads.TestSupport.addLead;
import static com.norratro.leads.TestSupport.runSync;
import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.norratro.leads.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @ClassRule
    public static final ExternalResource SERVER = TestSupport.server();

    /**
     * Each entry reads "serverId firstName email" followed by is_new and requires_sync with no
     * space between them, so "01" means not new but awaiting sync. Null text columns print as
     * "null" through string concatenation.
     */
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
        // The expected rows show details written for 1001 and 1002 and both flags cleared on every
        // row. Lead 1003 is expected to be gone from the table.
        runSync(activate("1234"));
        // 4242 is no known visitor: the server sends no details for it
        assertEquals(List.of("1001 John john.smith@example.com 00", "1002 Anna anna.jones@example.com 00",
                "4242 null null 00"), leads());
    }

    @Test
    public void payloadNamesFollowUpsPutsDeletesFirstAndSkipsLeadsCreatedAndDeletedBeforeASync() throws Exception {
        final Account account = activate("0567");
        // The account's SyncURL is pointed at a server that keeps what it is sent
        final List<String> posted = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the SyncURL.
        final HttpServer capture = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        final ContentValues deleted = new ContentValues();
        deleted.put("is_deleted", 1);
        deleted.put("requires_sync", 1);
        // The handler runs while the sync waits on its POST, so the edits it makes land after the
        // payload was built.
        capture.createContext("/", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Leads added and deleted while the server answers are sent with the next sync
            addLead(mContext, 1006, 1, 1, 0);
            mContext.getContentResolver().update(Uri.withAppendedPath(MyContentProvider.Uris.LEADS, "1004"), deleted, null, null);
            // A length of 0 makes HttpServer send a chunked body, and closing at once leaves that
            // body empty, so no contact details come back.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        capture.start();
        AccountManager.get(mContext).setUserData(account, "SyncURL",
                "http://localhost:" + capture.getAddress().getPort() + "/sync");
        // Follow-up code 0 is expected in the payload as FD0.
        final ContentValues code = new ContentValues();
        code.put("_id", 0);
        code.put("name", "Call back");
        mContext.getContentResolver().insert(MyContentProvider.Uris.FOLLOWUP_CODES, code);
        addLead(mContext, 1001, 1, 1, 0);
        addLead(mContext, 1002, 1, 0, 0);
        addLead(mContext, 1003, 1, 0, 1);
        // Following the test name, 5555 stands for a lead created and deleted before any sync: it
        // is expected in neither the payload nor the table.
        addLead(mContext, 5555, 1, 1, 1);
        // 1004 starts out needing no sync, so it is not sent now; the handler then marks it
        // deleted.
        addLead(mContext, 1004, 0, 0, 0);
        try {
            runSync(account);
        } finally {
            capture.stop(0);
        }

        final Map<String, String> params = new HashMap<>();
        // Prefixing "?" turns the body into a URI query that URLEncodedUtils can split into
        // decoded pairs.
        for (NameValuePair pair : URLEncodedUtils.parse(URI.create("?" + posted.get(0)), "UTF-8")) {
            params.put(pair.getName(), pair.getValue());
        }
        assertEquals("Call back", params.get("FD0"));
        assertEquals("502", params.get("EventID"));
        assertEquals("0567", params.get("EAC"));
        final List<String> records = new ArrayList<>();
        // Records are split on "(|)" and fields on "(^)". Pattern.quote is needed because |, ^ and
        // the brackets are regex symbols. Each record is reduced to its first field (a letter),
        // its second field (the serverId) and its field count, for example "D1003 11".
        for (String record : params.get("LA").split(Pattern.quote("(|)"))) {
            final String[] fields = record.split(Pattern.quote("(^)"));
            records.add(fields[0] + fields[1] + " " + fields.length);
        }
        // Deletes are expected first, then updates, then new leads, each record with 11 fields.
        assertEquals(List.of("D1003 11", "U1002 11", "N1001 11"), records);
        // 1004 keeps requires_sync 1 from its mid-sync delete, and 1006 keeps both flags, so
        // changes made during the exchange wait for the next sync. 1003 and 5555 are gone, and no
        // details were sent back.
        assertEquals(List.of("1001 null null 00", "1002 null null 00", "1004 null null 01", "1006 null null 11"), leads());
    }
}
