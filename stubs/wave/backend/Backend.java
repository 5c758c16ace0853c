/*
 * Stand-in for the app's own servers, which can't be had here: the widget summary API, the
 * operator duty API, the fusion-auth token endpoint and the static hosts of the web bundle and the
 * update APK. One HTTP server on a loopback port, serving what the data folder holds:
 *   summary.json  the widget summary (GET /api/v1/app-widget/summary[?parts=a,b], Bearer token)
 *   events.json   the operator events, an array of {id, type, ...}, reread on every request
 *   anything else a static file (bundle-web.json, web/files/<sha256>, an .apk)
 * Start: Backend <port> <token> <data folder>.
 */
package wave.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    private final HttpServer server;
    private final Path data;
    /** The Bearer token the widget and operator APIs accept. */
    public volatile String token;
    private final Set<String> endedSessions = ConcurrentHashMap.newKeySet();
    private final AtomicLong fusionTokens = new AtomicLong();

    public Backend(int port, String token, Path data) throws IOException {
        this.token = token;
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("backend on " + backend.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Whether POST /duty {enabled:false} ended this session's duty. */
    public boolean dutyEnded(String sessionId) {
        return endedSessions.contains(sessionId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            if (path.equals("/api/v1/auth/fusion/token")) {
                ok(exchange, new JSONObject().put("token", "ft-" + fusionTokens.incrementAndGet() + "-" + UUID.randomUUID()));
            } else if (path.equals("/api/v1/app-widget/summary")) {
                if (authorized(exchange)) ok(exchange, summary(uri.getQuery()));
            } else if (path.startsWith("/admin/api/operator/")) {
                if (authorized(exchange)) operator(exchange, path.substring("/admin/api/operator".length()), uri.getQuery());
            } else {
                file(exchange, path);
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
        send(exchange, 401, "{\"code\":401}".getBytes(StandardCharsets.UTF_8), "application/json");
        return false;
    }

    private JSONObject summary(String query) throws Exception {
        JSONObject summary = new JSONObject(Files.readString(data.resolve("summary.json")));
        String parts = param(query, "parts");
        if (parts == null) return summary;
        List<String> wanted = Arrays.asList(parts.split(","));
        // Only the requested parts of the object parts; plain values (the school name) stay.
        for (Iterator<String> keys = summary.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (summary.opt(key) instanceof JSONObject && !wanted.contains(key)) keys.remove();
        }
        return summary;
    }

    private void operator(HttpExchange exchange, String path, String query) throws Exception {
        if (path.equals("/heartbeat") && "POST".equals(exchange.getRequestMethod())) {
            String session = body(exchange).optString("sessionId");
            ok(exchange, new JSONObject().put("enabled", !endedSessions.contains(session)));
        } else if (path.equals("/events")) {
            long after = Long.parseLong(param(query, "after"));
            JSONArray events = new JSONArray();
            long cursor = after;
            Path file = data.resolve("events.json");
            JSONArray all = Files.exists(file) ? new JSONArray(Files.readString(file)) : new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject event = all.getJSONObject(i);
                if (event.getLong("id") <= after) continue;
                events.put(event);
                cursor = Math.max(cursor, event.getLong("id"));
            }
            ok(exchange, new JSONObject().put("events", events).put("cursor", cursor));
        } else if (path.equals("/duty") && "POST".equals(exchange.getRequestMethod())) {
            JSONObject request = body(exchange);
            if (!request.optBoolean("enabled", true)) endedSessions.add(request.optString("sessionId"));
            ok(exchange, new JSONObject().put("enabled", request.optBoolean("enabled", true)));
        } else {
            send(exchange, 404, new byte[0], "text/plain");
        }
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        Path file = data.resolve(path.substring(1)).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(data.normalize()) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        send(exchange, 200, Files.readAllBytes(file), "application/octet-stream");
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void ok(HttpExchange exchange, JSONObject data) throws Exception {
        byte[] body = new JSONObject().put("code", 200).put("data", data).toString().getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, body, "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
