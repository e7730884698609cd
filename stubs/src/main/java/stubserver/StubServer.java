// Stand-in for the app's backend and Google web services: an in-process HTTP server on 127.0.0.1.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's backend server and for the Google web services it calls (directions,
 * place details, nearby search, time zone, static map), run in the same JVM on a free port of
 * 127.0.0.1 with the JDK's HTTP server. State lives in memory (see Backend); answers are computed
 * from it and from the request. start() sets the system property badgermap.server, which makes the
 * app's network layer send every request here.
 */
public class StubServer {

    public static final String SERVER_PROPERTY = "badgermap.server";
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static HttpServer server;
    private static String baseUrl;

    /**
     * Starts the server once per JVM (later calls return the running one), sets badgermap.server
     * to its base URL and returns that URL.
     */
    public static synchronized String start() {
        if (server == null) {
            try {
                HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                String base = "http://127.0.0.1:" + httpServer.getAddress().getPort();
                Backend backend = new Backend(base);
                Google google = new Google(backend);
                httpServer.createContext("/", exchange -> handle(exchange, backend, google));
                ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
                    Thread thread = new Thread(runnable, "stub-server");
                    thread.setDaemon(true);
                    return thread;
                });
                httpServer.setExecutor(executor);
                // The dispatcher thread inherits daemon status from the thread that starts it, so
                // the server never keeps the JVM alive.
                Thread starter = new Thread(httpServer::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                server = httpServer;
                baseUrl = base;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        System.setProperty(SERVER_PROPERTY, baseUrl);
        return baseUrl;
    }

    private static void handle(HttpExchange exchange, Backend backend, Google google) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            reply = call.path.startsWith("/maps/api/") ? google.handle(call) : backend.handle(call);
            if (reply == null) {
                System.out.println("stub server: no route for " + call.method + " " + exchange.getRequestURI());
                reply = Reply.json(404, Backend.detail("Not found."));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Backend.detail("Server error: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /**
     * One request: method (X-HTTP-Method-Override honoured), path without its trailing slash,
     * query parameters, and body parameters from a form or multipart body.
     */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form = new LinkedHashMap<>();
        final String authorization;

        Call(HttpExchange exchange) throws IOException {
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = (override != null ? override : exchange.getRequestMethod()).toUpperCase();
            String rawPath = exchange.getRequestURI().getPath();
            path = rawPath.length() > 1 && rawPath.endsWith("/") ? rawPath.substring(0, rawPath.length() - 1) : rawPath;
            query = parseForm(exchange.getRequestURI().getRawQuery());
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String body = read(exchange.getRequestBody());
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
            } else {
                form.putAll(parseForm(body));
            }
        }

        /** A body parameter, else a query parameter, else null. */
        String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        String param(String name, String fallback) {
            String value = param(name);
            return value != null ? value : fallback;
        }

        private void parseMultipart(String body, String boundary) {
            for (String part : body.split("--" + boundary)) {
                int nameStart = part.indexOf("name=\"");
                int split = part.indexOf("\r\n\r\n");
                if (nameStart < 0 || split < 0) continue;
                String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
                String value = part.substring(split + 4);
                form.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }

        private static Map<String, String> parseForm(String text) {
            Map<String, String> values = new LinkedHashMap<>();
            if (text == null || text.isEmpty()) return values;
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            return values;
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (Exception e) {
                // A raw "%" that starts no escape: the text is taken as it came.
                return text;
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** One answer: status, content type and body bytes. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply png(byte[] png) {
            return new Reply(200, "image/png", png);
        }
    }
}
