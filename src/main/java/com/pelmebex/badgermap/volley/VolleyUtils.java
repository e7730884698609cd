package com.pelmebex.badgermap.volley;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.NoCache;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pelmebex.badgermap.utils.BadgerPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static request methods over one Volley request queue. Every reply arrives on the main looper as
 * a JSONObject, a JSONArray or a String, whose toString() is the JSON text the callers parse with
 * Gson. The token stored at login goes with every request to the backend as
 * "Authorization: Token <token>", never to Google's hosts. Params maps are sent as form fields
 * (multipart for POST_METHOD_MULTIPART). The queue sends through its own HttpURLConnection
 * network: Volley's HurlStack and BasicNetwork load the Apache HTTP classes, which newer Android
 * platforms no longer carry.
 */
public class VolleyUtils {

    /**
     * JVM system property holding a base URL such as http://127.0.0.1:8000. When it is set, every
     * request keeps its path and query and goes to that base instead of the host the code names.
     */
    public static final String SERVER_PROPERTY = "badgermap.server";

    private static final int OBJECT = 0, ARRAY = 1, STRING = 2;
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};
    private static RequestQueue requestQueue;

    /**
     * The URL a request really goes to: unchanged when badgermap.server is unset, else that base
     * followed by the path and query of the given URL. Other code that opens URLs itself (places,
     * static maps, tiles) calls this too.
     */
    public static String url(String url) {
        String base = System.getProperty(SERVER_PROPERTY);
        if (url == null || base == null || base.isEmpty() || !url.contains("://")) {
            return url;
        }
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = url.indexOf(c, hostStart);
            if (i >= 0 && i < pathStart) pathStart = i;
        }
        String rest = url.substring(pathStart);
        if (!rest.startsWith("/")) rest = "/" + rest;
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + rest;
    }

    public static void GET_METHOD_JSON(Context context, String url, VolleyResponseListener listener) {
        send(context, Request.Method.GET, url, null, false, OBJECT, listener);
    }

    public static void GET_METHOD_JSON_ARRAY(Context context, String url, VolleyResponseListener listener) {
        send(context, Request.Method.GET, url, null, false, ARRAY, listener);
    }

    public static void GET_METHOD_STRING(Context context, String url, VolleyResponseListener listener) {
        send(context, Request.Method.GET, url, null, false, STRING, listener);
    }

    public static void POST_METHOD_JSON(Context context, String url, Map<String, String> params, VolleyResponseListener listener) {
        send(context, Request.Method.POST, url, params, false, OBJECT, listener);
    }

    public static void POST_METHOD_JSON_ARRAY(Context context, String url, Map<String, String> params, VolleyResponseListener listener) {
        send(context, Request.Method.POST, url, params, false, ARRAY, listener);
    }

    /**
     * Like POST_METHOD_JSON; the caller reads the server's error body from the VolleyError's
     * networkResponse.
     */
    public static void POST_METHOD_JSON_CREATE_ACCOUNT(Context context, String url, Map<String, String> params, VolleyResponseListener listener) {
        send(context, Request.Method.POST, url, params, false, OBJECT, listener);
    }

    /**
     * Sends params as multipart/form-data fields; files, when given, go as file parts named by
     * their keys.
     */
    public static void POST_METHOD_MULTIPART(Context context, String url, Map<String, String> params, Map<String, byte[]> files, VolleyResponseListener listener) {
        Map<String, Object> parts = new HashMap<>();
        if (params != null) parts.putAll(params);
        if (files != null) parts.putAll(files);
        send(context, Request.Method.POST, url, parts, true, OBJECT, listener);
    }

    public static void PATCH_METHOD(Context context, String url, Map<String, String> params, ResponseListner listener) {
        send(context, Request.Method.PATCH, url, params, false, OBJECT, listener);
    }

    public static void DELETE_METHOD_JSON(Context context, String url, VolleyResponseListener listener) {
        send(context, Request.Method.DELETE, url, null, false, OBJECT, listener);
    }

    /**
     * Tolerates an empty reply (such as a 204): the listener then gets "".
     */
    public static void DELETE_METHOD_STRING(Context context, String url, VolleyResponseListener listener) {
        send(context, Request.Method.DELETE, url, null, false, STRING, listener);
    }

    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new NoCache(), new BadgerNetwork());
            requestQueue.start();
        }
        return requestQueue;
    }

    private static void send(Context context, int method, String url, Map<String, ?> params, boolean multipart,
                             final int kind, final ResponseListner listener) {
        // A fragment may call with getContext() after it was detached: then nothing is sent.
        if (context == null || url == null) {
            return;
        }
        String token = BadgerPreferences.getToken(context);
        BadgerRequest request = new BadgerRequest(method, escape(url), params, multipart, kind, token, listener::onResponse, error -> {
            Log.i("@volley", "Error: " + error + " " + url);
            if (listener instanceof VolleyResponseListener) {
                ((VolleyResponseListener) listener).onError(getErrorMessage(error));
            }
            listener.onError(error);
        });
        getRequestQueue().add(request);
    }

    /**
     * Percent-encodes the characters that may not stand in a URL but that callers put in raw
     * (spaces in addresses, "|" between Directions waypoints).
     */
    private static String escape(String url) {
        StringBuilder escaped = new StringBuilder();
        for (char c : url.toCharArray()) {
            if (c <= ' ' || "|\"<>{}^`\\".indexOf(c) >= 0) {
                escaped.append(String.format("%%%02X", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * The first text in the server's error body (e.g. {"errors":[{"error":"..."}]},
     * {"detail":"..."} or {"non_field_errors":["..."]}), else Volley's own message.
     */
    private static String getErrorMessage(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null && response.data.length > 0) {
            String body = new String(response.data, StandardCharsets.UTF_8).trim();
            try {
                String text = firstText(JsonParser.parseString(body));
                if (text != null) return text;
            } catch (Exception e) {
                return body;
            }
        }
        if (error.getMessage() != null) return error.getMessage();
        return error instanceof NoConnectionError ? "No Internet Connection" : "Error Occurred, Please Try Again.";
    }

    private static String firstText(JsonElement element) {
        if (element.isJsonPrimitive()) return element.getAsString();
        List<JsonElement> children = new ArrayList<>();
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(children::add);
        } else if (element.isJsonObject()) {
            element.getAsJsonObject().entrySet().forEach(entry -> children.add(entry.getValue()));
        }
        for (JsonElement child : children) {
            String text = firstText(child);
            if (text != null) return text;
        }
        return null;
    }

    /**
     * One request of any method. The reply is read as UTF-8 unless the server names another
     * charset, and is never cached, so a list reads again what was just created or deleted.
     */
    private static class BadgerRequest extends Request<Object> {
        private final Map<String, ?> params;
        private final boolean multipart;
        private final int kind;
        private final String token;
        private final Response.Listener<Object> listener;
        private final String boundary = "----badger" + UUID.randomUUID();

        BadgerRequest(int method, String url, Map<String, ?> params, boolean multipart, int kind, String token, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.params = params;
            this.multipart = multipart;
            this.kind = kind;
            this.token = token;
            this.listener = listener;
            setShouldCache(false);
            // No retries: a timed-out POST may already have been stored by the server.
            setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            String host = getUrl().replaceFirst("^[a-zA-Z]+://", "").split("[/?:#]", 2)[0];
            if (token != null && !token.isEmpty() && !host.endsWith("googleapis.com") && !host.endsWith("google.com")) {
                headers.put("Authorization", "Token " + token);
            }
            return headers;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Map<String, String> getParams() {
            return multipart ? null : (Map<String, String>) params;
        }

        @Override
        public String getBodyContentType() {
            return multipart ? "multipart/form-data; boundary=" + boundary : super.getBodyContentType();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            if (!multipart) {
                return super.getBody();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                for (Map.Entry<String, ?> part : params.entrySet()) {
                    boolean file = part.getValue() instanceof byte[];
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey() + "\""
                            + (file ? "; filename=\"" + part.getKey() + "\"\r\nContent-Type: application/octet-stream" : "")
                            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    body.write(file ? (byte[]) part.getValue() : String.valueOf(part.getValue()).getBytes(StandardCharsets.UTF_8));
                    body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new AuthFailureError(e.getMessage());
            }
            return body.toByteArray();
        }

        @Override
        protected Response<Object> parseNetworkResponse(NetworkResponse response) {
            try {
                String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                Object result = kind == OBJECT ? new JSONObject(text) : kind == ARRAY ? new JSONArray(text) : text;
                return Response.success(result, null);
            } catch (JSONException | IOException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(Object response) {
            listener.onResponse(response);
        }
    }

    /**
     * Sends each request with HttpURLConnection to url(request URL) and maps the status the way
     * Volley's BasicNetwork does: 2xx is a response, 401/403 AuthFailureError, other 4xx
     * ClientError, 5xx ServerError, each carrying the NetworkResponse. The JVM's own
     * HttpURLConnection (used when the app runs off a device) refuses PATCH; there a PATCH goes out
     * as a POST with the header X-HTTP-Method-Override: PATCH.
     */
    private static class BadgerNetwork implements com.android.volley.Network {

        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            long start = SystemClock.elapsedRealtime();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url(request.getUrl())).openConnection();
                connection.setConnectTimeout(request.getTimeoutMs());
                connection.setReadTimeout(request.getTimeoutMs());
                connection.setUseCaches(false);
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                String method = METHODS[Math.max(0, request.getMethod())];
                try {
                    connection.setRequestMethod(method);
                } catch (ProtocolException e) {
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("X-HTTP-Method-Override", method);
                }
                byte[] body = request.getBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                int status = connection.getResponseCode();
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = stream.read(buffer)) > 0; ) {
                            data.write(buffer, 0, n);
                        }
                    }
                }
                List<Header> headers = new ArrayList<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        for (String value : header.getValue()) {
                            headers.add(new Header(header.getKey(), value));
                        }
                    }
                }
                NetworkResponse response = new NetworkResponse(status, data.toByteArray(), false,
                        SystemClock.elapsedRealtime() - start, headers);
                if (status >= 200 && status < 300) {
                    return response;
                } else if (status == 401 || status == 403) {
                    throw new AuthFailureError(response);
                } else if (status >= 400 && status < 500) {
                    throw new ClientError(response);
                }
                throw new ServerError(response);
            } catch (SocketTimeoutException e) {
                throw new TimeoutError();
            } catch (IOException e) {
                throw new NoConnectionError(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
