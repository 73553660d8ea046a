/*
 * Runs the email-leads tab. It fetches five labels through Dictionary.query, and when
 * onDictionaryLoaded arrives it fills the title, the buttons and the device number and pre-fills
 * the recipient from the account's Email data. The from-phone button restarts a LeadsFileLoader,
 * and the finished CSV Uri goes into an ACTION_SEND chooser addressed to the typed recipient. The
 * from-server button runs EmailFromServerTask on a new thread, which sends a GET to the account's
 * EmailURL and shows the server's reply in a toast.
 */
package com.norratro.leads.emailleads;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norratro.leads.ProgressFragment;
import com.norratro.leads.R;
import com.norratro.leads.database.auth.AuthUtil;
import com.norratro.leads.database.auth.ServerUtil;
import com.norratro.leads.dictionary.Dictionary;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Tab3EmailFragment extends ProgressFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Uri>, Dictionary.DictionaryQueryCallback {

	private static final int LOADER_ID = 0;
	private static final int REQ_SEND_EMAIL = 99;

	private static final String TAG = "Tab3EmailFragment";
	
	// Translatable UI Elements
	private static final String DICT_DEV_ID_NUM = "DIN"; // Device Index Number
	private static final String DICT_EMAIL = "Email";
	private static final String DICT_FROM_DEVICE = "fromDevice";
	private static final String DICT_FROM_SERVER = "fromServer";
	private static final String DICT_TITLE = "emailLeads";

	private Button mButtonFromDevice;
	private Button mButtonFromServer;
	private TextView mDeviceNumberView;
	protected EditText mEmailView;
	private TextView mTitleView;

	private void dispatchShareIntent(Uri messageUri) {

		// The recipient is read when the file is ready, not when the button was tapped, so edits
		// made during the export are used.
		final String emailRecipient = mEmailView.getText().toString();

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/csv");
		// EXTRA_EMAIL takes an array of addresses, hence the one-element array; the CSV travels as
		// EXTRA_STREAM.
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailRecipient});
		i.putExtra(Intent.EXTRA_STREAM, messageUri);
		Intent chooser = Intent.createChooser(i, "");
		startActivityForResult(chooser, REQ_SEND_EMAIL);

	}

	/**
	 * Initiate email dispatch from server's end
	 * @param v
	 */
	public void emailLeadsFromServer(View v) {
		new Thread(new EmailFromServerTask(v)).start();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.email_from_phone:
			// restartLoader, rather than initLoader, discards any earlier loader, so each tap
			// exports a fresh file.
			getLoaderManager().restartLoader(LOADER_ID, null, this);
			break;
		case R.id.email_from_server:
			emailLeadsFromServer(v);
			break;
		}
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.tab_3_email_layout, container, false);

		// Get views
		mTitleView = v.findViewById(R.id.email_leads);
		mEmailView = v.findViewById(R.id.recipient_email);
		mDeviceNumberView = v.findViewById(R.id.email_device_index_number);
		mButtonFromDevice = v.findViewById(R.id.email_from_phone);
		mButtonFromDevice.setOnClickListener(this);
		mButtonFromServer = v.findViewById(R.id.email_from_server);
		mButtonFromServer.setOnClickListener(this);

		// Load translations
		showProgress(true, false);
		final String[] projection = {
				DICT_DEV_ID_NUM,
				DICT_EMAIL,
				DICT_FROM_DEVICE,
				DICT_FROM_SERVER,
				DICT_TITLE
		};
		// Dictionary holds this callback weakly and posts the result to the main thread, which is
		// why onDictionaryLoaded can set views directly.
		Dictionary.query(getActivity(), this, projection);
		return v;
	}

	@Override
	public Loader<Uri> onCreateLoader(int id, Bundle args) {
		// Progress stays up until onLoadFinished, which hides it whether or not a file was made.
		showProgress(true, true);
		return new LeadsFileLoader(getActivity());
	}

	@Override
	public void onDictionaryLoaded(HashMap<String, String> dictionary) {
		// Update UI elements

		mTitleView.setText(dictionary.get(DICT_TITLE));
		mButtonFromDevice.setText(dictionary.get(DICT_FROM_DEVICE));
		mButtonFromServer.setText(dictionary.get(DICT_FROM_SERVER));

		final AccountManager am = AccountManager.get(getActivity());
		final Account account = AuthUtil.getUserAccount(getActivity());
		final String deviceNum = am.getUserData(account, "DIN");
		final String defaultToEmail = am.getUserData(account, "Email");

		// The label and the number are joined by a space; for example, a DIN label of Device and a
		// DIN of 7 show Device 7.
		mDeviceNumberView.setText(dictionary.get(DICT_DEV_ID_NUM) + " "  + deviceNum);
		mEmailView.setText(defaultToEmail);
		showProgress(false, true);
	}

	@Override
	public void onDictionaryLoadFailed() {

	}

	@Override
	public void onLoaderReset(Loader<Uri> loader) {
		
	}

	@Override
	public void onLoadFinished(Loader<Uri> loader, Uri data) {
		showProgress(false, true);
		if (data != null) {
			dispatchShareIntent(data);

		}
		else {
			Log.w(TAG, "Failed to create uri for email dispatch");
		}

		// Destroying the loader after its one result stops LoaderManager from delivering the same
		// Uri again, and reopening the chooser, when the fragment restarts.
		getLoaderManager().destroyLoader(LOADER_ID);
	}

	/**
	 * Static, so it holds no reference to the fragment. The view is kept weakly, and if it has
	 * been collected by the time the reply arrives, nothing is shown.
	 */
	private static class EmailFromServerTask implements Runnable {
		private static final String DIN = "DIN", EAC = "EAC", EMAIL_URL = "EmailURL", EVENT_ID = "EventID", LANG_ID = "LangID", RID = "RID"; 

		private Context mContext;
		private WeakReference<View> mViewRef;

		public EmailFromServerTask(View view) {
			mContext = view.getContext();
			// The button is disabled to block repeat taps. It is re-enabled after a response arrives
			// or the request fails.
			view.setEnabled(false);
			mViewRef = new WeakReference<View>(view);
		}

		@Override
		public void run() {

			final AccountManager am = AccountManager.get(mContext);
			final Account userAccount = AuthUtil.getUserAccount(mContext);
			final String url = am.getUserData(userAccount, EMAIL_URL);
			// The preference key matches Dictionary.PREF_DISPLAY_LANGUAGE, so the server is sent
			// the same language the labels use, or 0 when none is set.
			final String langId = PreferenceManager.getDefaultSharedPreferences(mContext).getString("com.elitecv.PREF_DISPLAY_LANGUAGE", "0");

			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", "email"));

			params.add(new BasicNameValuePair(EVENT_ID, am.getUserData(userAccount, EVENT_ID)));
			params.add(new BasicNameValuePair(EAC, am.getUserData(userAccount, EAC)));
			params.add(new BasicNameValuePair(RID, am.getUserData(userAccount, RID)));
			params.add(new BasicNameValuePair(DIN, am.getUserData(userAccount, DIN)));
			params.add(new BasicNameValuePair(LANG_ID, langId));

			// Send the request off
			try {
				// This blocks the worker thread; the response body is shown unchanged in a toast.
				final String response = ServerUtil.blockingSendGet(url, params);
				final View view = mViewRef.get();

				if (view != null) {
					view.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(mContext, response, Toast.LENGTH_LONG).show();
						}
					});

					// After a reply, the button stays disabled for a further 3000 ms before it is
					// enabled again.
					view.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							view.setEnabled(true);
						}
					}, 3000);
				}
			} 
			catch (final Exception e) {
				e.printStackTrace();
				// On failure the button comes back at once, with no delay.
				final View view = mViewRef.get();

				if (view != null) {
					// Tell the user why nothing was sent and let them try again.
					view.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
							view.setEnabled(true);
						}
					});
				}
			}
		}
	}

}
