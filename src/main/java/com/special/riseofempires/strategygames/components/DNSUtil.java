/*
 * Runs synchronous DNS lookups through minidns's ResolverApi and returns the raw answers as text.
 * queryDNS_A and queryDNS_TXT wrap the outcome in JSON, with "code" 0 and the answer, or "code" 1
 * and the exception text as "result". queryDNS chains one TXT and one A lookup of fixed names into
 * one string. Each call blocks its thread until resolution finishes or fails.
 */
package com.special.riseofempires.strategygames.components;

import android.util.Log;

import org.json.JSONObject;
import org.minidns.hla.ResolverApi;
import org.minidns.hla.ResolverResult;
import org.minidns.record.A;
import org.minidns.record.TXT;

public class DNSUtil {
    private static final String TAG = DNSUtil.class.getName() + "_log";

    public static String queryDNS() {
        // On an exception the text gathered so far is returned: if the TXT lookup works but the A
        // lookup fails, the result is the TXT answer followed by a newline.
        StringBuffer buffer = new StringBuffer();
        try {
            String txtNameServer = "whoami.ds.akahelp.net";
            String aNameServer = "www.akamai.com";
            ResolverResult<TXT> txtResults = ResolverApi.INSTANCE.resolve(txtNameServer, TXT.class);
            String txtResult = txtResults.getRawAnswer().toString();
            Log.i("txt : ", txtResult);
            buffer.append(txtResult);
            buffer.append("\n");
            ResolverResult<A> aResults = ResolverApi.INSTANCE.resolve(aNameServer, A.class);
            String aResult = aResults.getRawAnswer().toString();
            Log.i("a : ", aResult);
            buffer.append(aResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("dns", buffer.toString());
        return buffer.toString();
    }

    public static String queryDNS_A(String url) {
        boolean success = true;
        String result = "";
        try {
            ResolverResult<A> aResults = ResolverApi.INSTANCE.resolve(url, A.class);
            // Any failure, whether in resolving or in turning the answer into text, is caught and
            // reported below as code 1.
            result = aResults.getRawAnswer().toString();
        } catch (Exception e) {
            result = e.toString();
            success = false;
        }

        JSONObject json = new JSONObject();
        try {
            // For a failed lookup the result is the exception's toString, its class name plus
            // message, e.g. {"code":1,"result":"java.io.IOException: ..."}.
            json.put("code", success ? 0 : 1);
            json.put("result", result);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return json.toString();
    }
    public static String queryDNS_TXT(String url) {
        boolean success = true;
        String result = "";
        try {
            ResolverResult<TXT> txtResults = ResolverApi.INSTANCE.resolve(url, TXT.class);
            result = txtResults.getRawAnswer().toString();
        } catch (Exception e) {
            result = e.toString();
            success = false;
        }

        // Same JSON shape as queryDNS_A, so the caller parses both results the same way.
        JSONObject json = new JSONObject();
        try {
            json.put("code", success ? 0 : 1);
            json.put("result", result);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return json.toString();
    }
}
