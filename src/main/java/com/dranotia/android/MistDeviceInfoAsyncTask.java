package com.dranotia.android;

import android.content.Context;
import android.os.AsyncTask;

import com.dranotia.android.logging.MistLog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches a plain-text device report from the URL given as the first execute argument and stores
 * the client MAC it contains. doInBackground runs the HTTP GET off the main thread and passes the
 * body to onPostExecute, which AsyncTask runs on the main thread; a non-200 status or an I/O error
 * passes null instead. There each line is read as name and value, and only the client MAC entry is
 * lower-cased and saved through MistDeviceInfoManager with the constructor's Context.
 */
public class MistDeviceInfoAsyncTask extends AsyncTask<String,Void,String> {
    private static final String TAG = "MistDeviceInfoAsyncTask";
    private Context ctx;
    private static final String AP_RESPONSE_AP_NAME_KEY = "AP Name";
    private static final String AP_RESPONSE_AP_MAC_KEY = "AP MAC";
    private static final String AP_RESPONSE_AP_MODEL_KEY = "AP Model";
    private static final String AP_RESPONSE_AP_FIRMWARE_KEY = "AP FW";
    private static final String AP_RESPONSE_CLIENT_IP_KEY = "Client IP";
    private static final String AP_RESPONSE_CLIENT_MAC_KEY = "Client MAC";
    private static final String AP_RESPONSE_CLIENT_USER_AGENT_KEY = "Client UA";

    public MistDeviceInfoAsyncTask(Context c) {
        ctx = c;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpResponse response = null;
        String responseString = null;
        HttpClient httpClient = null;
        try {
            // Only the first parameter is read, as the request URL.
            HttpGet request = new HttpGet(params[0]);
            httpClient = new DefaultHttpClient();
            response = httpClient.execute(request);

            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                if( MSTCentralManager.INFO )
                {
                    MistLog.i(TAG, "Successfully fetched device info from AP");
                }
                // The body is read only for status 200; any other status leaves responseString
                // null, which onPostExecute skips.
                responseString = EntityUtils.toString(response.getEntity());
            }
            else {
                if( MSTCentralManager.ERROR )
                {
                    MistLog.e(TAG, "Unsuccessfully HTTP GET of device info from AP: status code = " + status);
                }
            }
        }
        catch (IOException ex) {
            if( MSTCentralManager.INFO )
            {
                MistLog.i(TAG, "The optional, additional AP info is not available (" + MistDeviceInfoManager.MIST_AP_DEVICE_INFO_DOMAIN + ")");
            }
        }
        finally {
            if (httpClient != null) {
                // Runs on success and failure alike, releasing the connections of this one-request
                // client.
                httpClient.getConnectionManager().shutdown();
            }
        }

        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        if ((result == null) || (result.equals(""))) {
            if( MSTCentralManager.INFO )
            {
                MistLog.i(TAG, "Invalid device info data returned by the AP; skipping");
            }
            return;
        }

        // Splits on LF or CRLF endings; blank lines, such as those from a doubled newline, are
        // skipped below.
        String[] lines = result.split("\\r?\\n");
        for (String s : lines) {
            if (s.equals("")) {
                continue;
            }
            // A line must split into exactly two parts: 'AP Name: x' gives two. 'AP Name:' gives
            // one because split drops trailing empty strings, and a value holding another colon
            // gives more than two; both cases are logged and skipped.
            String[] nameValuePair = s.split(":");
            if (nameValuePair.length != 2) {
                if( MSTCentralManager.ERROR )
                {
                    MistLog.e(TAG, "ERROR:Unexpected AP response name/value pair for line '" + s + "'");
                }
                continue;
            }
            // Trimming drops the space after the colon, so 'Client MAC: ab' yields name 'Client
            // MAC' and value 'ab'.
            String name = nameValuePair[0].trim(); String value = nameValuePair[1].trim();

            if (name.equals(AP_RESPONSE_AP_NAME_KEY)) {
            }
            else if (name.equals(AP_RESPONSE_AP_MAC_KEY)) {
            }
            else if (name.equals(AP_RESPONSE_AP_MODEL_KEY)) {
            }
            else if (name.equals(AP_RESPONSE_AP_FIRMWARE_KEY)) {
            }
            else if (name.equals(AP_RESPONSE_CLIENT_IP_KEY)) {
            }
            else if (name.equals(AP_RESPONSE_CLIENT_MAC_KEY)) {
                value = value.toLowerCase(); // consistently store as lower-case
                if( MSTCentralManager.INFO )
                {
                    MistLog.i(TAG, "Locally storing client MAC address '" + value + "' fetched from AP");
                }
                // Writes shared preferences and updates the cache that getClientMAC returns.
                MistDeviceInfoManager.saveClientMAC(ctx, value);
            }
            else if (name.equals(AP_RESPONSE_CLIENT_USER_AGENT_KEY)) {
            }
        }
    }
}
