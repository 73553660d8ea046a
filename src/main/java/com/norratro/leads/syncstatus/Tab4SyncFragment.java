/*
 * Shows how many records are synced or still awaiting sync, plus a sync-now button that swaps with
 * a progress view while a sync runs. View creation shows the progress state, registers a sync
 * status listener and queries the dictionary for label text. The dictionary callback stores the
 * labels and only then starts the cursor loader, so the labels exist before the loader's results
 * are shown. The listener handle is kept so onDestroyView can unregister it.
 */
package com.norratro.leads.syncstatus;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norratro.leads.ProgressFragment;
import com.norratro.leads.R;
import com.norratro.leads.database.MyContentProvider;
import com.norratro.leads.database.auth.AuthUtil;
import com.norratro.leads.dictionary.Dictionary;

import java.util.HashMap;

public class Tab4SyncFragment extends ProgressFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, Dictionary.DictionaryQueryCallback, SyncStatusObserver {
    /**
     * Identifies this fragment's single loader within its LoaderManager.
     */
    private static final int LOADER_ID = 4;

    /**
     * These keys are passed to Dictionary.query and later looked up in mDictionary, so both uses
     * must match.
     */
    private static final String DICT_TOTAL_REC = "totalRec";
    private static final String DICT_ALREADY_SYNC = "alreadySync";
    private static final String DICT_AWAIT_SYNC = "awaitSync";

    private TextView mTotalCountView;
    private TextView mAlreadySyncedView;
    private TextView mAwaitingSyncView;
    private HashMap<String, String> mDictionary;
    private View mSyncButton;
    private View mSyncProgress;
    /**
     * Null whenever no listener is registered, which lets onDestroyView skip removal.
     */
    private Object syncObserverHandle;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The progress state stays until onLoadFinished fills in the counts.
        showProgress(true, false);

        View layout = inflater.inflate(R.layout.tab_4_sync_layout, container, false);

        mSyncButton = layout.findViewById(R.id.button_sync_now);
        mSyncProgress = layout.findViewById(R.id.progress_sync_status);
        mSyncButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AuthUtil.requestImmediateSync(getActivity());
            }
        });
        // Observe both pending and active sync state changes
        syncObserverHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, this);
        // Sets the button and progress visibility at once instead of waiting for the first status
        // change; the two views must already be found above.
        onStatusChanged(0);

        mTotalCountView = layout.findViewById(R.id.text1);
        mAlreadySyncedView = layout.findViewById(R.id.text2);
        mAwaitingSyncView = layout.findViewById(R.id.text3);
        // The text views are assigned first because the labels and counts are later written into
        // them.
        Dictionary.query(getActivity(), this, DICT_TOTAL_REC, DICT_ALREADY_SYNC, DICT_AWAIT_SYNC);

        return layout;
    }

    /**
     * With no projection or selection, the cursor must still carry the requires_sync and _count
     * columns that onLoadFinished reads.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Take the URI from the MyContentProvider class
        return new CursorLoader(getActivity(), MyContentProvider.Uris.SYNC_STATS,
                null, null, null, null);
    }

    @Override
    public void onDestroyView() {
        if (syncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(syncObserverHandle);
            syncObserverHandle = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDictionaryLoaded(HashMap<String, String> dictionary) {
        mDictionary = dictionary;
        // If the dictionary fails to load, the loader is never started and the progress state
        // remains.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onDictionaryLoadFailed() {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
        boolean requiresSync;
        int totalCount = 0;
        int alreadySync = 0;
        int awaitSync = 0;
        // Each row holds a requires_sync flag and a _count; 0 means synced, any other value (1, or
        // 2 while the lead is being sent) counts as awaiting. For rows (1, 3) and (0, 7), total is
        // 10, synced 7, awaiting 3. An empty cursor shows all zeros.
        if (result.moveToFirst()) {
            do {
                requiresSync = (0 != result.getInt(result
                        .getColumnIndexOrThrow("requires_sync")));
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent.
                int count = result.getInt(result.getColumnIndexOrThrow("_count"));
                if (requiresSync) {
                    awaitSync += count;
                } else {
                    alreadySync += count;
                }
            } while (result.moveToNext());
        }
        // The total is the sum of the two groups, so rows from both groups are counted exactly
        // once.
        totalCount = alreadySync + awaitSync;
        // A key missing from the dictionary yields null, which string concatenation prints as
        // "null".
        mTotalCountView.setText(mDictionary.get(DICT_TOTAL_REC) + " " + totalCount);
        mAlreadySyncedView.setText(alreadySync + " " + mDictionary.get(DICT_ALREADY_SYNC));
        mAwaitingSyncView.setText(awaitSync + " " + mDictionary.get(DICT_AWAIT_SYNC));

        showProgress(false, true);
    }

    @Override
    public void onStatusChanged(int which) {
        // A null activity means the fragment is detached, so there is nothing to show.
        final Activity activity = getActivity();
        if (activity == null) {
            // Detached: there are no views to update
            return;
        }
        final boolean syncActive = ContentResolver.isSyncActive(AuthUtil.getUserAccount(activity),
                "com.norratro.leads.FollowUpProvider");
        // View changes are posted to the UI thread because the status callback can arrive on
        // another thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (syncActive) {
                    mSyncProgress.setVisibility(View.VISIBLE);
                    mSyncButton.setVisibility(View.GONE);
                } else {
                    mSyncButton.setVisibility(View.VISIBLE);
                    mSyncProgress.setVisibility(View.GONE);
                }
            }
        });
    }
}
