/*
 * Answers every request through handle, which routes by the Host header to the platform API, the
 * MAİS API, signed storage PUTs or media GETs and returns 404 for anything else. All state is read
 * and changed under one lock on the server. A Failure becomes its status code with an error JSON,
 * and any other exception becomes 500. An upload passes through reserve, which returns a signed
 * URL and records a reservation. It then passes through store, which checks the signature and
 * keeps the bytes, and finally createSong, which needs both and spends one credit. The queue only
 * moves forward inside live, which the song, now-playing, charts and listening routes call on each
 * request.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app reaches at its fixed https origins, which can't be had here:
 * the platform API (platform.example) and its storage: signed uploads to
 * <bucket>.r2.cloudflarestorage.com and media reads from *.r2.dev; and the MAİS API
 * (updates.example): health, weekly submissions, the Android update catalog and APK. One HTTPS server on 127.0.0.1 answers for every name; the
 * app's JVM is pointed at it by a hosts file and a trust store (stubs/certs), not by app code.
 * State lives in memory, seeded from one data file, and every answer is computed from the
 * requests and that state.
 *
 * Settings (system properties): stub.port (443), stub.keystore, stub.data, stub.googleClientId,
 * stub.sessionSeconds (3600), stub.bucket (mais), stub.apk (the APK that the update catalog
 * offers; none: no update), stub.releaseNotes, stub.cloudProjectNumber.
 */
public final class StubServer {
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private final SecureRandom random = new SecureRandom();
    private final String googleClientId = System.getProperty("stub.googleClientId", "mais-stub.apps.googleusercontent.com");
    private final long sessionMillis = Long.getLong("stub.sessionSeconds", 3600) * 1000;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final List<JSONObject> songs = new ArrayList<>();
    private final List<JSONObject> chat = new ArrayList<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    private final List<JSONObject> history = new ArrayList<>();
    private final Map<String, JSONObject> receipts = new HashMap<>();
    private final Map<String, Long> seen = new HashMap<>();
    private final Map<String, JSONObject> reservations = new HashMap<>();
    private final Map<String, JSONObject> objects = new HashMap<>();
    private final String bucket = System.getProperty("stub.bucket", "mais");
    private final byte[] secret = new byte[32];
    private long lastEnd;

    StubServer(JSONObject seed) throws Exception {
        long now = System.currentTimeMillis(); random.nextBytes(secret);
        JSONArray seededAccounts = seed.getJSONArray("accounts");
        for (int i = 0; i < seededAccounts.length(); i++) { JSONObject account = seededAccounts.getJSONObject(i); accounts.put(account.getString("id"), account); }
        JSONArray seededSongs = seed.optJSONArray("songs");
        for (int i = 0; seededSongs != null && i < seededSongs.length(); i++) {
            JSONObject song = seededSongs.getJSONObject(i); JSONArray voters = song.optJSONArray("votes"); JSONObject votes = new JSONObject();
            for (int v = 0; voters != null && v < voters.length(); v++) votes.put(voters.getString(v), now);
            song.put("votes", votes).put("status", "QUEUED").put("createdAt", now);
            songs.add(song);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8)));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 443)), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub listening"); System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200; byte[] out; String type = "application/json; charset=utf-8";
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath(), query = exchange.getRequestURI().getRawQuery();
            byte[] body = read(exchange.getRequestBody(), 64L * 1024 * 1024);
            Object answer;
            Map<String, String> values = query == null ? Map.of() : params(query);
            synchronized (this) {
                if (host.equals("platform.example")) answer = platform(exchange.getRequestMethod(), path, values, body, exchange.getRequestHeaders().getFirst("Authorization"));
                else if (host.equals("updates.example")) answer = mais(exchange.getRequestMethod() + " " + path, exchange.getRequestHeaders().getFirst("Content-Type"), body);
                else if (host.equals(bucket + ".r2.cloudflarestorage.com") && exchange.getRequestMethod().equals("PUT")) answer = store(path.substring(1), values, exchange.getRequestHeaders().getFirst("Content-Type"), body);
                else if (host.endsWith(".r2.dev") && exchange.getRequestMethod().equals("GET") && objects.containsKey(path.substring(1))) answer = objects.get(path.substring(1));
                else throw new Failure(404, "Not found");
            }
            if (answer instanceof JSONObject && ((JSONObject) answer).has("bytes")) { type = ((JSONObject) answer).getString("type"); out = (byte[]) ((JSONObject) answer).get("bytes"); }
            else out = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Failure failure) {
            status = failure.status; out = ("{\"error\":" + JSONObject.quote(failure.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            status = 500; out = "{\"error\":\"Server error\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(out); }
    }

    static byte[] read(InputStream input, long limit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[65536]; int count;
        while ((count = input.read(buffer)) != -1) { if (out.size() + count > limit) throw new Failure(413, "Too large"); out.write(buffer, 0, count); }
        return out.toByteArray();
    }

    static Map<String, String> params(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query.split("&")) { int at = pair.indexOf('='); if (at > 0) values.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8)); }
        return values;
    }

    String token() { byte[] bytes = new byte[24]; random.nextBytes(bytes); return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
    static String iso(long millis) { return Instant.ofEpochMilli(millis).toString(); }

    // ---- platform.example ----

    private Object platform(String method, String path, Map<String, String> query, byte[] raw, String authorization) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        JSONObject user = user(authorization, now);
        String route = method + " " + path;
        switch (route) {
            case "GET /api/mobile/config": return new JSONObject().put("googleClientId", googleClientId);
            case "POST /api/mobile/session": return signIn(body, now);
            case "GET /api/now-playing": return nowPlaying(now);
            case "GET /api/songs": { JSONArray queue = new JSONArray(); live(now); for (JSONObject song : songs) if (!song.getString("status").equals("PLAYED")) queue.put(song(song)); return new JSONObject().put("queue", queue); }
            case "GET /api/mobile/charts": return charts(query.get("limit"), now);
            case "GET /api/mobile/community": return community();
            case "GET /api/mobile/profile": return profile(query.get("id"));
            case "GET /api/chat": return chat(now);
            default: break;
        }
        if (user == null) throw new Failure(401, "Unauthorized");
        String id = user.getString("id");
        switch (route) {
            case "GET /api/mobile/me": return new JSONObject().put("user", self(user)).put("songs", songsOf(id));
            case "POST /api/profile/update": return updateProfile(user, body);
            case "POST /api/profile/apply-artist": {
                for (String key : new String[] { "instagram", "spotify", "youtube" }) if (!body.optString(key).startsWith("https://")) throw new Failure(400, "Üç resmi hesabının https bağlantısını ekle.");
                user.put("artistApplication", true).put("instagramUrl", body.getString("instagram")).put("spotifyUrl", body.getString("spotify")).put("youtubeUrl", body.getString("youtube"));
                return new JSONObject().put("ok", true);
            }
            case "POST /api/upload-url": return reserve(user, body, now);
            case "POST /api/songs": return createSong(user, body, now);
            case "POST /api/songs/vote": return vote(user, body.optString("songId"), now);
            case "POST /api/songs/listening": return listening(user, body, now);
            case "POST /api/songs/finish": return finish(user, body.optString("receipt"), now);
            case "POST /api/chat": {
                String text = body.optString("text").trim();
                if (text.isEmpty() || text.length() > 200) throw new Failure(400, "Mesaj 1-200 karakter olmalı.");
                JSONObject message = new JSONObject().put("id", token()).put("text", text).put("createdAt", iso(now)).put("user", new JSONObject().put("id", id).put("name", user.optString("name")));
                chat.add(message); return new JSONObject().put("message", message);
            }
            case "GET /api/notifications": {
                JSONArray items = new JSONArray();
                for (int i = notifications.size() - 1; i >= 0; i--) if (notifications.get(i).getString("userId").equals(id)) items.put(notifications.get(i));
                return new JSONObject().put("notifications", items);
            }
            case "PATCH /api/notifications": { for (JSONObject item : notifications) if (item.getString("userId").equals(id)) item.put("isRead", true); return new JSONObject().put("ok", true); }
            case "GET /api/mobile/history": {
                JSONArray items = new JSONArray();
                for (int i = history.size() - 1; i >= 0; i--) if (history.get(i).getString("userId").equals(id)) items.put(new JSONObject().put("song", song(find(history.get(i).getString("songId")))).put("listenedAt", history.get(i).getString("listenedAt")));
                return new JSONObject().put("history", items);
            }
            default: break;
        }
        if (method.equals("PUT") && path.startsWith("/api/songs/")) return editSong(id, find(path.substring("/api/songs/".length())), body);
        throw new Failure(404, "Not found");
    }

    private JSONObject user(String authorization, long now) throws Exception {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        JSONObject session = sessions.get(authorization.substring(7));
        if (session == null || session.getLong("expiresAt") <= now) return null;
        seen.put(session.getString("userId"), now);
        return accounts.get(session.getString("userId"));
    }

    private JSONObject signIn(JSONObject body, long now) throws Exception {
        JSONObject account = null;
        if (body.has("idToken")) account = google(body.optString("idToken"), now);
        else for (JSONObject candidate : accounts.values())
            if (candidate.optString("email").equalsIgnoreCase(body.optString("email").trim()) && candidate.has("password") && candidate.getString("password").equals(body.optString("password"))) account = candidate;
        // A refused pair is 400, not 401: the JVM's HttpURLConnection (the app's host here) drops the
        // body of a 401 answer to a streamed POST, and the app shows any refusal's text alike.
        if (account == null) throw new Failure(400, "E-posta adresi veya şifre hatalı.");
        String token = token(); long expires = now + sessionMillis;
        sessions.put(token, new JSONObject().put("userId", account.getString("id")).put("expiresAt", expires));
        return new JSONObject().put("token", token).put("expiresAt", iso(expires)).put("user", self(account));
    }

    /**
     * The stand-in Google ID token is an unsigned JWT: its payload must name this server's client
     * id as aud, a subject, an e-mail and a future exp. The account is made on first sign-in.
     */
    private JSONObject google(String idToken, long now) throws Exception {
        JSONObject claims;
        try { claims = new JSONObject(new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8)); }
        catch (RuntimeException error) { throw new Failure(401, "Google kimliği doğrulanamadı."); }
        String email = claims.optString("email");
        if (!googleClientId.equals(claims.optString("aud")) || claims.optString("sub").isEmpty() || email.isEmpty() || claims.optLong("exp") * 1000 <= now) throw new Failure(401, "Google kimliği doğrulanamadı.");
        for (JSONObject account : accounts.values()) if (account.optString("email").equalsIgnoreCase(email)) return account;
        JSONObject account = new JSONObject().put("id", "g" + claims.getString("sub").replaceAll("[^A-Za-z0-9]", "")).put("email", email)
                .put("name", claims.optString("name", email)).put("uploadCredits", 3).put("songsListened", 0);
        accounts.put(account.getString("id"), account);
        return account;
    }

    private JSONObject self(JSONObject account) throws Exception {
        JSONObject user = publicUser(account);
        for (String key : new String[] { "email", "uploadCredits", "songsListened", "image" }) user.put(key, account.opt(key) == null ? (key.equals("email") || key.equals("image") ? "" : 0) : account.opt(key));
        return user.put("artistApplication", account.optBoolean("artistApplication"));
    }

    private static JSONObject publicUser(JSONObject account) throws Exception {
        JSONObject user = new JSONObject().put("id", account.getString("id")).put("name", account.optString("name")).put("isVerifiedArtist", account.optBoolean("isVerifiedArtist"));
        for (String key : new String[] { "bio", "instagramUrl", "spotifyUrl", "youtubeUrl" }) user.put(key, account.optString(key));
        return user;
    }

    private JSONObject updateProfile(JSONObject user, JSONObject body) throws Exception {
        String name = body.optString("name").trim();
        if (name.isEmpty() || name.length() > 80) throw new Failure(400, "Görünen ad 1-80 karakter olmalı.");
        if (body.optString("bio").length() > 1000) throw new Failure(400, "Hakkında en fazla 1000 karakter olabilir.");
        for (String key : new String[] { "instagramUrl", "spotifyUrl", "youtubeUrl" }) { String url = body.optString(key); if (!url.isEmpty() && !url.startsWith("https://")) throw new Failure(400, "Bağlantılar https ile başlamalı."); }
        for (String key : new String[] { "name", "bio", "instagramUrl", "spotifyUrl", "youtubeUrl", "image" }) user.put(key, body.optString(key).trim());
        return new JSONObject().put("user", self(user));
    }

    private JSONObject find(String id) throws Exception {
        for (JSONObject song : songs) if (song.getString("id").equals(id)) return song;
        throw new Failure(404, "Parça bulunamadı.");
    }

    private JSONObject song(JSONObject song) throws Exception {
        JSONObject owner = accounts.get(song.getString("owner"));
        JSONObject out = new JSONObject().put("id", song.getString("id")).put("title", song.getString("title")).put("artist", song.getString("artist"))
                .put("durationSec", song.getInt("durationSec")).put("status", song.getString("status")).put("votesCount", song.getJSONObject("votes").length())
                .put("user", new JSONObject().put("id", owner.getString("id")).put("name", owner.optString("name")));
        for (String key : new String[] { "coverUrl", "playbackUrl", "youtubeUrl", "lyricsLrc" }) out.put(key, song.optString(key));
        out.put("categories", song.optJSONArray("categories") == null ? new JSONArray() : song.getJSONArray("categories"));
        return out.put("genres", song.optJSONArray("genres") == null ? new JSONArray() : song.getJSONArray("genres"));
    }

    private JSONArray songsOf(String owner) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject song : songs) if (song.getString("owner").equals(owner)) out.put(song(song));
        return out;
    }

    /**
     * The head of the queue plays from its broadcastAt for durationSec; then it is PLAYED and the
     * next one starts where it ended (or when it was queued, if later).
     */
    private JSONObject live(long now) throws Exception {
        for (JSONObject song : songs) {
            String status = song.getString("status");
            if (status.equals("PLAYED")) continue;
            if (status.equals("QUEUED")) song.put("status", "PLAYING").put("broadcastAt", Math.max(lastEnd, song.getLong("createdAt")));
            long end = song.getLong("broadcastAt") + song.getInt("durationSec") * 1000L;
            if (now < end) return song;
            song.put("status", "PLAYED"); lastEnd = end;
        }
        return null;
    }

    private JSONObject nowPlaying(long now) throws Exception {
        JSONObject song = live(now);
        if (song == null) return new JSONObject().put("playing", false);
        long at = song.getLong("broadcastAt");
        return new JSONObject().put("playing", true).put("songId", song.getString("id")).put("title", song.getString("title")).put("artist", song.getString("artist"))
                .put("playbackUrl", song.optString("playbackUrl")).put("coverUrl", song.optString("coverUrl")).put("elapsedSec", (now - at) / 1000)
                .put("durationSec", song.getInt("durationSec")).put("broadcastAt", iso(at)).put("lyricsLrc", song.optString("lyricsLrc"));
    }

    private JSONObject vote(JSONObject user, String songId, long now) throws Exception {
        JSONObject song = find(songId), votes = song.getJSONObject("votes"); String id = user.getString("id");
        if (votes.has(id)) throw new Failure(400, "Already voted");
        votes.put(id, now);
        if (!song.getString("owner").equals(id)) notify(song.getString("owner"), user.optString("name") + " «" + song.getString("title") + "» parçana oy verdi.", now);
        return new JSONObject().put("votesCount", votes.length());
    }

    private void notify(String userId, String message, long now) throws Exception {
        notifications.add(new JSONObject().put("id", token()).put("userId", userId).put("message", message).put("isRead", false).put("createdAt", iso(now)));
    }

    /** Ranks by votes of the last 30 days, then by all votes. */
    private JSONObject charts(String limit, long now) throws Exception {
        if (!"10".equals(limit) && !"20".equals(limit) && !"50".equals(limit)) throw new Failure(400, "Geçersiz liste.");
        live(now);
        List<JSONObject> ranked = new ArrayList<>();
        for (JSONObject song : songs) {
            int monthly = 0; JSONObject votes = song.getJSONObject("votes");
            for (String voter : votes.keySet()) if (now - votes.getLong(voter) <= 30L * 24 * 3600 * 1000) monthly++;
            ranked.add(song(song).put("monthlyVotes", monthly));
        }
        ranked.sort(Comparator.comparingInt((JSONObject song) -> -song.optInt("monthlyVotes")).thenComparingInt(song -> -song.optInt("votesCount")));
        return new JSONObject().put("songs", new JSONArray(ranked.subList(0, Math.min(ranked.size(), Integer.parseInt(limit)))));
    }

    private JSONObject community() throws Exception {
        List<JSONObject> listeners = new ArrayList<>(), curators = new ArrayList<>();
        for (JSONObject account : accounts.values()) {
            int votes = 0;
            for (JSONObject song : songs) if (song.getString("owner").equals(account.getString("id"))) votes += song.getJSONObject("votes").length();
            if (account.optInt("songsListened") > 0) listeners.add(new JSONObject().put("id", account.getString("id")).put("name", account.optString("name")).put("songsListened", account.optInt("songsListened")));
            if (votes > 0) curators.add(new JSONObject().put("id", account.getString("id")).put("name", account.optString("name")).put("totalVotes", votes));
        }
        listeners.sort(Comparator.comparingInt(item -> -item.optInt("songsListened")));
        curators.sort(Comparator.comparingInt(item -> -item.optInt("totalVotes")));
        return new JSONObject().put("listeners", new JSONArray(listeners)).put("curators", new JSONArray(curators));
    }

    private JSONObject profile(String id) throws Exception {
        JSONObject account = id == null ? null : accounts.get(id);
        if (account == null) throw new Failure(404, "Profil bulunamadı.");
        return new JSONObject().put("user", publicUser(account)).put("songs", songsOf(id));
    }

    private JSONObject chat(long now) throws Exception {
        int online = 0;
        for (long at : seen.values()) if (now - at < 5 * 60 * 1000) online++;
        return new JSONObject().put("messages", new JSONArray(chat.subList(Math.max(0, chat.size() - 50), chat.size()))).put("onlineCount", online);
    }

    private JSONObject editSong(String userId, JSONObject song, JSONObject body) throws Exception {
        if (!song.getString("owner").equals(userId)) throw new Failure(403, "Bu parçayı yalnızca sahibi düzenleyebilir.");
        String title = body.optString("title").trim(), artist = body.optString("artist").trim(), youtube = body.optString("youtubeUrl").trim();
        if (title.isEmpty() || title.length() > 160 || artist.isEmpty() || artist.length() > 120) throw new Failure(400, "Parça adını ve sanatçıyı kontrol et.");
        if (!youtube.isEmpty() && !youtube.startsWith("https://")) throw new Failure(400, "YouTube bağlantısı https ile başlamalı.");
        song.put("title", title).put("artist", artist).put("youtubeUrl", youtube).put("lyricsLrc", body.optString("lyricsLrc"));
        return new JSONObject().put("song", song(song));
    }

    /**
     * Listening counts only for the live song: the time between two heartbeats, the first of which
     * said playing. A third of the song, at most 30 s, is enough.
     */
    private long required(JSONObject song) throws Exception { return Math.min(30_000L, song.getInt("durationSec") * 1000L / 3); }

    private JSONObject listening(JSONObject user, JSONObject body, long now) throws Exception {
        JSONObject live = live(now);
        if (live == null || !live.getString("id").equals(body.optString("songId"))) throw new Failure(409, "Bu parça şu anda yayında değil.");
        boolean playing = body.optBoolean("playing");
        String id = body.optString("receipt"); JSONObject receipt = receipts.get(id);
        if (receipt == null || !receipt.getString("userId").equals(user.getString("id")) || !receipt.getString("songId").equals(live.getString("id")) || receipt.getLong("broadcastAt") != live.getLong("broadcastAt")) {
            id = token(); receipt = new JSONObject().put("userId", user.getString("id")).put("songId", live.getString("id")).put("broadcastAt", live.getLong("broadcastAt")).put("heard", 0L).put("last", -1L);
            receipts.put(id, receipt);
        }
        long last = receipt.getLong("last");
        if (last >= 0) receipt.put("heard", Math.min(live.getInt("durationSec") * 1000L, receipt.getLong("heard") + (now - last)));
        receipt.put("last", playing ? now : -1L);
        return new JSONObject().put("receipt", id).put("heardSec", receipt.getLong("heard") / 1000).put("canFinish", receipt.getLong("heard") >= required(live) && !credited(receipt));
    }

    private boolean credited(JSONObject receipt) throws Exception {
        for (JSONObject entry : history) if (entry.getString("userId").equals(receipt.getString("userId")) && entry.getString("songId").equals(receipt.getString("songId")) && entry.getLong("broadcastAt") == receipt.getLong("broadcastAt")) return true;
        return false;
    }

    /** Credits the account once per broadcast, for a receipt that heard enough. */
    private JSONObject finish(JSONObject user, String id, long now) throws Exception {
        JSONObject receipt = receipts.get(id);
        if (receipt == null || !receipt.getString("userId").equals(user.getString("id")) || receipt.getLong("heard") < required(find(receipt.getString("songId"))) || credited(receipt))
            throw new Failure(400, "Bu dinleme henüz sayılmaz.");
        history.add(new JSONObject().put("userId", user.getString("id")).put("songId", receipt.getString("songId")).put("broadcastAt", receipt.getLong("broadcastAt")).put("listenedAt", iso(now)));
        user.put("songsListened", user.optInt("songsListened") + 1);
        return new JSONObject().put("songsListened", user.getInt("songsListened"));
    }

    // ---- uploads and storage ----

    private static final Map<String, Long> LIMITS = Map.of("audio/mpeg", 52_428_800L, "audio/wav", 52_428_800L, "image/jpeg", 5_242_880L, "image/png", 5_242_880L, "image/webp", 5_242_880L);

    private String signature(String key, String type, long size, long expires) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256"); mac.init(new javax.crypto.spec.SecretKeySpec(secret, "HmacSHA256"));
        return hex(mac.doFinal((key + "\n" + type + "\n" + size + "\n" + expires).getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** Reserves a storage key for one file of a checked type and size; audio needs an upload credit. */
    private JSONObject reserve(JSONObject user, JSONObject body, long now) throws Exception {
        String type = body.optString("contentType"); long size = body.optLong("size");
        if (!LIMITS.containsKey(type)) throw new Failure(400, "Bu dosya türü yüklenemez.");
        if (size <= 0 || size > LIMITS.get(type)) throw new Failure(400, "Dosya boyutu sınırın dışında.");
        if (type.startsWith("audio/") && user.optInt("uploadCredits") <= 0) throw new Failure(403, "Yükleme hakkın kalmadı.");
        String name = body.optString("filename").replaceAll("[^A-Za-z0-9._-]", "_");
        String key = "uploads/" + user.getString("id") + "/" + token() + "-" + name.substring(Math.max(0, name.length() - 60));
        // X-Amz-Expires here is an absolute Unix time in seconds (now plus 900), which store
        // compares with the clock. In AWS Signature Version 4, which R2 presigned URLs follow,
        // X-Amz-Expires is instead a lifetime counted from X-Amz-Date. This signature is an
        // HMAC-SHA256 over key, type, size and expiry only, keyed by a secret drawn at random for
        // each run.
        long expires = now / 1000 + 900;
        reservations.put(key, new JSONObject().put("owner", user.getString("id")).put("type", type).put("size", size));
        String url = "https://" + bucket + ".r2.cloudflarestorage.com/" + key + "?X-Amz-Expires=" + expires + "&X-Amz-Signature=" + signature(key, type, size, expires);
        return new JSONObject().put("uploadUrl", url).put("contentType", type).put("key", key);
    }

    /** A signed PUT: the signature covers key, type, length and expiry. */
    private JSONObject store(String key, Map<String, String> query, String type, byte[] bytes) throws Exception {
        long expires;
        try { expires = Long.parseLong(query.getOrDefault("X-Amz-Expires", "")); } catch (NumberFormatException error) { throw new Failure(403, "SignatureDoesNotMatch"); }
        if (expires < System.currentTimeMillis() / 1000) throw new Failure(403, "Request has expired");
        if (type == null || !signature(key, type, bytes.length, expires).equals(query.get("X-Amz-Signature"))) throw new Failure(403, "SignatureDoesNotMatch");
        objects.put(key, new JSONObject().put("type", type).put("bytes", bytes));
        return new JSONObject();
    }

    private String stored(JSONObject user, String key, String kind) throws Exception {
        JSONObject reservation = reservations.get(key);
        if (reservation == null || !reservation.getString("owner").equals(user.getString("id")) || !objects.containsKey(key) || !reservation.getString("type").startsWith(kind))
            throw new Failure(400, "Yüklenen dosya bulunamadı.");
        return "https://media.r2.dev/" + key;
    }

    /** Queues a song from this account's stored upload; it uses one upload credit. */
    private JSONObject createSong(JSONObject user, JSONObject body, long now) throws Exception {
        String title = body.optString("title").trim(), artist = body.optString("artist").trim(), youtube = body.optString("youtubeUrl").trim(); int duration = body.optInt("durationSec");
        if (title.isEmpty() || title.length() > 160 || artist.isEmpty() || artist.length() > 120) throw new Failure(400, "Parça adını ve sanatçıyı kontrol et.");
        if (duration <= 0 || duration > 1800) throw new Failure(400, "Parça süresi 30 dakikayı geçemez.");
        if (!youtube.isEmpty() && !youtube.startsWith("https://")) throw new Failure(400, "YouTube bağlantısı https ile başlamalı.");
        if (user.optInt("uploadCredits") <= 0) throw new Failure(403, "Yükleme hakkın kalmadı.");
        String playback = stored(user, body.optString("fileKey"), "audio/"), cover = body.optString("coverKey").isEmpty() ? "" : stored(user, body.getString("coverKey"), "image/");
        reservations.remove(body.getString("fileKey")); reservations.remove(body.optString("coverKey"));
        user.put("uploadCredits", user.getInt("uploadCredits") - 1);
        JSONObject song = new JSONObject().put("id", "s" + token().substring(0, 10).replaceAll("[^A-Za-z0-9]", "x")).put("owner", user.getString("id")).put("title", title).put("artist", artist)
                .put("durationSec", duration).put("playbackUrl", playback).put("coverUrl", cover).put("youtubeUrl", youtube).put("lyricsLrc", body.optString("lyricsLrc"))
                .put("categories", body.optJSONArray("categories")).put("genres", body.optJSONArray("genres"))
                .put("votes", new JSONObject()).put("status", "QUEUED").put("createdAt", now);
        songs.add(song);
        return new JSONObject().put("song", song(song));
    }

    // ---- updates.example: the MAİS API ----

    private Object mais(String route, String type, byte[] body) throws Exception {
        String apk = System.getProperty("stub.apk", "");
        // Play Integrity is enforced, always: no setting turns it off.
        if (route.equals("GET /api/health")) return new JSONObject().put("ok", true).put("playIntegrity", new JSONObject().put("mode", "enforce")
                .put("cloudProjectNumber", System.getProperty("stub.cloudProjectNumber", "482910337215")).put("packageName", "com.drarafen.mais.nativeapp"));
        if (route.equals("POST /api/submissions")) return submission(type, body);
        if (route.equals("GET /api/android/update")) return apk.isEmpty() ? new JSONObject().put("enabled", false) : catalog(apk);
        if (route.equals("GET /api/android/update/apk") && !apk.isEmpty()) return new JSONObject().put("type", "application/vnd.android.package-archive").put("bytes", Files.readAllBytes(Paths.get(apk)));
        throw new Failure(404, "Not found");
    }

    /** The catalog entry is read from the APK itself: package, version and minSdk (aapt), size and SHA-256. */
    private JSONObject catalog(String apk) throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get(apk));
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk).redirectErrorStream(true).start();
        String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8); aapt.waitFor();
        java.util.regex.Matcher app = java.util.regex.Pattern.compile("package: name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'").matcher(badging);
        java.util.regex.Matcher sdk = java.util.regex.Pattern.compile("sdkVersion:'(\\d+)'").matcher(badging);
        if (!app.find() || !sdk.find()) throw new Failure(500, "Server error");
        return new JSONObject().put("enabled", true).put("packageName", app.group(1)).put("versionCode", Long.parseLong(app.group(2))).put("versionName", app.group(3))
                .put("minSdk", Integer.parseInt(sdk.group(1))).put("sizeBytes", bytes.length).put("sha256", hex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes))).put("releaseNotes", System.getProperty("stub.releaseNotes", ""))
                .put("apkUrl", "https://updates.example/api/android/update/apk");
    }

    /**
     * Reads the multipart form. Every submission needs a Play Integrity token that Google's servers
     * vouch for; none can be asked here, so every token is unverifiable and every submission is
     * refused.
     */
    private JSONObject submission(String type, byte[] body) throws Exception {
        java.util.regex.Matcher boundary = java.util.regex.Pattern.compile("boundary=([^;]+)").matcher(String.valueOf(type));
        if (!String.valueOf(type).startsWith("multipart/form-data") || !boundary.find()) throw new Failure(400, "Form okunamadı.");
        Map<String, String> fields = new HashMap<>(); boolean mp3 = false;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find()) continue;
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            if (name.group(1).equals("mp3")) mp3 = !value.isEmpty();
            else fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        for (String key : new String[] { "name", "title", "artist", "googleIdToken" }) if (fields.getOrDefault(key, "").isEmpty()) throw new Failure(400, "Başvuru formu eksik.");
        if (!mp3) throw new Failure(400, "MP3 dosyası eksik.");
        throw new Failure(403, "Güvenlik doğrulaması yapılamadı. Başvuru alınmadı.");
    }
}
