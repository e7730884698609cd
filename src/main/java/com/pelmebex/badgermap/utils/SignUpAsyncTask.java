/*
 * Runs one form POST off the UI thread. doInBackground opens the connection, sends the body and
 * turns the status into a result string. For an error reply it leaves the server's message in
 * errorMessage, and onPostExecute, which runs afterwards on the UI thread, shows that message in a
 * Toast before calling the delegate. read drains either the success stream or the error stream.
 */
package com.pelmebex.badgermap.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pelmebex.badgermap.volley.VolleyUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs an already URL-encoded form body (params[0]) to a URL (params[1]) and hands the reply to
 * the delegate on the UI thread: the body on success, "Error_Received" when the server answers
 * with an error status (its message is shown in a Toast here), and "" when nothing could be sent
 * or read. The token stored at login goes with the request when there is one.
 */
public class SignUpAsyncTask extends AsyncTask<String, Void, String> {

    public interface AsyncResponse {
        void processFinish(String output);
    }

    private static final String ERROR_RECEIVED = "Error_Received";
    private final AsyncResponse delegate;
    private final Context context;
    private String errorMessage;

    public SignUpAsyncTask(AsyncResponse delegate, Context context) {
        this.delegate = delegate;
        // Only the application context is kept, so the task holds no Activity; with a null context
        // no token is sent and no Toast is shown.
        this.context = context != null ? context.getApplicationContext() : null;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // VolleyUtils.url swaps in the badgermap.server base when that property is set,
            // keeping the path and query.
            connection = (HttpURLConnection) new URL(VolleyUtils.url(params[1])).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String token = context != null ? BadgerPreferences.getToken(context) : null;
            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Token " + token);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params[0].getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // Any status outside 2xx reads the error stream, which can be null; read then yields
            // an empty body.
            String body = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (ok) {
                return body;
            }
            errorMessage = body;
            try {
                JsonElement element = JsonParser.parseString(body);
                // Walks down to the first primitive: {"email":["taken"]} goes from object to array
                // to "taken". An empty array, an empty object or a JSON null throws here and
                // leaves the raw body as the message.
                while (!element.isJsonPrimitive()) {
                    element = element.isJsonArray() ? element.getAsJsonArray().get(0)
                            : element.getAsJsonObject().entrySet().iterator().next().getValue();
                }
                errorMessage = element.getAsString();
            } catch (Exception e) {
                // Not JSON: the body itself is the message.
            }
            return ERROR_RECEIVED;
        } catch (Exception e) {
            Log.i("@SignUpAsyncTask", "Exception: " + e);
            // Covers a failed connection or read and a missing params entry alike.
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // errorMessage was set in doInBackground, and AsyncTask runs onPostExecute after it, so
        // the field is seen here. An empty error body shows no Toast.
        if (ERROR_RECEIVED.equals(result) && context != null && errorMessage != null && !errorMessage.isEmpty()) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
        if (delegate != null) {
            delegate.processFinish(result);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Bytes are gathered first and decoded once, so a UTF-8 character split across two
            // buffers still decodes intact.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
