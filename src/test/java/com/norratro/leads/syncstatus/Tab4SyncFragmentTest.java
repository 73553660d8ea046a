/*
 * A Robolectric test that shows Tab4SyncFragment in a bare activity with one registered account, a
 * dictionary and four leads, then checks that it shows the lead counts, updates them when a lead
 * is added, and that its sync-now button asks for an expedited sync and gives way to a progress
 * view once a sync is reported active.
 */
package com.norratro.leads.syncstatus;

import static com.norratro.leads.TestSupport.addDictionary;
import static com.norratro.leads.TestSupport.addLead;
import static com.norratro.leads.TestSupport.installContentService;
import static com.norratro.leads.TestSupport.notifySyncStatus;
import static com.norratro.leads.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.norratro.leads.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class Tab4SyncFragmentTest {

    /**
     * The shadow's sync status is looked up by account and authority, so this must equal the
     * authority the fragment requests syncs for.
     */
    private static final String AUTHORITY = "com.norratro.leads.FollowUpProvider";

    @Test
    public void showsCountsFollowsChangesAndAsksForExpeditedSync() throws Exception {
        installContentService();
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final Account account = new Account("Leads", "norratro.co.uk");
        AccountManager.get(activity).addAccountExplicitly(account, null, null);
        // The expected texts show where each label goes: "Total:" comes before its count ("Total:
        // 3"), while "synced" and "waiting" come after theirs ("1 synced", "2 waiting").
        addDictionary(activity, "totalRec", "Total:", "alreadySync", "synced", "awaitSync", "waiting");
        addLead(activity, 1, 1, 1, 0);
        addLead(activity, 2, 0, 0, 0);
        addLead(activity, 3, 1, 0, 0);
        addLead(activity, 4, 0, 0, 1);

        final Tab4SyncFragment fragment = new Tab4SyncFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final View view = fragment.getView();
        final TextView total = view.findViewById(R.id.text1);
        // The counts appear asynchronously, so the test polls until the total is shown and only
        // then reads the other two views.
        waitUntil(() -> total.getText().toString().equals("Total: 3"));
        assertEquals("1 synced", ((TextView) view.findViewById(R.id.text2)).getText().toString());
        assertEquals("2 waiting", ((TextView) view.findViewById(R.id.text3)).getText().toString());

        // Added after the fragment is showing, so the new counts (total 3 to 4, waiting 2 to 3)
        // can only appear if the fragment follows data changes.
        addLead(activity, 5, 1, 1, 0);
        waitUntil(() -> total.getText().toString().equals("Total: 4"));
        assertEquals("3 waiting", ((TextView) view.findViewById(R.id.text3)).getText().toString());

        view.findViewById(R.id.button_sync_now).performClick();
        // The click's sync request is recorded against the account registered above.
        final Bundle extras = ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras;
        assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        // The sync manager then reports the sync as active: progress replaces the button
        notifySyncStatus(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        waitUntil(() -> view.findViewById(R.id.progress_sync_status).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.button_sync_now).getVisibility());
    }
}
