package com.norratro.leads.database;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.norratro.leads.database.MyTableContracts.LeadsColumns;
import com.norratro.leads.database.auth.ServerUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "SyncAdapter";

    /**
     * Field values are appended without escaping. A value that contains either of these sequences
     * would shift the fields and rows of the payload.
     */
    private static final String SEPARATOR = "(^)";
    private static final String LINE_SEPARATOR = "(|)";

    ContentResolver mContentResolver;

    public SyncAdapter(Context context, boolean autoInitialise) {
        super(context, autoInitialise);
        mContentResolver = context.getContentResolver();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SyncAdapter(Context context, boolean autoInitialise, boolean allowParallelSyncs) {
        super(context, autoInitialise, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Adds one parameter per follow-up code, named "FD" plus the row id. For example, id 3 named
     * "Call back" becomes FD3=Call back. If the query returns null, no parameters are added.
     */
    private void addFollowUpCodeNames(List<NameValuePair> params) {
        Uri uri = MyContentProvider.Uris.FOLLOWUP_CODES;

        final String[] projection = new String[]{MyTableContracts.FollowupCodeColumns._ID,
                MyTableContracts.FollowupCodeColumns.NAME};

        // Query the local followup codes so their names are sent along with the sync
        final Cursor cursor = mContentResolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final int id = cursor.getInt(cursor.getColumnIndexOrThrow(MyTableContracts.FollowupCodeColumns._ID));
                    final String name = cursor.getString(cursor.getColumnIndexOrThrow(MyTableContracts.FollowupCodeColumns.NAME));
                    params.add(new BasicNameValuePair("FD" + id, name));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Builds the single "LA" parameter from every lead that has requires_sync = 1 or 2. If no lead
     * needs syncing, LA is still sent, as an empty string.
     */
    private void addLeadsToSync(List<NameValuePair> params) {
        Uri uri = MyContentProvider.Uris.LEADS;

        //Build special sync URI to ensure it does not notify syncAdapter of changes we have changed...
        //...to prevent triggering another sync
        uri = uri.buildUpon().appendQueryParameter("com.norratro.leads.database.PARAM_SHOULD_NOTIFY_SYNC_ADAPTER", String.valueOf(false)).build();

        //Clear out any records we have subsequently added and deleted before we even synced...
        //...we do not want to sync the record in this scenario
        final String deleteWhereClause = LeadsColumns.IS_DELETED + " = ? AND " + LeadsColumns.IS_NEW + " = ? ";
        // This runs before the query, so a lead that was both created and deleted locally is never
        // sent. Because of it, every row read below has at most one of the deleted and new flags
        // set.
        final String[] deleteWhereArgs = new String[]{"1", "1"};
        mContentResolver.delete(uri, deleteWhereClause, deleteWhereArgs);

        final String[] projection = new String[]{LeadsColumns.SERVER_ID,
                LeadsColumns.IS_DELETED,
                LeadsColumns.IS_NEW,
                LeadsColumns.CAPTURED,
                LeadsColumns.RATING,
                LeadsColumns.FOLLOWUP_CODE_ONE,
                LeadsColumns.FOLLOWUP_CODE_TWO,
                LeadsColumns.FOLLOWUP_CODE_THREE,
                LeadsColumns.FOLLOWUP_CODE_FOUR,
                LeadsColumns.FOLLOWUP_CODE_FIVE,
                LeadsColumns.FOLLOWUP_CODE_SIX,
                LeadsColumns.NOTES
        };
        final String where = LeadsColumns.REQUIRES_SYNC + " = ?";
        // The leads to send are marked 2 while the sync runs, so that a lead changed meanwhile, which
        // is marked 1 again, keeps its flag. Those left at 2 by a failed sync are sent again.
        final ContentValues sending = new ContentValues();
        sending.put(LeadsColumns.REQUIRES_SYNC, 2);
        mContentResolver.update(uri, sending, where, new String[]{"1"});
        final String[] whereArgs = new String[]{"2"};
        // Because of this ordering, D rows come first, then U rows, then N rows.
        final String order = LeadsColumns.IS_DELETED + " DESC, " + LeadsColumns.IS_NEW + " ASC"; // Deletes first, creates last

        final Cursor cursor = mContentResolver.query(uri, projection, where, whereArgs, order);

        final StringBuilder sb = new StringBuilder();
        if (cursor.moveToFirst()) {
            do {
                final int id = cursor.getInt(cursor.getColumnIndexOrThrow(LeadsColumns.SERVER_ID));

                // Only a stored 1 counts as set. Any other value counts as unset.
                final boolean isDeleted = 1 == cursor.getInt(cursor.getColumnIndexOrThrow(LeadsColumns.IS_DELETED));

                final boolean isNew = 1 == cursor.getInt(cursor.getColumnIndexOrThrow(LeadsColumns.IS_NEW));


                // Deleted takes precedence over new, and a row with neither flag set is sent as an
                // update.
                final String action;
                if (isDeleted) {
                    action = "D";
                } else if (isNew) {
                    action = "N";
                } else {
                    action = "U";
                }

                // Each record is: action(^)serverId(^)captured(^)rating(^)followup1 through
                // followup6(^)note(|). A NULL column is read as null, and StringBuilder appends it
                // as the text "null".
                sb.append(action).append(SEPARATOR)
                        .append(id).append(SEPARATOR)
                        .append(cursor.getString(cursor.getColumnIndexOrThrow(LeadsColumns.CAPTURED))).append(SEPARATOR)
                        .append(cursor.getString(cursor.getColumnIndexOrThrow(LeadsColumns.RATING))).append(SEPARATOR)
                        .append(cursor.getString(cursor.getColumnIndexOrThrow(LeadsColumns.FOLLOWUP_CODE_ONE))).append(SEPARATOR)
                        .append(cursor.getString(cursor.getColumnIndexOrThrow(LeadsColumns.FOLLOWUP_CODE_TWO))).append(SEPARATOR)
                        .append(cursor.getString(cursor.getColumnIndexOrThrow(LeadsColumns.FOLLOWUP_CODE_THREE))).append(SEPARATOR)
                        .append(cursor.getString(cursor.getColumnIndexOrThrow(LeadsColumns.FOLLOWUP_CODE_FOUR))).append(SEPARATOR)
                        .append(cursor.getString(cursor.getColumnIndexOrThrow(LeadsColumns.FOLLOWUP_CODE_FIVE))).append(SEPARATOR)
                        .append(cursor.getString(cursor.getColumnIndexOrThrow(LeadsColumns.FOLLOWUP_CODE_SIX))).append(SEPARATOR)
                        .append(cursor.getString(cursor.getColumnIndexOrThrow(LeadsColumns.NOTES))).append(LINE_SEPARATOR);

            } while (cursor.moveToNext());
        }
        cursor.close();

        params.add(new BasicNameValuePair("LA", sb.toString()));
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        try {
            Log.d(TAG, "onPerformSync");
            // An exception ends syncLeads at the failing step, so the local flag clearing and
            // deletion that come after it do not happen. It is counted in the result, so that the
            // sync manager retries.
            syncLeads(account);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AuthenticatorException) {
                syncResult.stats.numAuthExceptions++;
            } else {
                syncResult.stats.numIoExceptions++;
            }
        }
    }

    /**
     * The order matters. The payload is built and posted first. Contact details returned by the
     * server are written next, then the flags of the leads sent are cleared, and rows marked deleted
     * are removed only after the server has been sent their D records.
     */
    private void syncLeads(Account account) throws IOException, ClientProtocolException, RemoteException, OperationCanceledException, AuthenticatorException {
        final AccountManager accountManager = AccountManager.get(getContext());
        final String url = accountManager.getUserData(account, "SyncURL");

        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("action", "sync"));
        params.add(new BasicNameValuePair("EventID", accountManager.getUserData(account, "EventID")));
        // This call blocks, which is allowed here because onPerformSync runs on the sync adapter's
        // worker thread, not the main thread.
        params.add(new BasicNameValuePair("EAC", accountManager.blockingGetAuthToken(account, "user", false)));
        params.add(new BasicNameValuePair("RID", accountManager.getUserData(account, "RID")));
        params.add(new BasicNameValuePair("DIN", accountManager.getUserData(account, "DIN")));

        addFollowUpCodeNames(params);
        addLeadsToSync(params);

        final String result = ServerUtil.blockingSendPost(url, params);
        Log.d("ServerUtil", result);

        // Every lead updated from this response gets the same modified value. It is in Timestamp's
        // yyyy-mm-dd hh:mm:ss.fffffffff text form.
        final String timestamp = new Timestamp(System.currentTimeMillis()).toString();

        // Parse multi-record response which consists of ID,Title,First Name,Last Name,Email,Company,Job Title,Phone
        final String[] lines = result.split("\n");
        for (String line : lines) {
            final String[] data = line.split(",");
            if (data.length == 8) {
                // The first field of the line becomes the path segment appended to the leads URI.
                Uri uri = Uri.withAppendedPath(MyContentProvider.Uris.LEADS, data[0]);

                uri = uri.buildUpon().appendQueryParameter("com.norratro.leads.database.PARAM_SHOULD_NOTIFY_SYNC_ADAPTER", String.valueOf(false)).build();

                final ContentValues values = new ContentValues();
                values.put(LeadsColumns.TITLE, data[1]);
                values.put(LeadsColumns.FIRST_NAME, data[2]);
                values.put(LeadsColumns.SURNAME, data[3]);
                values.put(LeadsColumns.EMAIL, data[4]);
                values.put(LeadsColumns.COMPANY_NAME, data[5]);
                values.put(LeadsColumns.JOB_TITLE, data[6]);
                values.put(LeadsColumns.TELEPHONE, data[7]);
                values.put(LeadsColumns.IS_NEW, 0);
                values.put(LeadsColumns.REQUIRES_SYNC, 0);
                values.put(LeadsColumns.MODIFIED, timestamp);
                // A lead changed since it was sent keeps its flags until the next sync
                mContentResolver.update(uri, values, LeadsColumns.REQUIRES_SYNC + " != ?", new String[]{"1"});
            }
        }

        // Mark the leads that were sent and not changed since as synced
        Uri uri = MyContentProvider.Uris.LEADS;
        uri = uri.buildUpon().appendQueryParameter("com.norratro.leads.database.PARAM_SHOULD_NOTIFY_SYNC_ADAPTER", String.valueOf(false)).build();
        final ContentValues values = new ContentValues();
        values.put(LeadsColumns.IS_NEW, 0);
        values.put(LeadsColumns.REQUIRES_SYNC, 0);
        mContentResolver.update(uri, values, LeadsColumns.REQUIRES_SYNC + " = ?", new String[]{"2"});

        // Remove any records that were deleted by the user and have been sent as deleted
        final String deleteWhereClause = LeadsColumns.IS_DELETED + " = ? AND " + LeadsColumns.REQUIRES_SYNC + " = ?";
        final String[] deleteWhereArgs = new String[]{"1", "0"};
        mContentResolver.delete(uri, deleteWhereClause, deleteWhereArgs);
    }
}
