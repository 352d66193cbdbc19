/*
 * Performs an A lookup and a TXT lookup off the main thread and reports both to Unity in one
 * message. The two-argument queryDns reads host names and an echo value from a JSON parameter; the
 * four-argument form starts an AsyncTask whose doInBackground runs the two static lookups in
 * sequence and whose onPostExecute sends one JSON of type "DNSUtilAsync" through
 * activity.android2unity. The static helpers produce the same code/result shape as DNSUtil but
 * return JSONObject so they can be nested in that message.
 */
package com.special.riseofempires.strategygames.components;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.special.riseofempires.strategygames.UnityPlayerNativeActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.minidns.hla.ResolverApi;
import org.minidns.hla.ResolverResult;
import org.minidns.record.A;
import org.minidns.record.TXT;

public class DNSUtilAsync {
    private static final String TAG = DNSUtilAsync.class.getName() + "_log";

    public static JSONObject queryDNS_A(String url) {
        boolean success = true;
        String result = "";
        try {
            ResolverResult<A> aResults = ResolverApi.INSTANCE.resolve(url, A.class);
            result = aResults.getRawAnswer().toString();
        } catch (Exception e) {
            result = e.toString();
            success = false;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("code", success ? 0 : 1);
            json.put("result", result);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return json;
    }
    public static JSONObject queryDNS_TXT(String url) {
        boolean success = true;
        String result = "";
        try {
            ResolverResult<TXT> txtResults = ResolverApi.INSTANCE.resolve(url, TXT.class);
            result = txtResults.getRawAnswer().toString();
        } catch (Exception e) {
            result = e.toString();
            success = false;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("code", success ? 0 : 1);
            json.put("result", result);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return json;
    }

    /**
     * Carries the two host names into doInBackground; only params[0] is read.
     */
    private class AsyncParam {
        public String aUrl ;
        public String txtUrl;
        public AsyncParam(String aUrl, String txtUrl) {
            this.aUrl = aUrl;
            this.txtUrl = txtUrl;
        }
    }
    /**
     * Holds both lookup results between the background step and onPostExecute.
     */
    private class AsyncResult {
        public JSONObject aResult;
        public JSONObject txtResult;
    }

    public void queryDns(final UnityPlayerNativeActivity activity, final String param) {
        String aUrl = "www.akamai.com";
        String txtUrl = "whoami.ds.akahelp.net";
        String userData = "queryDns";
        try{
            // Keys are read in order userData, aUrl, txtUrl, and the first missing one stops
            // parsing: {"userData":"x"} keeps the default hosts with userData "x", and invalid
            // JSON keeps all three defaults.
            JSONObject json = new JSONObject(param);
            userData = json.getString("userData");
            aUrl = json.getString("aUrl");
            txtUrl = json.getString("txtUrl");
        }catch (Exception e) {
            String strError = e.toString();
            Log.e(TAG, strError);
        }
        queryDns(activity, aUrl, txtUrl, userData);
    }
    /**
     * The anonymous task captures activity, which the StaticFieldLeak lint check flags; the
     * annotation suppresses that warning.
     */
    @SuppressLint("StaticFieldLeak")
    public void queryDns(final UnityPlayerNativeActivity activity, final String finalAUrl, final String finalTxtUrl, final String userData) {
        AsyncTask<AsyncParam, Float, AsyncResult> asyncTask = new AsyncTask<AsyncParam, Float, AsyncResult>() {
            @Override
            protected AsyncResult doInBackground(AsyncParam... params) {
                AsyncResult asyncResult= new AsyncResult();
                // The lookups run one after the other, so the total wait is the sum of both, and a
                // failing A lookup does not stop the TXT lookup.
                asyncResult.aResult = queryDNS_A(params[0].aUrl);
                asyncResult.txtResult = queryDNS_TXT(params[0].txtUrl);
                return asyncResult;
            }

            @Override
            protected void onPostExecute(AsyncResult asyncResult) {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", "DNSUtilAsync");
                    json.put("aUrl", finalAUrl);
                    // Results are nested as JSON objects, not strings, so Unity reads aResult.code
                    // directly.
                    json.put("aResult", asyncResult.aResult);
                    json.put("txtUrl", finalTxtUrl);
                    json.put("txtResult", asyncResult.txtResult);
                    json.put("userData", userData);
                } catch (JSONException e) {
                    Log.e(TAG, "finish: wrap json failure!" + e.getMessage());
                }
                // onPostExecute runs on the UI thread, so the message is sent only after both
                // lookups have finished.
                activity.android2unity(json.toString());
            }
        };

        // Under AsyncTask's default serial executor, overlapping queryDns calls queue and run one
        // at a time.
        asyncTask.execute(new AsyncParam(finalAUrl, finalTxtUrl));
    }
}
