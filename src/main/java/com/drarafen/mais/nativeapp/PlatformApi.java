/*
 * Sends the app's JSON requests to one fixed platform origin, or to an http loopback origin, and
 * uploads files to presigned storage URLs. request first checks the method and path with allowed
 * and the bearer token with a pattern, then connects to origin plus path. It reads the body
 * through read, which stops at MAX_RESPONSE, and returns the body parsed as a JSONObject or
 * JSONArray. Any non-2xx status becomes a MaisApi.ApiException. upload checks its URL with
 * storageUri and then streams the file by PUT.
 */
package com.drarafen.mais.nativeapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PlatformApi {
  static final String ORIGIN = "https://platform.example";
  static final int MAX_RESPONSE = 2 * 1024 * 1024;
  private final String origin;

  PlatformApi() { this(ORIGIN); }
  PlatformApi(String origin) {
    URI uri = URI.create(origin);
    boolean loopback = "localhost".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost());
    if ((!ORIGIN.equals(origin) && (!loopback || !"http".equals(uri.getScheme()))) ||
        uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null ||
        (uri.getPath() != null && !uri.getPath().isEmpty())) throw new IllegalArgumentException("Untrusted platform origin");
    this.origin = origin;
  }

  static boolean allowed(String method, String path) {
    // The path carries any query string, so these checks see it too. Backslashes, "..", percent
    // escapes and fragments are rejected before matching. String.matches must match the whole
    // string, so "/api/mobile/charts?limit=20" passes and "?limit=25" fails.
    if (path == null || path.contains("\\") || path.contains("..") || path.contains("%") || path.contains("#") || !path.startsWith("/api/")) return false;
    if (method.equals("GET")) return path.matches("/api/(now-playing|songs|chat|notifications|mobile/(config|me|history|community))") ||
      path.matches("/api/mobile/charts\\?limit=(10|20|50)") || path.matches("/api/mobile/profile\\?id=[A-Za-z0-9_-]{1,128}");
    if (method.equals("POST")) return path.matches("/api/(mobile/session|chat|songs|songs/vote|songs/listening|songs/finish|profile/update|profile/apply-artist|upload-url)");
    if (method.equals("PATCH")) return path.equals("/api/notifications");
    // The only PUT allowed targets one song id. Any other method, such as DELETE, returns false.
    return method.equals("PUT") && path.matches("/api/songs/[A-Za-z0-9_-]{1,128}");
  }

  Object request(String method, String path, JSONObject body, String bearer) throws Exception {
    if (!allowed(method, path)) throw new IllegalArgumentException("Unsupported public endpoint");
    // A null or empty bearer sends no Authorization header. A non-empty one must be 1 to 8192
    // letters, digits, dots, underscores or hyphens, which keeps whitespace and line breaks out of
    // the header.
    if (bearer != null && !bearer.isEmpty() && !bearer.matches("[A-Za-z0-9._-]{1,8192}")) throw new IllegalArgumentException("Invalid credential");
    HttpURLConnection c = (HttpURLConnection)new URL(origin + path).openConnection();
    // With redirects off, a 3xx reply goes through the status check below and ends in an
    // ApiException.
    c.setInstanceFollowRedirects(false); c.setConnectTimeout(15_000); c.setReadTimeout(20_000);
    c.setRequestMethod(method); c.setRequestProperty("Accept", "application/json");
    c.setRequestProperty("User-Agent", "Mais-Native-Android/" + BuildConfig.VERSION_NAME);
    if (bearer != null && !bearer.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + bearer);
    try {
      if (body != null) {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Setting a fixed length sends Content-Length up front, so the body is streamed and not
        // buffered by the connection.
        c.setDoOutput(true); c.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = c.getOutputStream()) { output.write(data); }
      }
      int status = c.getResponseCode();
      // getErrorStream can be null, and read then returns "". nextValue on "" throws
      // JSONException, so an empty error body ends in the first ApiException below.
      String raw = read(status >= 400 ? c.getErrorStream() : c.getInputStream(), MAX_RESPONSE);
      Object value;
      try { value = new JSONTokener(raw).nextValue(); }
      catch (JSONException e) { throw new MaisApi.ApiException(status, "Platformdan beklenmeyen yanıt geldi."); }
      // nextValue also yields strings, numbers, booleans and JSONObject.NULL for bare literals;
      // all of these are rejected.
      if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) throw new MaisApi.ApiException(status, "Platform yanıtı okunamadı.");
      if (status < 200 || status >= 300) throw new MaisApi.ApiException(status, value instanceof JSONObject ? ((JSONObject)value).optString("error", "İşlem tamamlanamadı.") : "İşlem tamamlanamadı.");
      return value;
    } finally { c.disconnect(); }
  }

  /**
   * The empty bearer means no Authorization header is sent. A JSON array reply makes the cast
   * throw ClassCastException.
   */
  JSONObject get(String path) throws Exception { return (JSONObject)request("GET", path, null, ""); }

  static String read(InputStream input, int limit) throws IOException {
    if (input == null) return "";
    try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int count;
      while ((count = source.read(buffer)) != -1) {
        // The check runs before each write, so a body of exactly MAX_RESPONSE (2,097,152 bytes) is
        // accepted and one more byte throws.
        if (output.size() + count > limit) throw new IOException("Platform yanıtı çok büyük.");
        output.write(buffer, 0, count);
      }
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  static URI storageUri(String value) {
    URI uri = URI.create(value); String host = uri.getHost();
    // Requires https, a host, no user info or fragment, the default port or 443, and a host in the
    // storage suffix list or the platform host. A query is allowed because signed URLs carry one.
    if (!"https".equals(uri.getScheme()) || host == null || uri.getUserInfo() != null || uri.getFragment() != null ||
        (uri.getPort() != -1 && uri.getPort() != 443) ||
        (!host.endsWith(".r2.cloudflarestorage.com") && !host.endsWith(".r2.dev") && !host.equals("platform.example")))
      throw new IllegalArgumentException("Güvenli medya bağlantısı bulunamadı.");
    return uri;
  }

  static void upload(String value, File file, String mime) throws Exception {
    URI uri = storageUri(value);
    // Uploads are narrowed further: the host must be the signed object-storage host, and the query
    // must carry a signature parameter, so the URL must be a presigned PUT link.
    if (!uri.getHost().endsWith(".r2.cloudflarestorage.com") || uri.getRawQuery() == null || !uri.getRawQuery().contains("X-Amz-Signature="))
      throw new IllegalArgumentException("Geçersiz yükleme bağlantısı.");
    HttpURLConnection c = (HttpURLConnection)uri.toURL().openConnection();
    c.setInstanceFollowRedirects(false); c.setConnectTimeout(15_000); c.setReadTimeout(120_000);
    c.setRequestMethod("PUT"); c.setDoOutput(true); c.setRequestProperty("Content-Type", mime); c.setFixedLengthStreamingMode(file.length());
    try {
      try (InputStream input = new FileInputStream(file); OutputStream output = c.getOutputStream()) {
        byte[] buffer = new byte[65536]; int count;
        // Interruption is checked once per 64 KiB chunk. Throwing closes both streams, and the
        // finally block disconnects.
        while ((count = input.read(buffer)) != -1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); output.write(buffer, 0, count); }
      }
      int status = c.getResponseCode(); if (status < 200 || status >= 300) throw new IOException("Dosya yüklenemedi. Yeniden deneyebilirsin.");
    }
    finally { c.disconnect(); }
  }
}
