/*
 * Enrolls the device with a token. The token's first character picks a host, and an AsyncTask
 * POSTs the device ID to that host's verify endpoint off the main thread. The JSON reply then
 * becomes one onReceivedSecret call on the callback given at construction. Control runs from
 * enrollDeviceWithToken, through postMessage in doInBackground, to onPostExecute, and the cloud
 * key travels with the body in a two-element array at each stage.
 */
package com.dranotia.android;

import android.app.Application;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dranotia.android.http.Request;
import com.dranotia.android.http.Response;
import com.dranotia.android.http.UrlConnectionHttpHandler;
import com.dranotia.android.logging.MistLog;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MSTOrgCredentialsManager {
    private Application application;

    private String TAG = this.getClass().getName();

    private MSTOrgCredentialsCallback mstOrgCredentialsCallback;
    /**
     * Maps a cloud key to a host. "S" and "D" map to the same host, and any other first character
     * yields null from getCloudHost.
     */
    private static final Map<String, String> envHost = Collections.unmodifiableMap(
            new HashMap<String, String>() {
                {
                    put("P", "api.production.example");
                    put("S", "api.staging.example");
                    put("D", "api.staging.example");
                }
            });
    public MSTOrgCredentialsManager(Application application, MSTOrgCredentialsCallback mstOrgCredentialsCallback) {
        this.application = application;
        this.mstOrgCredentialsCallback = mstOrgCredentialsCallback;
    }

    public void enrollDeviceWithToken(String token)
    {
        // A null or empty token returns quietly, so no callback fires at all.
        if(TextUtils.isEmpty(token))
            return;

        // For example, a token starting with "P" gives cloudKey "P", and the URL embeds both the
        // mapped host and the whole token.
        String cloudKey = String.valueOf(token.charAt(0));
        String[] httpAsyncTaskParams = new String[]{String.format("https://%1s/api/v1/mobile/verify/%2s",getCloudHost(cloudKey),token),cloudKey};
        MistLog.v(TAG,String.format("Secret Token received for cloud: %s",cloudKey));
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask();
        httpAsyncTask.execute(httpAsyncTaskParams[0],httpAsyncTaskParams[1]);
    }
    private String[] postMessage(String[] params, MSTOrgCredentialsCallback mstOrgCredentialsCallback) {
        // Index 0 holds a JSON body and index 1 the cloud key; every path, including the exception
        // path, fills both so onPostExecute can parse and report the key.
        String[] result = new String[2];
        try {

            Map<String, String> requestBody = new HashMap<String, String>();
            requestBody.put("device_id", MistIDGenerator.getMistUUID(application.getApplicationContext()));
            JSONObject jsonObject = new JSONObject(requestBody);

            URL url = new URL(params[0]);
            Request request = new Request(url, "POST", jsonObject.toString().getBytes(), null);

            UrlConnectionHttpHandler urlConnectionHttpHandler = new UrlConnectionHttpHandler();
            Response resp = urlConnectionHttpHandler.execute(request);

            if (resp.isSuccess()) {
                result[0] = resp.body;
                result[1] = params[1];
            } else {
                // A response that is not a success is replaced by a built JSON with a "details"
                // field, so the callback receives that text instead of the server body.
                result[0] = "{\"details\" : \"Request failed\"}";
                result[1] = params[1];
            }

        } catch (Exception e) {
            result[0] = "{\"details\" : \"Exception while creating request,might be invalid token\"}";
            result[1] = params[1];
        }
        return result;
    }

    private static String getCloudHost(String cloudKey) {
        return envHost.get(cloudKey);
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... urls) {
            return postMessage(urls, mstOrgCredentialsCallback);
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                JSONObject responseJsonObject = new JSONObject(result[0]);
                // A full credential needs all three of secret, org_id and name; anything less
                // falls to the details or raw-body branches, with null credentials.
                if (responseJsonObject.has("secret") && responseJsonObject.has("org_id") && responseJsonObject.has("name")) {
                    mstOrgCredentialsCallback.onReceivedSecret(responseJsonObject.getString("name"), responseJsonObject.getString("org_id"), responseJsonObject.getString("secret"), null,result[1]);
                } else if (responseJsonObject.has("details")) {
                    mstOrgCredentialsCallback.onReceivedSecret(null, null, null, responseJsonObject.optString("details"),result[1]);
                } else {
                    mstOrgCredentialsCallback.onReceivedSecret(null, null, null, result[0],result[1]);
                }

            } catch (JSONException e) {
                mstOrgCredentialsCallback.onReceivedSecret(null, null, null, "JSONException while Parsing Response",result[1]);
            }
        }
    }
}
