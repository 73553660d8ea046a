package com.norratro.leads.dictionary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.norratro.leads.database.MyContentProvider;
import com.norratro.leads.database.auth.ServerUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads translations for our app to display in the currently chosen language
 * 
 */
public class Dictionary {

	private static final String DICTIONARY_VERSION = "1.2.3";
	public static final String INTENT_ACTION_LANGUAGE_CHANGE = "com.elitecv.dictionary.LANGUAGE_CHANGED";
	private static final String LANGUAGE_LIST_VERSION = "1.2.3";
	public static final String LANGUAGE_UPDATE_TIME = "language_update_time";
	public static final String PREF_DISPLAY_LANGUAGE = "com.elitecv.PREF_DISPLAY_LANGUAGE";
	private static final long TIME_BETWEEN_LANGUAGE_UPDATES = DateUtils.WEEK_IN_MILLIS;

	private static final String URL_GET_DICTIONARY = "http://lang.example/MT/Run/LeaDS/lang.html";
	private static final String URL_GET_LANGUAGES = "http://lang.example/MT/Run/LeaDS/lang.html";

	/**
	 * queryDictionary calls exactly one of these methods, on the main thread. It skips the call if
	 * the listener has already been garbage collected.
	 */
	public interface DictionaryQueryCallback {
		public void onDictionaryLoaded(HashMap<String, String> dictionary);
		public void onDictionaryLoadFailed();
	}

	/**
	 * After a full sync, both methods run in this order on the main thread. If that sync fails,
	 * only onDictionaryStartUp runs, on the main thread. Without a full sync, only
	 * onDictionaryStartUp runs, on the thread that called init.
	 */
	public interface DictionaryStartupCallback {
		public void onDictionaryUpdated(); // Complete dictionary was just downloaded
		public void onDictionaryStartUp(); // Dictionary is ready, continue
	}


	/**
	 * Runs the provider query on the calling thread. Keys with no row for langId are left out of
	 * the map, so get() returns null for them. Duplicate keys collapse into one entry. An empty
	 * query array throws from makePlaceholders.
	 */
	public static HashMap<String, String> blockingTranslate(Context context, String[] query, String langId) {
		int queryLength = query.length;
		final Uri toQuery = MyContentProvider.Uris.DICTIONARY;
		final String[] projection = {"i", "t"};
		// langId is bound first, so the keys start at argument index 1. For example, {"a","b"}
		// gives "language_id = ? AND i IN (?,?)" with args {langId, "a", "b"}.
		String selection = "language_id = ? AND i IN (" + makePlaceholders(queryLength) + ")";
		String[] selectionArgs = new String[queryLength + 1];
		selectionArgs[0] = langId;
		System.arraycopy(query, 0, selectionArgs, 1, queryLength);
		String sortOrder = null;

		final Cursor cursor = context.getContentResolver().query(toQuery, projection, selection, selectionArgs, sortOrder);
		final HashMap<String, String> result = new HashMap<String, String>();

		if (cursor.moveToFirst()) {
			do {
				String i = cursor.getString(cursor.getColumnIndexOrThrow("i")); // Get the index
				String t = cursor.getString(cursor.getColumnIndexOrThrow("t")); // Get the actual word for that index

				result.put(i, t);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return result;
	}

	/**
	 * Download the whole dictionary for the given language
	 * 
	 * @param contentResolver
	 * @param languageId
	 */
	private static boolean downloadDictionary(ContentResolver contentResolver, String languageId) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getDict"));
		params.add(new BasicNameValuePair("id", "" + languageId));

		try {
			final JSONArray terms = new JSONArray(ServerUtil.blockingSendGet(URL_GET_DICTIONARY, params));
			int numDictEntries = terms.length();

			// An empty response counts as a failure, so the rows already stored for this language
			// are left in place.
			if (numDictEntries == 0) return false; // Couldn't download dict for some reason

			// Delete all current items with the same language id
			final Uri toDeleteFrom = MyContentProvider.Uris.DICTIONARY;
			final String whereClause = "language_id = ?";
			final String[] whereArgs = {languageId};

			// Now add the new words
			ContentValues[] dictEntryContents = new ContentValues[numDictEntries];

			// Every item must carry string fields "t" and "i". A missing field throws
			// JSONException, which is caught below.
			for(int i = 0; i < numDictEntries; i ++) {
				final ContentValues values = new ContentValues();
				final JSONObject item = terms.getJSONObject(i);
				values.put("t", item.getString("t"));
				values.put("i", item.getString("i"));
				values.put("language_id", languageId);

				dictEntryContents[i] = values;
			}

			// Old rows are deleted only once every item has parsed, so an item that throws leaves
			// them in place and false is returned.
			contentResolver.delete(toDeleteFrom, whereClause, whereArgs);
			// Bulk insert for speed
			contentResolver.bulkInsert(toDeleteFrom, dictEntryContents);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * If more than a week has passed since the last language update, syncs the
	 * language list and all dictionaries with the server and calls back when
	 * done. Otherwise the callback is told straight away that the dictionary
	 * is ready.
	 */
	public static void init(Context context, DictionaryStartupCallback dictCallback) {
		// First, check how long it is since languages were updated
		final long lastUpdated = PreferenceManager.getDefaultSharedPreferences(context).getLong(LANGUAGE_UPDATE_TIME, 0);
		final long currentTime = System.currentTimeMillis();

		// The preference defaults to 0, so the first run always takes the full update path.
		// Over one week since the last update: update dictionary and sync language table
		final boolean fullUpdate = currentTime - lastUpdated > TIME_BETWEEN_LANGUAGE_UPDATES;

		if (fullUpdate) { // Full update
			// Only a weak reference reaches the background thread, so the caller can still be
			// collected during a long download. If it is, no callback runs.
			WeakReference<DictionaryStartupCallback> dictCBRef = new WeakReference<DictionaryStartupCallback>(dictCallback);
			updateAndInitiliseDictionary(context.getContentResolver(), dictCBRef); // Sync the dictionary and call back when it's done
		}
		else {
			// Runs synchronously, before init returns.
			dictCallback.onDictionaryStartUp();
			return; // Return because there's nothing else to do
		}
	}

	/**
	 * Joins len question marks with commas; 3 gives "?,?,?". The capacity len*2-1 (here 5) is the
	 * exact length. A len below 1 is rejected because "IN ()" is not valid SQL.
	 */
	private static String makePlaceholders(int len) {
		if (len < 1) {
			throw new RuntimeException("No placeholders");
		} else {
			StringBuilder sb = new StringBuilder(len * 2 - 1);
			sb.append("?");
			for (int i = 1; i < len; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}


	/**
	 * Translate a single or a list of dictionary entries into the currently displayed language
	 * 
	 * @param context
	 * @param dictCallback
	 * @param query
	 */
	public static void query(Context context, DictionaryQueryCallback dictCallback, String...query) {
		// The currently displayed language is pref: PREF_DISPLAY_LANGUAGE
		final String langId = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DISPLAY_LANGUAGE, "0");
		ContentResolver contentResolver = context.getContentResolver();
		WeakReference<DictionaryQueryCallback> dictCBRef = new WeakReference<DictionaryQueryCallback>(dictCallback);

		queryDictionary(contentResolver, dictCBRef, langId, query);
	}

	/**
	 * Starts a new thread for every call and posts exactly one callback to the main thread. A
	 * query that matches no rows reports onDictionaryLoadFailed, never an empty map.
	 */
	private static void queryDictionary(ContentResolver contentResolver, WeakReference<DictionaryQueryCallback> dictionaryCallbackRef, final String langId, final String[] query) {
		Thread queryThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int queryLength = query.length;
				final Uri toQuery = MyContentProvider.Uris.DICTIONARY;
				final String[] projection = {"i", "t"};
				String selection = "language_id = ? AND i IN (" + makePlaceholders(queryLength) + ")";
				String[] selectionArgs = new String[queryLength + 1];
				selectionArgs[0] = langId;
				System.arraycopy(query, 0, selectionArgs, 1, queryLength);
				String sortOrder = null;

				final Cursor cursor = contentResolver.query(toQuery, projection, selection, selectionArgs, sortOrder);

				// Matching any row counts as success, even if only some of the requested keys were
				// found.
				if (cursor.moveToFirst()) {

					final HashMap<String, String> dictEntries = new HashMap<String, String>();

					// We have all the dict entries requested
					do {
						String i = cursor.getString(cursor.getColumnIndexOrThrow("i")); // Get the index
						String t = cursor.getString(cursor.getColumnIndexOrThrow("t")); // Get the actual word for that index

						dictEntries.put(i, t);
					} while (cursor.moveToNext());

					cursor.close();

					// Run the callback on the main thread
					final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

					mainThreadHandler.post(new Runnable() {

						@Override
						public void run() {
							final DictionaryQueryCallback dictCallback = dictionaryCallbackRef.get();

							if (dictCallback != null) {
								dictCallback.onDictionaryLoaded(dictEntries);
							}
						}
					});

				}
				else {
					// Didn't get any dictEntries, error!!
					// TODO: Try again?? Add code to track number of attempts??

					cursor.close(); // TODO ensure this is also done in all error cases

					// Run the callback on the main thread
					final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

					mainThreadHandler.post(new Runnable() {

						@Override
						public void run() {
							final DictionaryQueryCallback dictCallback = dictionaryCallbackRef.get();

							if (dictCallback != null) {
								dictCallback.onDictionaryLoadFailed();
							}
						}
					});


				}

			}
		});

		queryThread.start();
	}

	/**
	 * Sync the languages table and sync the dictionary with the server
	 * @param contentResolver
	 * @return
	 */
	private static boolean syncDictionary(ContentResolver contentResolver) {
		// First update the languages list
		boolean updatedLanguageList = syncLanguageList(contentResolver);

		// Dictionaries are fetched only after the language list synced. Returns true even when
		// some languages failed or the cursor was null.
		if (updatedLanguageList) {
			// Grab each language and ask it to sync
			final Uri languagesUri = MyContentProvider.Uris.LANGUAGES;
			final String[] projection = {"id"};
			final Cursor cursor = contentResolver.query(languagesUri, projection, null, null, null);

			Set<Uri> languageUriDownloadFails = new HashSet<Uri>();

			if (cursor != null) {
				// Download the dictionary for each language
				if (cursor.moveToFirst()) {
					do {
						final String languageId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
						boolean successfullyDownloadedDict = downloadDictionary(contentResolver, languageId);

						// Failures are only collected here. They are deleted after the cursor over
						// the languages table has been closed.
						if (!successfullyDownloadedDict)
							languageUriDownloadFails.add(Uri.withAppendedPath(languagesUri, languageId));
					}
					while (cursor.moveToNext());
				}

				cursor.close();
				// Now delete all the languages whose dictionaries couldn't be updated
				if (languageUriDownloadFails.size() > 0) {
					for (Uri uri : languageUriDownloadFails) {
						contentResolver.delete(uri, null, null);
					}
				}
			}
			return true;
		}
		else return false;
	}

	/**
	 * Re-downloads the languages list from the server and replaces the local
	 * languages table with it.
	 * @param contentResolver
	 */
	private static boolean syncLanguageList(ContentResolver contentResolver) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ver", LANGUAGE_LIST_VERSION));
		params.add(new BasicNameValuePair("action", "getLangs"));

		try {
			final JSONArray languages = new JSONArray(ServerUtil.blockingSendGet(URL_GET_LANGUAGES, params));
			int numNewLanguages = languages.length();

			// An empty list counts as a failure, so the current languages table is kept.
			if (numNewLanguages == 0) return false; // Couldn't download the language list for some reason

			// Delete all current languages
			final Uri toDeleteFrom = MyContentProvider.Uris.LANGUAGES;

			// Now add the new languages
			ContentValues[] languageEntryContents = new ContentValues[numNewLanguages];

			for(int i = 0; i < numNewLanguages; i ++) {
				final ContentValues values = new ContentValues();
				final JSONObject item = languages.getJSONObject(i);
				values.put("dsc", item.getString("dsc"));
				values.put("id", item.getString("id"));

				languageEntryContents[i] = values;
			}

			// Only once every item has parsed, so an item that throws keeps the current languages
			contentResolver.delete(toDeleteFrom, null, null);
			// Bulk insert for speed
			contentResolver.bulkInsert(toDeleteFrom, languageEntryContents);
			return true;
		} 
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Performs dictionary init stuff
	 * 
	 * @param contentResolver
	 * @param dictionaryCallbackRef
	 */
	private static void updateAndInitiliseDictionary(final ContentResolver contentResolver, final WeakReference<DictionaryStartupCallback> dictionaryCallbackRef) {		
		// Network and database work run on this thread. If syncDictionary returns false, only
		// onDictionaryStartUp runs, so startup goes on with the texts already stored.
		Thread updateAndInitThread = new Thread (new Runnable() {

			@Override
			public void run() {
				// First sync the table
				final boolean updated = syncDictionary(contentResolver);
				// Run the callback on the main thread
				final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

				mainThreadHandler.post(new Runnable() {

					@Override
					public void run() {
						final DictionaryStartupCallback callback = dictionaryCallbackRef.get();

						if (callback != null) {
							// onDictionaryUpdated must run before onDictionaryStartUp; both
							// run in the same main-thread message.
							if (updated) callback.onDictionaryUpdated();
							callback.onDictionaryStartUp();
						}
					}
				});
			}

		});
		
		updateAndInitThread.start();
	}
}
