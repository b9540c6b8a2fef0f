// Stands in for the studio server: the /api/1.0 calls of the app, on 127.0.0.1 at a free port.
package com.zalritra.play.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the studio server: a small working replacement on 127.0.0.1 at a free port, serving
 * the /api/1.0 calls that the app makes. Users, sessions and avatars live in memory. start() points
 * the app at it through the system property server_url, which Global.server_url reads.
 */
public class StudioServer {

    private static StudioServer instance;

    private final HttpServer server;
    public final String url;
    /** Session token to the signed-in user's email. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** While true, json() answers without the code field. */
    public static volatile boolean withoutCode;

    private StudioServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.start();
    }

    /** Starts the server once for this run and points the app at it. */
    public static synchronized StudioServer start() {
        if (instance == null) {
            try {
                instance = new StudioServer();
                Pushes.register(instance);
                Accounts.register(instance);
                Projects.register(instance);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("server_url", instance.url);
        return instance;
    }

    /** Answers one request. */
    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Serves a path (and the paths below it) with the handler. */
    public void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** The email of the user whose session the request carries, or null. */
    public String user(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("X-LC-Session");
        return token == null ? null : sessions.get(token);
    }

    /** The form fields of a request: the query string, and the url-encoded body of a POST. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), fields);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body(exchange), StandardCharsets.UTF_8), fields);
        }
        return fields;
    }

    private static void parse(String query, Map<String, String> fields) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Answers {"code": code} merged with the given fields; without the code while withoutCode is set. */
    public static void json(HttpExchange exchange, int code, JSONObject fields) throws IOException {
        try {
            JSONObject answer = fields == null ? new JSONObject() : fields;
            if (!withoutCode) {
                answer.put("code", code);
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
