/*
 * Turns the update JSON into an immutable catalog. It throws `invalid()` for any field of the
 * wrong type, out of range or mismatched, and it returns null when updates are disabled, the
 * offered version is not newer or the device's SDK is too low. `number` and `string` check each
 * field's type and bounds, and `ApkUpdateVerifier` later compares an APK with the fields kept
 * here.
 */
package com.drarafen.mais.nativeapp;

import java.io.IOException;

import org.json.JSONObject;

final class DirectUpdateCatalog {
    static final String CATALOG_PATH = "/api/android/update";
    static final String APK_PATH = "/api/android/update/apk";
    /**
     * 100 MiB, that is 104,857,600 bytes.
     */
    static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
    final long versionCode;
    final String versionName;
    final int minSdk;
    final long sizeBytes;
    final String sha256;
    final String releaseNotes;

    private DirectUpdateCatalog(long versionCode, String versionName, int minSdk,
                                long sizeBytes, String sha256, String releaseNotes) {
        this.versionCode = versionCode; this.versionName = versionName; this.minSdk = minSdk;
        this.sizeBytes = sizeBytes; this.sha256 = sha256; this.releaseNotes = releaseNotes;
    }

    static DirectUpdateCatalog parse(JSONObject root, String origin, long currentCode,
                                     int deviceSdk) throws IOException {
        // `enabled` must be a real JSON boolean; a missing value or the string "true" is rejected.
        if (!(root.opt("enabled") instanceof Boolean)) throw invalid();
        if (!root.optBoolean("enabled")) return null;
        if (!BuildConfig.APPLICATION_ID.equals(root.opt("packageName"))) throw invalid();
        long code = number(root, "versionCode", 1, Integer.MAX_VALUE);
        long size = number(root, "sizeBytes", 1, MAX_APK_BYTES);
        // A minSdk below 26 is rejected as invalid rather than ignored.
        int minSdk = (int) number(root, "minSdk", 26, Integer.MAX_VALUE);
        String name = string(root, "versionName", 100, false);
        String sha = string(root, "sha256", 64, false);
        String notes = string(root, "releaseNotes", 4_000, true);
        // Only lowercase hex is accepted, so uppercase digests fail.
        if (!sha.matches("[0-9a-f]{64}")) throw invalid();
        // The APK URL must equal the given origin plus `APK_PATH` exactly.
        if (!(origin + APK_PATH).equals(root.opt("apkUrl"))) throw invalid();
        // All fields are validated before this check, so a malformed catalog throws even when the
        // version is not newer. For example, with current code 11, a catalog code of 11 returns
        // null.
        if (code <= currentCode || minSdk > deviceSdk) return null;
        return new DirectUpdateCatalog(code, name, minSdk, size, sha, notes);
    }

    private static long number(JSONObject root, String key, long min, long max)
            throws IOException {
        Object value = root.opt(key);
        // Only Integer or Long are accepted, so a value such as 12.0, which parses as a Double, is
        // rejected.
        if (!(value instanceof Integer) && !(value instanceof Long)) throw invalid();
        long result = ((Number) value).longValue();
        if (result < min || result > max) throw invalid();
        return result;
    }

    private static String string(JSONObject root, String key, int max, boolean optional)
            throws IOException {
        Object value = root.opt(key);
        if (!(value instanceof String)) throw invalid();
        String result = (String) value;
        // A required field must be non-empty, and an optional one may be empty but must still be
        // present as a string.
        if (result.length() > max || (!optional && result.isEmpty())) throw invalid();
        return result;
    }

    /**
     * Every rejection uses this same message, so callers cannot tell which check failed.
     */
    static IOException invalid() { return new IOException("Güncelleme bilgisi doğrulanamadı."); }
}
