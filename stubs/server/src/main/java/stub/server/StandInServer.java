/*
 * Stands in for the app's REST backend (stand-in server for local runs and tests, not the real
 * service). JDK HttpServer on the loopback interface; all state lives in BackendState.
 *
 *   new StandInServer(8089).start();  ...  server.stop();
 *   java -cp gson.jar:classes stub.server.StandInServer [port] [data.json]
 *
 * Port: constructor argument, else system property stub.port, else 8089 (0 picks a free port).
 * Data: constructor argument, else system property stub.data, else stubs/server/data.json or
 * ./data.json, else the classpath resource /stub/server/data.json.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    public static final int DEFAULT_PORT = 8089;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final int requestedPort;
    private final BackendState state;
    private HttpServer http;
    private ExecutorService executor;

    public StandInServer() throws IOException { this(Integer.getInteger("stub.port", DEFAULT_PORT)); }

    public StandInServer(int port) throws IOException { this(port, null); }

    public StandInServer(int port, Path dataFile) throws IOException {
        this.requestedPort = port;
        try (InputStream in = openData(dataFile)) {
            this.state = BackendState.load(in);
        }
    }

    static InputStream openData(Path dataFile) throws IOException {
        if (dataFile == null && System.getProperty("stub.data") != null) dataFile = Path.of(System.getProperty("stub.data"));
        if (dataFile == null)
            for (String p : List.of("stubs/server/data.json", "data.json"))
                if (Files.isRegularFile(Path.of(p))) { dataFile = Path.of(p); break; }
        if (dataFile != null) return Files.newInputStream(dataFile);
        InputStream in = StandInServer.class.getResourceAsStream("/stub/server/data.json");
        if (in == null) throw new IOException("data.json not found (set -Dstub.data=<path>)");
        return in;
    }

    public synchronized StandInServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        http.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
    }

    public int getPort() { return http != null ? http.getAddress().getPort() : requestedPort; }

    /** "http://127.0.0.1:<port>/", the value R.string.server_url needs. */
    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    /** The in-memory state (tests may inspect it or call dispatchMessage / dispatchChanges / expireAccessTokens directly). */
    public BackendState getState() { return state; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", DEFAULT_PORT);
        StandInServer s = new StandInServer(port, args.length > 1 ? Path.of(args[1]) : null).start();
        System.out.println("Stand-in backend listening on " + s.getBaseUrl());
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        int code;
        JsonElement body;
        try {
            String method = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawPath();
            String path = raw.replaceAll("^/+|/+$", "");
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
            byte[] in = ex.getRequestBody().readAllBytes();
            Object[] result;
            synchronized (state) {
                result = route(method, path, ex, new String(in, StandardCharsets.UTF_8), base);
            }
            code = (Integer) result[0];
            body = (JsonElement) result[1];
            if (code == 201) ex.getResponseHeaders().set("Location", base + path);
        } catch (BackendState.ApiError e) {
            code = e.code;
            body = e.body();
            if (code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        } catch (RuntimeException e) {
            code = 500;
            JsonObject o = new JsonObject();
            o.addProperty("error", "server_error");
            o.addProperty("error_description", String.valueOf(e));
            body = o;
        }
        String requestId = ex.getRequestHeaders().getFirst("Request-Id");
        ex.getResponseHeaders().set("Request-Id", requestId != null ? requestId : java.util.UUID.randomUUID().toString());
        byte[] out = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object[] route(String method, String path, HttpExchange ex, String text, String base) {
        String[] seg = path.isEmpty() ? new String[0] : path.split("/");
        String auth = ex.getRequestHeaders().getFirst("Authorization");

        // OAuth endpoints (no Bearer access token)
        if (path.equals("oauth/token")) {
            need(method, "POST");
            Map<String, String> form = form(ex.getRequestURI().getRawQuery());
            form.putAll(form(text));
            return ok(200, token(auth, form));
        }
        if (path.equals("oauth/pin")) {
            need(method, "POST");
            Map<String, String> form = form(text);
            try {
                return ok(200, state.changePin(auth, form.get("oldPin"), form.get("newPin")));
            } catch (BackendState.ApiError e) {
                // With a refresh token (ChangePinJob) the app reads the error from a 200 body.
                if (auth != null && auth.startsWith("Bearer ") && e.code == 400) return ok(200, e.body());
                throw e;
            }
        }
        JsonObject driver = state.driverForAccess(auth);
        if (seg.length == 0) throw new BackendState.ApiError(404, "not_found", "/");
        String col = seg[0];
        String id = seg.length > 1 ? URLDecoder.decode(seg[1], StandardCharsets.UTF_8) : null;
        if (seg.length > 2) throw new BackendState.ApiError(404, "not_found", path);

        if (col.equals("me") && id == null) {
            if (method.equals("GET")) return ok(200, state.profile(driver, base));
            need(method, "PATCH", "PUT");
            return ok(201, state.updateMe(driver, json(text), base));
        }
        if (BackendState.MASTER_LISTS.contains(col) || col.equals("orderReasonCodeMasterDataRecord")) {
            need(method, "GET");
            String key = col.equals("orderReasonCodeMasterDataRecord") ? "orderReasonCodeMasterDataRecords" : col;
            return ok(200, id == null ? state.masterList(key, base) : state.masterById(key, id, base));
        }
        switch (col) {
            case "shipments":
                need(method, "GET");
                return ok(200, id == null ? state.shipmentList(driver, base) : state.entity(driver, col, id, base));
            case "stops": case "orders":
                need(method, "GET");
                if (id == null) throw new BackendState.ApiError(404, "not_found", path);
                return ok(200, state.entity(driver, col, id, base));
            case "returnablePackages":
                need(method, "GET");
                if (id == null) throw new BackendState.ApiError(404, "not_found", path);
                return ok(200, state.returnablePackages(driver, id, base));
            case "messages":
                if (id == null) { need(method, "GET"); return ok(200, state.messageLog(driver, base)); }
                if (method.equals("GET")) {
                    JsonObject m = state.messages.get(id);
                    if (m == null || !BackendState.str(m, "driverId").equals(BackendState.str(driver, "id")))
                        throw new BackendState.ApiError(404, "not_found", path);
                    return ok(200, state.renderMessage(driver, m, base));
                }
                need(method, "PUT", "PATCH", "POST");
                return ok(201, state.putMessage(driver, id, json(text), method.equals("PATCH"), base));
            case "shipmentChangeSets":
                if (id == null) { need(method, "GET"); return ok(200, state.changeSetList(driver, base)); }
                need(method, "PATCH", "PUT");
                return ok(201, state.markChangeSet(driver, id, json(text), base));
            default:
        }
        if (BackendState.UPLOADS.contains(col)) {
            if (method.equals("GET"))
                return ok(200, id == null ? state.uploadList(driver, col, base) : state.uploadById(driver, col, id, base));
            need(method, "PUT", "POST");
            return ok(201, state.upload(driver, col, id, json(text), base));
        }
        throw new BackendState.ApiError(404, "not_found", path + " not found");
    }

    /** OAuth2 token endpoint: password grant with client Basic auth, refresh grant with the refresh token. */
    private JsonObject token(String auth, Map<String, String> form) {
        String grant = form.getOrDefault("grant_type", "");
        if (grant.equals("refresh_token")) {
            if (auth != null && auth.startsWith("Bearer "))
                return state.refreshGrant(auth.substring(7).trim(), form.get("username"));
            checkClient(auth);
            return state.refreshGrant(form.get("refresh_token"), form.get("username"));
        }
        checkClient(auth);
        if (!grant.equals("password"))
            throw new BackendState.ApiError(400, grant.isEmpty() ? "invalid_request" : "unsupported_grant_type", "grant_type must be password or refresh_token");
        return state.passwordGrant(form.get("username"), form.get("password"));
    }

    private void checkClient(String auth) {
        try {
            if (auth != null && auth.startsWith("Basic ")) {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int c = pair.indexOf(':');
                if (c > 0 && state.isClientValid(pair.substring(0, c), pair.substring(c + 1))) return;
            }
        } catch (IllegalArgumentException ignored) {
            // bad base64: fall through
        }
        throw new BackendState.ApiError(401, "invalid_client", "Client authentication failed");
    }

    private static void need(String method, String... allowed) {
        for (String a : allowed) if (a.equals(method)) return;
        throw new BackendState.ApiError(405, "method_not_allowed", method + " not allowed here");
    }

    private static Object[] ok(int code, JsonElement body) { return new Object[]{code, body}; }

    private static JsonObject json(String text) {
        try {
            JsonElement e = JsonParser.parseString(text.isBlank() ? "{}" : text);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new BackendState.ApiError(400, "invalid_request", "request body must be a JSON object");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        if (text == null || text.isBlank()) return m;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            m.put(k, v);
        }
        return m;
    }
}
