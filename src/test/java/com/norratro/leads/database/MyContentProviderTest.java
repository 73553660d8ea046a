/*
 * Robolectric tests of MyContentProvider, run through the application's ContentResolver. One test
 * edits a lead through a URI that ends in a server id, one reads lead counts grouped by flag from
 * the sync-stats URI, and one checks which change notifications ask for a network sync. Each test
 * seeds rows with TestSupport.addLead and reads them back with plain resolver queries.
 */
package com.norratro.leads.database;

import static com.norratro.leads.TestSupport.addLead;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MyContentProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    @Test
    public void leadUrisAddressRowsByServerId() {
        addLead(mContext, 1001, 1, 1, 0);
        addLead(mContext, 1002, 1, 1, 0);
        final ContentValues values = new ContentValues();
        values.put("firstName", "Anna");
        // The last path segment is matched against serverId, so exactly one row, the 1002 lead, is
        // expected to change.
        assertEquals(1, mResolver.update(Uri.withAppendedPath(MyContentProvider.Uris.LEADS, "1002"), values, null, null));
        // Filtering on the new name shows that the edit reached the 1002 row and no other.
        try (Cursor cursor = mResolver.query(MyContentProvider.Uris.LEADS, new String[]{"serverId", "firstName"},
                "firstName = ?", new String[]{"Anna"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1002, cursor.getInt(0));
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void syncStatsCountLeadsNotDeletedByRequiresSync() {
        addLead(mContext, 1, 1, 1, 0);
        addLead(mContext, 2, 1, 0, 0);
        addLead(mContext, 3, 0, 0, 0);
        addLead(mContext, 4, 1, 0, 1);
        // Starting both counts at -1 makes a missing group fail the asserts instead of matching by
        // chance.
        int awaiting = -1, synced = -1;
        try (Cursor cursor = mResolver.query(MyContentProvider.Uris.SYNC_STATS, null, null, null, null)) {
            // The cursor has one row per requires_sync value, each carrying its lead count in
            // _count.
            while (cursor.moveToNext()) {
                final int count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
                if (cursor.getInt(cursor.getColumnIndexOrThrow("requires_sync")) == 1) {
                    awaiting = count;
                } else {
                    synced = count;
                }
            }
        }
        // Leads 1 and 2 await a sync and lead 3 is synced. Lead 4 is left out of both groups, as
        // the test name's "not deleted" requires.
        assertEquals(2, awaiting);
        assertEquals(1, synced);
    }

    @Test
    public void changesAskForSyncUnlessTheUriSaysNot() {
        final ShadowContentResolver resolver = shadowOf(mResolver);
        addLead(mContext, 1, 1, 1, 0);
        final Uri quiet = MyContentProvider.Uris.LEADS.buildUpon()
                .appendQueryParameter(MyContentProvider.PARAM_SHOULD_NOTIFY_SYNC_ADAPTER, "false").build();
        mResolver.delete(quiet, null, null);

        // Exactly two notifications are expected. The first comes from addLead's insert and asks
        // for a network sync; the second comes from the delete, whose URI sets the parameter to
        // false.
        assertEquals(2, resolver.getNotifiedUris().size());
        assertTrue(resolver.getNotifiedUris().get(0).syncToNetwork);
        assertFalse(resolver.getNotifiedUris().get(1).syncToNetwork);
        assertEquals(quiet, resolver.getNotifiedUris().get(1).uri);
    }
}
