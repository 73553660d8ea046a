/*
 * Exports every lead not marked deleted to a CSV file and delivers its Uri from a background
 * loader. loadInBackground wraps loadFile, which reads event details from the signed-in account,
 * gets translated column titles from Dictionary.blockingTranslate, lets the follow-up codes table
 * override six of them, and queries the leads table with those titles as column aliases so that
 * the cursor's column names become the CSV header. Any exception makes the loader deliver null.
 * createCVUrl separately builds a query URL from the values it is given.
 */
package com.norratro.leads.emailleads;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.norratro.leads.database.MyContentProvider;
import com.norratro.leads.database.auth.AuthUtil;
import com.norratro.leads.dictionary.Dictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class LeadsFileLoader extends AsyncTaskLoader<Uri> {
	
	private static final String DICT_VIEW_CV = "viewCV";

	public LeadsFileLoader(Context context) {
		super(context);
		
		// Calling forceLoad here starts loadInBackground as soon as the loader exists, so creating
		// it through restartLoader is enough to produce a new file.
		forceLoad();
	}
	
	public static String createCVUrl(String cvBaseURL, String eventActivationCode, String exhibitor_id, String deviceIndexNumber, String uniqueID, String emailAddress, String currentLanguageID) {

		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ver","1.1.23"));
		params.add(new BasicNameValuePair("EAC", eventActivationCode));
		params.add(new BasicNameValuePair("RID",exhibitor_id));
		params.add(new BasicNameValuePair("DIN",deviceIndexNumber));
		params.add(new BasicNameValuePair("SBID",uniqueID));
		params.add(new BasicNameValuePair("Lang",currentLanguageID)); // this will come through to the server as a string!
		params.add(new BasicNameValuePair("email", emailAddress));
		String baseURLCheck = cvBaseURL;
		// A question mark is added only when the base lacks a trailing one; the pairs then follow,
		// URL-encoded as UTF-8, in the order they were added.
		if(!baseURLCheck.endsWith("?")) baseURLCheck += "?";
		return baseURLCheck + URLEncodedUtils.format(params, "UTF-8");
	}

	/**
	 * Creates a temporary file with all the contents of the database. (not deleted items) 
	 * @return Uri of the created file or null if saving the file failed
	 * @throws IOException 
	 * @throws AuthenticatorException 
	 * @throws OperationCanceledException 
	 */
	private Uri loadFile() throws OperationCanceledException, IOException, AuthenticatorException {

		final AccountManager am = AccountManager.get(getContext());
		final Account account = AuthUtil.getUserAccount(getContext());
		final String eventName = am.getUserData(account, "EventName");
		final String cmp = am.getUserData(account, "Cmp");

		final String deviceIndexNumber = am.getUserData(account, "DIN");
		// The returned token is not used. The call blocks until the account yields one, and a
		// failure throws out of loadFile before any file is created.
		am.blockingGetAuthToken(account, "user", false);


		// Create file
		final String dateTimeStr = new Date(System.currentTimeMillis()).toString().replaceAll(" ", "_");
		// Spaces from Date.toString become underscores. createTempFile then adds its own unique
		// digits before .csv, so two exports in the same second still get separate files.
		final String filename = String.format("Leads_%s_%s", deviceIndexNumber, dateTimeStr);
		final File outputDir = getContext().getExternalFilesDir(null);
		final File outputFile = File.createTempFile(filename, ".csv" , outputDir);

		// Get what the columns should be titled
		final ContentResolver contentResolver = getContext().getContentResolver();
		// serverId must stay first: it is the one column left untranslated, and both the header
		// and data loops start at index 1, so it is queried but never written.
		final String[] projection = {
				"serverId",
				"email",
				"title",
				"firstName",
				"lastName",
				"company",
				"jobTitle",
				"phone",
				"mobile",
				"address",
				"address2",
				"address3",
				"city",
				"county",
				"postcode",
				"country",
				"starRating",

				"followup1",
				"followup2",
				"followup3",
				"followup4",
				"followup5",
				"followup6",
				"note",
				"dateTime"};

		final String languageID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("com.elitecv.PREF_DISPLAY_LANGUAGE", "0");
		
		// Now translate values
		final HashMap<String, String> translations = Dictionary.blockingTranslate(getContext(), projection, languageID);
		// Replace the followup columns with the actual followup code names, matched by their id
		final Uri table = MyContentProvider.Uris.FOLLOWUP_CODES;
		final String[] projectionFollowUp = {"_id", "name"};

		final Cursor followUpCodeNames = contentResolver.query(table, projectionFollowUp, null, null, null);

		if (followUpCodeNames != null) {
			if (followUpCodeNames.moveToFirst()) {
				do {
					final int followUpNumber = followUpCodeNames.getInt(followUpCodeNames.getColumnIndexOrThrow("_id"));
					final String followUpName = followUpCodeNames.getString(followUpCodeNames.getColumnIndexOrThrow("name"));

					// Follow-up code ids 0 to 5 map to the followup1 to followup6 columns and
					// replace any dictionary title for them; for example, a code with _id 2 named
					// Call back heads the followup3 column. Other ids are ignored.
					switch(followUpNumber) {
					case 0:
						translations.put("followup1", followUpName);
						break;
					case 1:
						translations.put("followup2", followUpName);
						break;
					case 2:
						translations.put("followup3", followUpName);
						break;
					case 3:
						translations.put("followup4", followUpName);
						break;
					case 4:
						translations.put("followup5", followUpName);
						break;
					case 5:
						translations.put("followup6", followUpName);
						break;
					}
				} while (followUpCodeNames.moveToNext());
			}
			followUpCodeNames.close();
		}

		// Translation done -- turn it into a projection version because our content manager expects projections of this sort
		final int projLength = projection.length;
		final String[] translationProjection = new String[projLength];
		translationProjection[0] = projection[0]; // This is the serverId column

		// Now prepare the pieces of the projection
		for (int i = 1; i < projLength; i ++) {
			// Each remaining column is aliased to its title, so email with the title E-mail
			// becomes email AS "E-mail". String.valueOf keeps quoteIdentifier from receiving null
			// when a column has no translation.
			translationProjection[i] = projection[i] + " AS " + quoteIdentifier(String.valueOf(translations.get(projection[i])));
		}

		// Get the data
		final Uri toQuery = MyContentProvider.Uris.LEADS;
		final String selection = "is_deleted = ?";
		final String[] selectionArgs = {"0"};
		final String sortOrder = null;

		final Cursor cursor = contentResolver.query(toQuery, translationProjection, selection, selectionArgs, sortOrder);


		// We now have a cursor of the data and our column titles
		final HashMap<String, String> deviceNumberTranslation = Dictionary.blockingTranslate(getContext(), 
				new String[]{"DIN"}, languageID);

		// Open the file
		final FileOutputStream fo = new FileOutputStream(outputFile);
		// Before the header the file gets three lines: the event name, the Cmp value, and then the
		// translated DIN label and the device number separated by a comma. UTF-8 keeps non-ASCII
		// titles intact.
		final OutputStreamWriter out = new OutputStreamWriter(fo, "UTF-8");
		// Write base info
		out.write(eventName + "\n");
		out.write(cmp + "\n");
		out.write(deviceNumberTranslation.get("DIN") + "," + deviceIndexNumber + "\n");

		// These names are the aliases set above, so they are the translated titles; they are
		// written unquoted, each followed by a comma.
		final String[] columnNames = cursor.getColumnNames();

		// Write headers
		for(int i = 1; i < projLength; i ++) {
			out.write(columnNames[i] + ",");

		}
		out.write("\n");

		if (cursor.moveToFirst()) {
			do {
				// Write data
				for(int i = 1; i < projLength; i ++) {
					// Get data
					String data = cursor.getString(i);

					// A null or empty value becomes an empty quoted field. Other values have each
					// double quote doubled, so 5" screen is written as "5"" screen". Every field,
					// including the last, gets a trailing comma.
					if (TextUtils.isEmpty(data)) data = "";
					else data = data.replaceAll("\"", "\"\"");

					out.write("\"" + data + "\",");
				}
				out.write("\n");
			} while (cursor.moveToNext());
		}
		out.flush();
		out.close();
		fo.close();
		cursor.close();

		// Asks the media scanner to index the new file before its Uri is returned.
		final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		final Uri contentUri = Uri.fromFile(outputFile);
		mediaScanIntent.setData(contentUri);
		getContext().sendBroadcast(mediaScanIntent);
		
		return contentUri;
	}

	private static String quoteIdentifier(String name) {
		// Doubling inner quotes keeps the title one SQL identifier; for example, a"b becomes
		// "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	@Override
	public Uri loadInBackground() {
		Uri uri = null;
		try {
			uri = loadFile();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return uri;
	}

}
