package com.drarafen.mais.nativeapp;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shared JSON helpers and the error type of the platform and MAİS API clients, and the client of
 * the MAİS API at BuildConfig.API_ORIGIN (health, submissions). Like PlatformApi, it keeps one
 * fixed origin, follows no redirects and caps every answer.
 */
final class MaisApi {
    private MaisApi() { }

    static final class ApiException extends Exception {
        final int status;
        ApiException(int status, String message) { super(message); this.status = status; }
    }

    /**
     * Builds an object from alternating keys and values. A wrong pairing is a programming error,
     * so it throws an unchecked exception.
     */
    static JSONObject json(Object... keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) throw new IllegalArgumentException("Odd key/value count");
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < keyValuePairs.length; index += 2) object.put((String) keyValuePairs[index], keyValuePairs[index + 1]);
        } catch (JSONException error) { throw new IllegalArgumentException(error); }
        return object;
    }

    /** The server's health, which carries the Play Integrity settings; null when it can't be had. */
    static JSONObject health() {
        try { Object value = request("GET", "/api/health", null, null, null); return value instanceof JSONObject ? (JSONObject) value : null; }
        catch (Exception error) { return null; }
    }

    /** Sends the text fields and the MP3 as multipart/form-data to /api/submissions. */
    static JSONObject submit(Map<String, String> fields, File mp3, String fileName) throws Exception {
        Object value = request("POST", "/api/submissions", fields, mp3, fileName);
        if (!(value instanceof JSONObject)) throw new ApiException(200, "Sunucu yanıtı okunamadı.");
        return (JSONObject) value;
    }

    private static Object request(String method, String path, Map<String, String> fields, File mp3, String fileName) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.API_ORIGIN + path).openConnection();
        // Redirects are not followed, so the request stays on the fixed origin.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(15_000); c.setReadTimeout(fields == null ? 20_000 : 120_000);
        c.setRequestMethod(method); c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "Mais-Native-Android/" + BuildConfig.VERSION_NAME);
        try {
            if (fields != null) {
                byte[] random = new byte[16]; new SecureRandom().nextBytes(random);
                String boundary = "MaisBoundary" + DirectUpdateClient.hex(random);
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                c.setDoOutput(true); c.setChunkedStreamingMode(65536);
                try (OutputStream output = c.getOutputStream()) { MultipartBody.write(output, boundary, fields, mp3, fileName); }
            }
            int status = c.getResponseCode();
            String raw = PlatformApi.read(status >= 400 ? c.getErrorStream() : c.getInputStream(), PlatformApi.MAX_RESPONSE);
            Object value;
            try { value = new JSONTokener(raw).nextValue(); }
            catch (JSONException e) { throw new ApiException(status, "Sunucudan beklenmeyen yanıt geldi."); }
            if (status < 200 || status >= 300) throw new ApiException(status, value instanceof JSONObject ? ((JSONObject) value).optString("error", "İşlem tamamlanamadı.") : "İşlem tamamlanamadı.");
            return value;
        } finally { c.disconnect(); }
    }
}
