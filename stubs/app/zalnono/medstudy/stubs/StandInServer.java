// STAND-IN (tests and the start only): the MedStudy account server behind Api.BASE.
package app.zalnono.medstudy.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the MedStudy account server behind Api.BASE, which can't be had here. A small
 * working server on 127.0.0.1 (JDK HttpServer, org.json) that keeps users, sessions, workspaces
 * with revisions, backups and uploaded files in memory for as long as it runs. Google is not
 * involved: the browser flow signs in the stand-in account of StandInCredentialProvider, and
 * native sign-in accepts that provider's id tokens for nonces this server issued.
 */
public final class StandInServer {
    public static final String CLIENT_ID = "stand-in-client.medstudy.example";
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JSONObject> workspaces = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> backups = new HashMap<>();
    private final Map<String, Object[]> files = new HashMap<>();
    private final Set<String> nonces = new HashSet<>(), drive = new HashSet<>();
    /** Browser sign-ins by PKCE challenge: the user id once signed in. */
    private final Map<String, String> challenges = new HashMap<>();
    /** The latest Android release offered to AppUpdates; none until set. */
    private volatile JSONObject release;

    public StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, error(String.valueOf(e.getMessage())));
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    /** Base URL for Api.BASE (system property medstudy.base). */
    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Offers a release; its download address is on the app's base host and port, as AppUpdateInfo requires. */
    public void release(long versionCode, String versionName) throws Exception {
        release = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("apkUrl", base().replace("http:", "https:") + "/downloads/medstudy-android-" + versionName + ".apk")
                .put("releaseNotes", "Release " + versionName);
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        if (path.equals("/api/google/start") && method.equals("GET")) { browserSignIn(exchange); return; }
        if (!"1".equals(exchange.getRequestHeaders().getFirst("X-MedStudy-Request"))) {
            send(exchange, 403, error("Missing request header."));
            return;
        }
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if (path.equals("/api/google/native/challenge") && method.equals("POST")) {
            String nonce = hex(16);
            nonces.add(nonce);
            send(exchange, 200, new JSONObject().put("nonce", nonce).put("clientId", CLIENT_ID));
            return;
        }
        if (path.equals("/api/google/native/signin") && method.equals("POST")) { nativeSignIn(exchange, json(raw)); return; }
        if (path.equals("/api/google/mobile/resume") && method.equals("POST")) {
            String verifier = json(raw).optString("verifier");
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)));
            String userId = challenges.get(challenge);
            if (userId == null) { send(exchange, 200, new JSONObject()); return; }
            challenges.remove(challenge);
            send(exchange, 200, new JSONObject().put("session", session(userId)));
            return;
        }
        if (path.equals("/api/mobile/android-release") && method.equals("GET")) {
            if (release == null) send(exchange, 404, error("No Android release yet."));
            else send(exchange, 200, release);
            return;
        }
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        String userId = cookie.startsWith("medstudy_session=") ? sessions.get(cookie.substring(17)) : null;
        if (userId == null) { send(exchange, 401, error("Sign in again.")); return; }
        JSONObject workspace = workspaces.get(userId);
        if (workspace == null) {
            workspace = new JSONObject().put("state", JSONObject.NULL).put("revision", JSONObject.NULL);
            workspaces.put(userId, workspace);
        }
        Map<String, JSONObject> copies = backups.computeIfAbsent(userId, id -> new LinkedHashMap<>());
        if (path.equals("/api/me") && method.equals("GET")) {
            send(exchange, 200, new JSONObject().put("user", users.get(userId)));
        } else if (path.equals("/api/logout") && method.equals("POST")) {
            sessions.remove(cookie.substring(17));
            send(exchange, 200, new JSONObject().put("ok", true));
        } else if (path.equals("/api/workspace") && method.equals("GET")) {
            send(exchange, 200, workspace);
        } else if (path.equals("/api/workspace") && method.equals("PUT")) {
            JSONObject body = json(raw), state = body.optJSONObject("state");
            if (state == null || state.optJSONArray("topics") == null || state.optJSONArray("books") == null
                    || state.optJSONArray("notes") == null || state.optJSONArray("exams") == null) {
                send(exchange, 400, error("Invalid workspace."));
            } else if (!String.valueOf(body.opt("revision")).equals(String.valueOf(workspace.opt("revision")))) {
                send(exchange, 409, error("Another device saved newer progress."));
            } else {
                workspace.put("state", state).put("revision", UUID.randomUUID().toString());
                send(exchange, 200, new JSONObject().put("revision", workspace.get("revision")));
            }
        } else if (path.equals("/api/mobile/template") && method.equals("GET")) {
            send(exchange, 200, new JSONObject().put("state", new JSONObject().put("topics", new JSONArray())
                    .put("books", new JSONArray()).put("notes", new JSONArray()).put("exams", new JSONArray())));
        } else if ((path.equals("/api/backup") || path.equals("/api/drive-backup")) && method.equals("POST")) {
            boolean toDrive = path.equals("/api/drive-backup");
            if (toDrive && !drive.contains(userId)) send(exchange, 403, error("Connect Google Drive first."));
            else if (workspace.isNull("state")) send(exchange, 400, error("Nothing to back up yet."));
            else {
                copies.put((toDrive ? "Drive " : "Account ") + Instant.now() + " #" + (copies.size() + 1),
                        new JSONObject(workspace.getJSONObject("state").toString()));
                send(exchange, 200, new JSONObject().put("ok", true));
            }
        } else if (path.equals("/api/backups") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (String name : copies.keySet()) list.put(new JSONObject().put("name", name));
            send(exchange, 200, new JSONObject().put("backups", list));
        } else if (path.startsWith("/api/backups/") && method.equals("GET")) {
            JSONObject copy = copies.get(path.substring(13));
            send(exchange, copy == null ? 404 : 200, copy == null ? error("No such backup.") : copy);
        } else if (path.equals("/api/files") && method.equals("POST")) {
            String id = UUID.randomUUID().toString(), type = exchange.getRequestHeaders().getFirst("Content-Type");
            String name = URLDecoder.decode(String.valueOf(exchange.getRequestHeaders().getFirst("X-File-Name")), "UTF-8");
            files.put(id, new Object[]{userId, raw});
            send(exchange, 200, new JSONObject().put("id", id).put("name", name).put("type", type).put("size", raw.length));
        } else if (path.startsWith("/api/files/") && method.equals("GET")) {
            Object[] file = files.get(path.substring(11));
            if (file == null || !file[0].equals(userId)) { send(exchange, 404, error("No such file.")); return; }
            byte[] bytes = (byte[]) file[1];
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
        } else {
            send(exchange, 404, error("Not found."));
        }
    }

    /** The browser's part of "Connect Google Drive": signs in the stand-in account and connects Drive. */
    private void browserSignIn(HttpExchange exchange) throws Exception {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String challenge = query.startsWith("mobile_challenge=") ? query.substring(17) : "";
        if (!challenge.matches("[A-Za-z0-9_-]{43}")) { send(exchange, 400, error("Invalid sign-in request.")); return; }
        String userId = user(StandInCredentialProvider.account());
        challenges.put(challenge, userId);
        drive.add(userId);
        exchange.getResponseHeaders().set("Location", "app.zalnono.medstudy://oauth?ticket=" + hex(32));
        exchange.sendResponseHeaders(302, -1);
    }

    private void nativeSignIn(HttpExchange exchange, JSONObject body) throws Exception {
        String[] parts = body.optString("idToken").split("\\.");
        JSONObject claims = parts.length < 2 ? new JSONObject()
                : new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        String nonce = body.optString("nonce");
        if (!nonces.remove(nonce) || !nonce.equals(claims.optString("nonce")) || !CLIENT_ID.equals(claims.optString("aud"))
                || claims.optString("sub").isEmpty()) {
            send(exchange, 401, error("Google sign-in could not be verified."));
            return;
        }
        send(exchange, 200, new JSONObject().put("session", session(user(claims))));
    }

    /** Creates the user on the account's first sign-in; returns its id. */
    private String user(JSONObject account) throws Exception {
        String id = "u-" + account.getString("sub");
        if (!users.containsKey(id)) {
            users.put(id, new JSONObject().put("id", id).put("name", account.optString("name")).put("email", account.optString("email")));
        }
        return id;
    }

    private String session(String userId) {
        String token = hex(32);
        sessions.put(token, userId);
        return token;
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b & 255));
        return text.toString();
    }

    private static JSONObject json(byte[] raw) throws Exception {
        return raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
