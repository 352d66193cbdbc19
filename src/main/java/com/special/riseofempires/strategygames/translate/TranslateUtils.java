/*
 * Translates text through a web translation service. translate runs the request on a new thread
 * and posts the result to the callback on the activity's UI thread, handing on an empty string
 * when anything fails. request builds the query from the encoded language codes and text, reads
 * the whole body, and joins the first element of each sentence entry.
 */
package com.special.riseofempires.strategygames.translate;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * Asks a web translation service off the main thread and hands the translated text to the
 * callback on the UI thread. The service is the system property "translate.endpoint", by default
 * Google's public one. A failed request hands on "".
 */
public class TranslateUtils {
    private static final String TAG = TranslateUtils.class.getName() + "_log";
    private static final String DEFAULT_ENDPOINT = "https://translate.googleapis.com/translate_a/single";

    public void translate(final Activity activity, final String sourceLangCode, final String targetLangCode,
                          final String content, final TranslateCallback callback) {
        // Each call gets its own thread, and calls are neither queued nor limited. The callback
        // runs even after a failure.
        new Thread(() -> {
            String result = "";
            try {
                result = request(sourceLangCode, targetLangCode, content);
            } catch (Exception e) {
                Log.e(TAG, "translate failure: " + e);
            }
            // Copied to a final local because the lambda cannot capture the reassigned result.
            final String translated = result;
            activity.runOnUiThread(() -> callback.onTranslateDone(translated));
        }).start();
    }

    private static String request(String sourceLangCode, String targetLangCode, String content) throws Exception {
        // The system property, if set, replaces only the base address. The query string is always
        // appended, so the endpoint has to accept these parameters.
        String url = System.getProperty("translate.endpoint", DEFAULT_ENDPOINT)
                + "?client=gtx&dt=t&sl=" + URLEncoder.encode(sourceLangCode, "UTF-8")
                + "&tl=" + URLEncoder.encode(targetLangCode, "UTF-8")
                + "&q=" + URLEncoder.encode(content, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getInputStream throws on an error status, which translate turns into the empty result;
        // the connection is closed in every case.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        // [[["translated sentence","source sentence",...],...],...]
        JSONArray sentences = new JSONArray(body.toString("UTF-8")).getJSONArray(0);
        StringBuilder translated = new StringBuilder();
        // Long text comes back split into sentence entries: [[["Hola. ","Hello.
        // "],["Adiós","Bye"]]] gives "Hola. Adiós".
        for (int i = 0; i < sentences.length(); i++) {
            translated.append(sentences.getJSONArray(i).getString(0));
        }
        return translated.toString();
    }
}
