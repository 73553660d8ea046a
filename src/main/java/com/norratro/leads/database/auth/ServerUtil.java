package com.norratro.leads.database.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for talking to the Event server.
 */
public class ServerUtil {

    private static final String TAG = ServerUtil.class.getSimpleName();

    /**
     * Timeout for HTTP connections (0 == no timeout)
     */
    public static final int TIMEOUT = 30 * 1000; // 30 seconds

    /// Keys used by the server
    public static final String RID = "RID";
    public static final String DIN = "DIN";
    public static final String EVENT_ID = "EventID";
    public static final String AUTH_RET_CODE = "AuthRetCode";
    public static final String AUTH_RET_MESSAGE = "AuthRetMsg";
    public static final String SYNC_URL = "SyncURL";
    public static final String EVENT_ACTIVATION_CODE = "EAC";

    public static final String AUTH_ERROR = "com.elitecv.autherror";
    public static final String LANGUAGE_ID = "LangID";

    /**
     * Connects to the Event server and authenticates the provided event code.
     *
     * @param context   Context used to read the preferences
     * @param eventCode The event activation code
     * @return The values received from the server, or the error message
     */
    public static Bundle authWithBackend(Context context, String eventCode) throws ParseException, IOException,
    JSONException, RemoteException {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int languageId = prefs.getInt(LANGUAGE_ID, 0);
        String version = "0.11";

        // The server name is 'ds' followed by the first two digits of the event code, without a leading zero
        String prefix;
        if (eventCode.startsWith("0")) {
            prefix = eventCode.substring(1,2);
        } else {
            prefix = eventCode.substring(0,2);
        }
        String httpURL = "https://ds" + prefix;

        httpURL += ".leads-server.example/MT/Run/LeaDS/auth.html?action=query&eac=" + eventCode;
        httpURL += "&ver=" + version + "&langid=" + languageId;

        // Get the URL contents as a String
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(httpURL);
        HttpResponse response = httpClient.execute(get);
        String responseBody = EntityUtils.toString(response.getEntity());

        int status = response.getStatusLine().getStatusCode();
        if (status != HttpStatus.SC_OK) {
            throw new RemoteException();
        } else {
            // The data is in the ConfParam object
            JSONObject json = (new JSONObject(responseBody)).getJSONObject("ConfParam");
            Log.i(TAG, "Response: " + json.toString(4));

            int authorisationCode = json.getInt(AUTH_RET_CODE);
            String authorisationMessage = json.getString(AUTH_RET_MESSAGE);

            // Convert the JSON to a bundle
            Bundle bundle = new Bundle();
            if (authorisationCode == 0) {
                // Copy EAC over to an auth token, then get all the bundle data
                bundle.putString(AccountManager.KEY_AUTHTOKEN, eventCode);
                Iterator<String> iteratorKeys = json.keys();
                while (iteratorKeys.hasNext()){
                    String currentKey = iteratorKeys.next();
                    bundle.putString(currentKey, json.getString(currentKey));
                }
            } else {
                // Just return the error
                bundle.putString(AUTH_ERROR, authorisationMessage);
            }
            return bundle;
        }
    }


    /**
     * Do a HTTP get, urlencoding any parameters before appending them to the URL
     *
     * @param url URL to get
     * @param params Parameters to send
     * @return the response body
     */
    public static String blockingSendGet(String url, List<NameValuePair> params) throws RemoteException, UnsupportedEncodingException {

        if (params.size() > 0) {
            if (!url.endsWith("?")) {
                url = url + "?";
            }
            url = url + URLEncodedUtils.format(params, "UTF-8");
        }

        int status;
        String responseBody;

        HttpGet getRequest = new HttpGet(url);
        try {
            HttpResponse response = getHttpClient().execute(getRequest);
            status = response.getStatusLine().getStatusCode();

            // Read the status and entity
            try {
                responseBody = EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                status = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                responseBody = e.getMessage();
                e.printStackTrace();
            }

            if (status != HttpStatus.SC_OK) {
                throw new RemoteExceptionCompat("Error contacting API at " + url + ".\n" + "Response:\n" + responseBody);
            }

            return responseBody;
        } catch (Exception e) {
            RemoteExceptionCompat ex = new RemoteExceptionCompat("Error contacting API at " + url + ".\n: " + e.getMessage());
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        }
    }

    /**
     * Do a HTTP post, urlencoding any parameters before sending them
     *
     * @param url URL to post to
     * @param params Parameters to send
     * @return the response body
     */
    public static String blockingSendPost(String url, List<NameValuePair> params) throws RemoteException {
        HttpEntity entity;
        try {
            entity = new UrlEncodedFormEntity(params);
        } catch (UnsupportedEncodingException e) {
            // this should never happen.
            throw new AssertionError(e);
        }

        // Create the POST object
        HttpPost post = new HttpPost(url);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);

        int status;
        String responseBody;

        try {
            // Execute the POST object and store the result on a
            // httpResponse
            HttpResponse response = getHttpClient().execute(post);
            status = response.getStatusLine().getStatusCode();

            // Read the status and entity
            try {
                responseBody = EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                status = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                responseBody = e.getMessage();
                e.printStackTrace();
            }

            if (status != HttpStatus.SC_OK) {
                throw new RemoteExceptionCompat("Error contacting API at " + url + ".\n" + "Response:\n" + responseBody);
            }

            return responseBody;
        } catch (Exception e) {
            RemoteExceptionCompat ex = new RemoteExceptionCompat("Error contacting API at " + url + ".\n: " + e.getMessage());
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        }
    }

    /**
     * Creates an HTTP client with the connection timeouts set.
     */
    private static HttpClient getHttpClient() {
        HttpClient httpClient = new DefaultHttpClient();
        final HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        ConnManagerParams.setTimeout(params, TIMEOUT);
        return httpClient;
    }

}
