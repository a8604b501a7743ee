/*
 * Fetches an update catalog and an APK from one fixed HTTPS origin, and keeps the APK only after
 * its length and SHA-256 match the catalog. Callers first call catalog to get a
 * DirectUpdateCatalog, then pass it to download. Both methods open connections through open, which
 * registers each connection with a shared Cancellation so another thread can abort a blocked
 * transfer. Each read loop checks for cancellation and a wall-clock deadline between chunks, and
 * size limits apply to the declared Content-Length and to the bytes actually received.
 */
package com.drarafen.mais.nativeapp;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class DirectUpdateClient {
    /**
     * Catalog body cap of 65,536 bytes, checked against the declared length and again against the
     * running byte count.
     */
    private static final int MAX_CATALOG = 64 * 1024;
    private static final long MAX_APK_BYTES = DirectUpdateCatalog.MAX_APK_BYTES;
    /**
     * Whole-transfer deadlines are checked only between chunks, so a single stalled read is
     * bounded by the 15-second read timeout set in open.
     */
    private static final long MAX_TRANSFER_MS = 30_000L;
    private static final long MAX_DOWNLOAD_MS = 120_000L;

    interface Connections { HttpURLConnection open(URL url) throws IOException; }

    /**
     * Shared between the worker and whoever cancels: cancel sets the flag and disconnects the
     * currently attached connection, which unblocks a read in progress on it.
     */
    static final class Cancellation {
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private volatile HttpURLConnection connection;
        void cancel() { cancelled.set(true); HttpURLConnection current=connection; if (current!=null) current.disconnect(); }
        boolean cancelled() { return cancelled.get(); }
        void check() throws IOException { if(cancelled()) throw new IOException("Güncelleme iptal edildi."); }
        /**
         * Assigning first and checking again afterwards closes the race with cancel: if cancel ran
         * before the assignment, it found no connection to disconnect, so attach disconnects the
         * connection itself and fails.
         */
        synchronized void attach(HttpURLConnection value) throws IOException {
            check(); connection=value;
            if (cancelled()) { value.disconnect(); throw new IOException("Güncelleme iptal edildi."); }
        }
        /**
         * Clears only if the stored connection is this one, so a late detach cannot drop a newer
         * attachment.
         */
        synchronized void detach(HttpURLConnection value) { if(connection==value)connection=null; }
    }

    private final String origin;
    private final Connections connections;

    DirectUpdateClient(String origin) { this(origin, u -> (HttpURLConnection) u.openConnection()); }

    DirectUpdateClient(String origin, Connections connections) {
        if (!BuildConfig.API_ORIGIN.equals(origin)) throw new IllegalArgumentException("Untrusted update origin");
        URI parsed = URI.create(origin);
        if (!"https".equals(parsed.getScheme()) || parsed.getHost() == null || parsed.getUserInfo() != null || parsed.getQuery() != null || parsed.getFragment() != null || (parsed.getPath() != null && !parsed.getPath().isEmpty())) {
            throw new IllegalArgumentException("Invalid update origin");
        }
        this.origin = origin;
        this.connections = connections;
    }

    DirectUpdateCatalog catalog(long currentCode, int deviceSdk, Cancellation cancellation) throws Exception {
        HttpURLConnection connection = open(DirectUpdateCatalog.CATALOG_PATH, cancellation);
        try {
            if (connection.getResponseCode() != 200) throw DirectUpdateCatalog.invalid();
            long declared = connection.getContentLengthLong();
            // A Content-Length of -1 (unknown) passes here, and the loop below enforces the cap on
            // the bytes received.
            if (declared > MAX_CATALOG) throw DirectUpdateCatalog.invalid();
            long deadline = SystemClock.elapsedRealtime() + MAX_TRANSFER_MS;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    check(cancellation, deadline);
                    // Example: with 60,000 bytes buffered, an 8,192-byte chunk would reach 68,192
                    // bytes and is rejected before it is written.
                    if (output.size()+read > MAX_CATALOG) throw DirectUpdateCatalog.invalid();
                    output.write(buffer, 0, read);
                }
                check(cancellation, deadline);
                // The body is decoded as UTF-8 and handed to DirectUpdateCatalog.parse with the
                // origin, the installed version code and the device SDK.
                return DirectUpdateCatalog.parse(new JSONObject(output.toString(StandardCharsets.UTF_8.name())), origin, currentCode, deviceSdk);
            }
        } finally { cancellation.detach(connection); connection.disconnect(); }
    }

    File download(DirectUpdateCatalog catalog, File directory, Cancellation cancellation) throws Exception {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Güncelleme için alan açılamadı.");
        // The body goes to a uniquely named temporary file, and the final name comes into being
        // only through the rename after verification.
        File temporary = File.createTempFile("download-", ".part", directory);
        File result = new File(directory, "release-" + catalog.versionCode + "-" + catalog.sha256 + ".apk");
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            connection = open(DirectUpdateCatalog.APK_PATH, cancellation);
            if (connection.getResponseCode() != 200) throw DirectUpdateCatalog.invalid();
            long declared = connection.getContentLengthLong();
            // A declared length must match the catalog exactly; an undeclared length (-1) is
            // checked after the loop instead.
            if (declared >= 0 && declared != catalog.sizeBytes) throw DirectUpdateCatalog.invalid();
            if (declared > MAX_APK_BYTES) throw DirectUpdateCatalog.invalid();
            long deadline = SystemClock.elapsedRealtime() + MAX_DOWNLOAD_MS;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    check(cancellation, deadline);
                    total += read;
                    // Stops as soon as the stream exceeds the expected size, instead of writing
                    // the whole oversize body first.
                    if (total > catalog.sizeBytes || total > MAX_APK_BYTES) throw DirectUpdateCatalog.invalid();
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                check(cancellation, deadline);
                // Forces the file contents to storage before the rename below exposes the file
                // under its final name.
                output.getFD().sync();
            }
            // hex yields lowercase digits and equals is case-sensitive, so only a lowercase
            // catalog hash can match.
            if (total != catalog.sizeBytes || !catalog.sha256.equals(hex(digest.digest()))) throw DirectUpdateCatalog.invalid();
            cancellation.check();
            // An existing file with the same name is removed first, since how renameTo treats an
            // existing target depends on the platform.
            if (result.exists() && !result.delete()) throw new IOException("Güncelleme dosyası yenilenemedi.");
            if (!temporary.renameTo(result)) throw new IOException("Güncelleme dosyası kaydedilemedi.");
            complete = true;
            // A cancel that lands after the rename still makes this throw, and the finally block
            // then deletes the finished file.
            cancellation.check();
            return result;
        } finally {
            if (connection != null) { cancellation.detach(connection); connection.disconnect(); }
            // After a successful rename the temporary path no longer exists, so this delete only
            // matters on failure paths.
            temporary.delete();
            // Removes the result on any failure, and also on the success path if cancel arrived
            // before the finally ran.
            if (!complete || cancellation.cancelled()) result.delete();
        }
    }

    private HttpURLConnection open(String path, Cancellation cancellation) throws IOException {
        cancellation.check(); HttpURLConnection connection = connections.open(new URL(origin+path));
        // Redirects are not followed, so a redirect reply is not a 200 and both callers reject it.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(15_000);
        // Identity encoding keeps the transferred bytes equal to the file bytes, so
        // Content-Length, the byte count and the hash all describe the same data.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Accept", path.equals(DirectUpdateCatalog.APK_PATH) ? "application/vnd.android.package-archive" : "application/json");
        connection.setRequestProperty("User-Agent", "Mais-Native-Android/" + BuildConfig.VERSION_NAME);
        // Attached only after setup; both callers detach in finally before disconnecting.
        cancellation.attach(connection); return connection;
    }
    /**
     * elapsedRealtime is monotonic, so changing the wall clock cannot extend or cut short the
     * deadline.
     */
    private static void check(Cancellation cancellation, long deadline) throws IOException { cancellation.check(); if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Güncelleme isteği zaman aşımına uğradı."); }
    /**
     * b & 0xff turns byte -1 into 255, which is formatted as "ff"; a 32-byte SHA-256 digest yields
     * 64 characters.
     */
    static String hex(byte[] digest) { StringBuilder out = new StringBuilder(digest.length*2); for (byte b:digest) out.append(String.format(Locale.ROOT, "%02x", b&0xff)); return out.toString(); }
}
