/*
 * Serves leads, follow-up codes, languages, dictionary entries and a lead sync summary from one
 * SQLite database that the nested helper creates. Each call maps its URI to a match code, and that
 * code indexes the parallel TABLES, SERVER_ID_COLUMNS and PROJECTION_MAPS arrays. For item URIs,
 * where and whereArgs add the row condition. Every write ends in notifyChange, which also requests
 * a sync unless the URI's flag parameter is "false". An unknown URI throws
 * IllegalArgumentException.
 */
package com.norratro.leads.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.norratro.leads.database.MyTableContracts.DictionaryColumns;
import com.norratro.leads.database.MyTableContracts.FollowupCodeColumns;
import com.norratro.leads.database.MyTableContracts.LanguageNamesColumns;
import com.norratro.leads.database.MyTableContracts.LeadsColumns;

import java.util.Map;

/**
 * Keeps the leads, follow-up codes, languages and dictionary in the local database. LEADS/n and
 * LANGUAGES/n address a row by its server id.
 */
public class MyContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.norratro.leads.FollowUpProvider";
    /**
     * Set to "false" on a URI, a change through it asks for no sync.
     */
    public static final String PARAM_SHOULD_NOTIFY_SYNC_ADAPTER = "com.norratro.leads.database.PARAM_SHOULD_NOTIFY_SYNC_ADAPTER";

    public static final class Uris {
        private static final Uri BASE = Uri.parse("content://" + AUTHORITY);
        public static final Uri LEADS = Uri.withAppendedPath(BASE, LeadsColumns.TABLENAME);
        public static final Uri FOLLOWUP_CODES = Uri.withAppendedPath(BASE, FollowupCodeColumns.TABLENAME);
        public static final Uri DICTIONARY = Uri.withAppendedPath(BASE, DictionaryColumns.TABLENAME);
        public static final Uri LANGUAGES = Uri.withAppendedPath(BASE, LanguageNamesColumns.TABLENAME);
        /**
         * One row per requires_sync value with the number of leads not marked deleted as _count.
         */
        public static final Uri SYNC_STATS = Uri.withAppendedPath(BASE, "syncStats");

        private Uris() {
        }
    }

    /**
     * The values double as indexes into the three arrays below, so those entries must stay in this
     * order; the arrays stop at LANGUAGE, so SYNC_STATS is answered only by the raw query in
     * query.
     */
    private static final int LEADS = 0, LEAD = 1, FOLLOWUP_CODES = 2, DICTIONARY = 3, LANGUAGES = 4, LANGUAGE = 5,
            SYNC_STATS = 6;
    // Indexed by the match codes above
    private static final String[] TABLES = {LeadsColumns.TABLENAME, LeadsColumns.TABLENAME,
            FollowupCodeColumns.TABLENAME, DictionaryColumns.TABLENAME, LanguageNamesColumns.TABLENAME,
            LanguageNamesColumns.TABLENAME};
    /**
     * Null for follow-up codes and dictionary, which have no server-id lookup, so insert returns a
     * row-id URI for them.
     */
    private static final String[] SERVER_ID_COLUMNS = {LeadsColumns.SERVER_ID, LeadsColumns.SERVER_ID, null, null,
            LanguageNamesColumns.SERVER_ID, LanguageNamesColumns.SERVER_ID};
    /**
     * Maps requested column names to SQL; with a map set, SQLiteQueryBuilder throws for a plain
     * column name the map lacks, and a null projection selects every mapped column.
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, String>[] PROJECTION_MAPS = new Map[]{LeadsColumns.sProjectionMap,
            LeadsColumns.sProjectionMap, FollowupCodeColumns.sProjectionMap, DictionaryColumns.sProjectionMap,
            LanguageNamesColumns.sProjectionMap, LanguageNamesColumns.sProjectionMap};

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, LeadsColumns.TABLENAME, LEADS);
        // The wildcard matches any single segment, numeric or not, since language server ids are
        // TEXT; a deeper path such as one with two segments after the table matches nothing and
        // throws in match.
        sUriMatcher.addURI(AUTHORITY, LeadsColumns.TABLENAME + "/*", LEAD);
        sUriMatcher.addURI(AUTHORITY, FollowupCodeColumns.TABLENAME, FOLLOWUP_CODES);
        sUriMatcher.addURI(AUTHORITY, DictionaryColumns.TABLENAME, DICTIONARY);
        sUriMatcher.addURI(AUTHORITY, LanguageNamesColumns.TABLENAME, LANGUAGES);
        sUriMatcher.addURI(AUTHORITY, LanguageNamesColumns.TABLENAME + "/*", LANGUAGE);
        sUriMatcher.addURI(AUTHORITY, "syncStats", SYNC_STATS);
    }

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int match = match(uri);
        final SQLiteDatabase db = mHelper.getReadableDatabase();
        final Cursor cursor;
        if (match == SYNC_STATS) {
            // Counts live leads per requires_sync value: three leads not marked deleted, two with
            // requires_sync 1 and one with 0, plus one deleted lead, give the rows (0, 1) and (1,
            // 2).
            cursor = db.rawQuery("SELECT " + LeadsColumns.REQUIRES_SYNC + ", COUNT(*) AS " + BaseColumns._COUNT
                    + " FROM " + LeadsColumns.TABLENAME + " WHERE " + LeadsColumns.IS_DELETED + " = ? GROUP BY "
                    + LeadsColumns.REQUIRES_SYNC, new String[]{"0"});
        } else {
            final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(TABLES[match]);
            builder.setProjectionMap(PROJECTION_MAPS[match]);
            cursor = builder.query(db, projection, where(match, selection), whereArgs(match, uri, selectionArgs),
                    null, null, sortOrder);
        }
        // The stats cursor watches the leads URI, because lead writes notify there; cursor
        // observers also hear descendants such as LEADS/n, so any lead change refreshes it.
        cursor.setNotificationUri(getContext().getContentResolver(), match == SYNC_STATS ? Uris.LEADS : uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = match(uri);
        // insertOrThrow raises SQLException on a failed insert, such as a repeated language server
        // id, so nothing is notified then.
        final long rowId = mHelper.getWritableDatabase().insertOrThrow(TABLES[match], null, values);
        notifyChange(uri);
        final String serverIdColumn = SERVER_ID_COLUMNS[match];
        // Example: a language inserted with server id "1" returns LANGUAGES/1, which update and
        // delete accept; a dictionary row with row id 7 returns DICTIONARY/7, which the matcher
        // does not accept.
        return serverIdColumn == null ? ContentUris.withAppendedId(uri, rowId)
                : Uri.withAppendedPath(uri, values.getAsString(serverIdColumn));
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // The URI's item segment plays no part here, so every row goes into the URI's table as
        // given.
        final String table = TABLES[match(uri)];
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        // One transaction for all rows: a failing insert throws before setTransactionSuccessful,
        // endTransaction then rolls back every earlier row, and no change is notified.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                db.insertOrThrow(table, null, value);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        // The count is the input length, since every row either went in or the call threw.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int match = match(uri);
        // For item URIs, the server-id condition comes first in the clause and its value first in
        // the arguments, which keeps placeholders and values aligned.
        final int count = mHelper.getWritableDatabase().update(TABLES[match], values, where(match, selection),
                whereArgs(match, uri, selectionArgs));
        // Observers are notified, and a sync is requested, even when no row matched and count is
        // 0.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int match = match(uri);
        final int count = mHelper.getWritableDatabase().delete(TABLES[match], where(match, selection),
                whereArgs(match, uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    private static int match(Uri uri) {
        // The matcher reads only the path, so query parameters such as the sync flag leave the
        // match unchanged.
        final int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static boolean isItem(int match) {
        return match == LEAD || match == LANGUAGE;
    }

    /**
     * The selection, narrowed to the row whose server id an item URI names.
     */
    private static String where(int match, String selection) {
        // Example: LEADS/42 with selection "is_new = ?" becomes "(server-id column = ?) AND
        // (is_new = ?)"; with a null or empty selection, only the server-id condition remains.
        return isItem(match) ? DatabaseUtils.concatenateWhere(SERVER_ID_COLUMNS[match] + " = ?", selection) : selection;
    }

    private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        if (!isItem(match)) {
            return selectionArgs;
        }
        final String[] serverId = {uri.getLastPathSegment()};
        // The null test is needed because appendSelectionArgs reads the length of its second
        // array; with args {"1"} in the example above, the result is {"42", "1"}.
        return selectionArgs == null ? serverId : DatabaseUtils.appendSelectionArgs(serverId, selectionArgs);
    }

    /**
     * Tells the URI's observers of a change, asking for a sync unless the URI says not to.
     */
    private void notifyChange(Uri uri) {
        // Only the exact text "false" turns the sync request off; a missing parameter or any other
        // value, "FALSE" included, leaves it on.
        final boolean syncToNetwork = !"false".equals(uri.getQueryParameter(PARAM_SHOULD_NOTIFY_SYNC_ADAPTER));
        getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, MyTableContracts.DATABASE_NAME, null, MyTableContracts.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Leads keep a local autoincrement _id apart from the server id; the three flag
            // columns are NOT NULL DEFAULT 0, so an insert that omits them stores 0 and still
            // counts in the stats query's is_deleted = 0 test.
            db.execSQL("CREATE TABLE " + LeadsColumns.TABLENAME + " ("
                    + LeadsColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + LeadsColumns.SERVER_ID + " INTEGER, "
                    + LeadsColumns.TITLE + " TEXT, "
                    + LeadsColumns.FIRST_NAME + " TEXT, "
                    + LeadsColumns.SURNAME + " TEXT, "
                    + LeadsColumns.EMAIL + " TEXT, "
                    + LeadsColumns.COMPANY_NAME + " TEXT, "
                    + LeadsColumns.JOB_TITLE + " TEXT, "
                    + LeadsColumns.TELEPHONE + " TEXT, "
                    + LeadsColumns.MOBILE + " TEXT, "
                    + LeadsColumns.ADDRESS1 + " TEXT, "
                    + LeadsColumns.ADDRESS2 + " TEXT, "
                    + LeadsColumns.ADDRESS3 + " TEXT, "
                    + LeadsColumns.TOWN_CITY + " TEXT, "
                    + LeadsColumns.STATE_COUNTY + " TEXT, "
                    + LeadsColumns.ZIPCODE + " TEXT, "
                    + LeadsColumns.COUNTRY + " TEXT, "
                    + LeadsColumns.IS_DELETED + " INTEGER NOT NULL DEFAULT 0, "
                    + LeadsColumns.IS_NEW + " INTEGER NOT NULL DEFAULT 0, "
                    + LeadsColumns.REQUIRES_SYNC + " INTEGER NOT NULL DEFAULT 0, "
                    + LeadsColumns.CAPTURED + " TEXT, "
                    + LeadsColumns.RATING + " INTEGER, "
                    + LeadsColumns.NOTES + " TEXT, "
                    + LeadsColumns.FOLLOWUP_CODE_ONE + " INTEGER, "
                    + LeadsColumns.FOLLOWUP_CODE_TWO + " INTEGER, "
                    + LeadsColumns.FOLLOWUP_CODE_THREE + " INTEGER, "
                    + LeadsColumns.FOLLOWUP_CODE_FOUR + " INTEGER, "
                    + LeadsColumns.FOLLOWUP_CODE_FIVE + " INTEGER, "
                    + LeadsColumns.FOLLOWUP_CODE_SIX + " INTEGER, "
                    + LeadsColumns.MODIFIED + " TEXT)");
            db.execSQL("CREATE TABLE " + FollowupCodeColumns.TABLENAME + " ("
                    + FollowupCodeColumns._ID + " INTEGER PRIMARY KEY, "
                    + FollowupCodeColumns.NAME + " TEXT)");
            // Languages are keyed by their text server id, so a second insert of the same id
            // fails.
            db.execSQL("CREATE TABLE " + LanguageNamesColumns.TABLENAME + " ("
                    + LanguageNamesColumns.SERVER_ID + " TEXT PRIMARY KEY, "
                    + LanguageNamesColumns.NAME + " TEXT)");
            db.execSQL("CREATE TABLE " + DictionaryColumns.TABLENAME + " ("
                    + DictionaryColumns.SERVER_ID + " TEXT, "
                    + DictionaryColumns.NAME + " TEXT, "
                    + DictionaryColumns.LANGUAGE_ID + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops all four tables and rebuilds them empty, so every local
            // row, leads not yet synced included, is gone after an upgrade.
            for (String table : new String[]{LeadsColumns.TABLENAME, FollowupCodeColumns.TABLENAME,
                    LanguageNamesColumns.TABLENAME, DictionaryColumns.TABLENAME}) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }
}
