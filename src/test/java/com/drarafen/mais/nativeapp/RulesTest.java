package com.drarafen.mais.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on, through the first commit's own code. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void platformOriginAllowlistAndMedia() {
        new PlatformApi(); new PlatformApi("http://127.0.0.1:8080");
        for (String origin : new String[] { "https://evil.example", "https://127.0.0.1", "http://localhost/api", "http://user@localhost", "https://platform.example/" })
            assertThrows(origin, IllegalArgumentException.class, () -> new PlatformApi(origin));
        assertTrue(PlatformApi.allowed("GET", "/api/mobile/charts?limit=20"));
        assertFalse(PlatformApi.allowed("GET", "/api/mobile/charts?limit=30"));
        assertTrue(PlatformApi.allowed("GET", "/api/mobile/profile?id=abc_1"));
        assertFalse(PlatformApi.allowed("GET", "/api/mobile/profile?id=a%2F"));
        assertFalse(PlatformApi.allowed("GET", "/api/../admin"));
        assertFalse(PlatformApi.allowed("GET", null));
        assertTrue(PlatformApi.allowed("PUT", "/api/songs/s1")); assertFalse(PlatformApi.allowed("DELETE", "/api/songs/s1"));
        assertTrue(PlatformApi.allowed("PATCH", "/api/notifications")); assertFalse(PlatformApi.allowed("POST", "/api/notifications"));
        assertEquals("media.r2.dev", PlatformApi.storageUri("https://media.r2.dev/a.jpg").getHost());
        for (String media : new String[] { "http://media.r2.dev/a", "https://media.r2.dev:8443/a", "https://x.example/a", "https://u@media.r2.dev/a", "https://media.r2.dev/a#f" })
            assertThrows(media, IllegalArgumentException.class, () -> PlatformApi.storageUri(media));
    }

    private static JSONObject entry() throws Exception {
        return new JSONObject().put("enabled", true).put("packageName", BuildConfig.APPLICATION_ID).put("versionCode", 12).put("versionName", "0.5.0")
                .put("minSdk", 26).put("sizeBytes", 1000).put("sha256", "ab".repeat(32)).put("releaseNotes", "").put("apkUrl", "https://updates.example/api/android/update/apk");
    }

    @Test public void updateCatalogParse() throws Exception {
        DirectUpdateCatalog catalog = DirectUpdateCatalog.parse(entry(), "https://updates.example", 11, 35);
        assertEquals(12, catalog.versionCode); assertEquals("0.5.0", catalog.versionName);
        assertNull(DirectUpdateCatalog.parse(new JSONObject().put("enabled", false), "https://updates.example", 11, 35));
        assertNull(DirectUpdateCatalog.parse(entry(), "https://updates.example", 12, 35));
        assertNull(DirectUpdateCatalog.parse(entry().put("minSdk", 36), "https://updates.example", 11, 35));
        JSONObject[] refused = { new JSONObject().put("enabled", "true"), entry().put("packageName", "other"), entry().put("versionCode", 1.0),
            entry().put("sizeBytes", DirectUpdateCatalog.MAX_APK_BYTES + 1), entry().put("minSdk", 25), entry().put("versionName", ""),
            entry().put("sha256", "AB".repeat(32)), entry().put("apkUrl", "https://evil.example/api/android/update/apk"), entry().put("releaseNotes", "x".repeat(4001)) };
        for (JSONObject root : refused) assertThrows(root.toString(), IOException.class, () -> DirectUpdateCatalog.parse(root, "https://updates.example", 11, 35));
    }

    private static final NativeIntegrity.Client TOKEN = new NativeIntegrity.Client() {
        public String token(NativeIntegrity.Config config, String nonce) { return "tok-" + nonce; }
        public void warmUp(NativeIntegrity.Config config) { }
    };
    private static final NativeIntegrity.Client FAILING = new NativeIntegrity.Client() {
        public String token(NativeIntegrity.Config config, String nonce) throws NativeIntegrity.Failure { throw new NativeIntegrity.Failure("PLAY_-1"); }
        public void warmUp(NativeIntegrity.Config config) { }
    };

    private static JSONObject health(String mode, String project) throws Exception {
        return new JSONObject().put("playIntegrity", new JSONObject().put("mode", mode).put("cloudProjectNumber", project).put("packageName", BuildConfig.APPLICATION_ID));
    }

    @Test public void integrityConfigAndAttach() throws Exception {
        assertEquals(NativeIntegrity.Mode.OFF, NativeIntegrity.Config.from(new JSONObject()).mode);
        NativeIntegrity.Config missing = NativeIntegrity.Config.from(null);
        assertEquals(NativeIntegrity.Mode.ENFORCE, missing.mode); assertFalse(missing.valid);
        NativeIntegrity.Config enforce = NativeIntegrity.Config.from(health("enforce", "123"));
        assertTrue(enforce.valid); assertEquals(123, enforce.cloudProjectNumber);
        assertFalse(NativeIntegrity.Config.from(health("enforce", "0123")).valid);
        assertFalse(NativeIntegrity.Config.from(health("strict", "123")).valid);
        NativeIntegrity.Config observe = NativeIntegrity.Config.from(health("observe", "123"));
        assertEquals(NativeIntegrity.Mode.OBSERVE, observe.mode);

        JSONObject off = new JSONObject(); NativeIntegrity.attach(off, NativeIntegrity.Config.off(), "n", FAILING); assertEquals(0, off.length());
        JSONObject body = new JSONObject(); NativeIntegrity.attach(body, enforce, "n", TOKEN); assertEquals("tok-n", body.getString("integrityToken"));
        JSONObject observed = new JSONObject(); NativeIntegrity.attach(observed, observe, "n", FAILING); assertEquals("PLAY_-1", observed.getString("integrityError"));
        MaisApi.ApiException blocked = assertThrows(MaisApi.ApiException.class, () -> NativeIntegrity.attach(new JSONObject(), enforce, "n", FAILING));
        assertEquals(403, blocked.status); assertEquals(NativeIntegrity.BLOCKED_MESSAGE, blocked.getMessage());

        Map<String, String> fields = new LinkedHashMap<>(); NativeIntegrity.attach(fields, enforce, "n", TOKEN); assertEquals("tok-n", fields.get("integrityToken"));
        Map<String, String> observedFields = new LinkedHashMap<>(); NativeIntegrity.attach(observedFields, observe, "n", FAILING); assertEquals("PLAY_-1", observedFields.get("integrityError"));
        MaisApi.ApiException unconfigured = assertThrows(MaisApi.ApiException.class, () -> NativeIntegrity.attach(new LinkedHashMap<>(), missing, "n", TOKEN));
        assertEquals(NativeIntegrity.CONFIGURATION_MESSAGE, unconfigured.getMessage());
        Map<String, String> none = new LinkedHashMap<>(); NativeIntegrity.attach(none, NativeIntegrity.Config.off(), "n", FAILING); assertTrue(none.isEmpty());
    }

    @Test public void screenHelpers() {
        assertEquals("B\n\nC", NativePlatformScreens.activeLyrics("[00:10]A\n[00:20.50]B\n[00:30]C", 25));
        assertEquals("\n\nA", NativePlatformScreens.activeLyrics("[00:10]A", 5));
        assertEquals("plain words", NativePlatformScreens.activeLyrics("[ar:X]plain words", 5));
        assertEquals("Bu parçanın sözleri henüz eklenmedi.", NativePlatformScreens.activeLyrics("", 5));
        assertEquals(1_700_000_000_000L, NativePlatformScreens.parseExpiry(1_700_000_000L));
        assertEquals(1_700_000_000_000L, NativePlatformScreens.parseExpiry(1_700_000_000_000L));
        assertEquals(1_700_000_000_000L, NativePlatformScreens.parseExpiry("2023-11-14T22:13:20Z"));
        assertTrue(NativePlatformScreens.validYoutube("https://youtu.be/x"));
        assertTrue(NativePlatformScreens.validYoutube("https://www.youtube.com/watch?v=x"));
        assertFalse(NativePlatformScreens.validYoutube("http://youtube.com/x"));
        assertFalse(NativePlatformScreens.validYoutube("https://m.youtube.com/x"));
        assertFalse(NativePlatformScreens.validYoutube("https://u@youtube.com/x"));
    }

    @Test public void multipartBody() throws Exception {
        File mp3 = File.createTempFile("song", ".mp3"); Files.write(mp3.toPath(), new byte[] { 1, 2, 3 });
        Map<String, String> fields = new LinkedHashMap<>(); fields.put("name", "Ayşe"); fields.put("a\"b\r\n", "v");
        ByteArrayOutputStream out = new ByteArrayOutputStream(); MultipartBody.write(out, "XB", fields, mp3, "s\"ong.mp3");
        String expected = "--XB\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nAyşe\r\n"
                + "--XB\r\nContent-Disposition: form-data; name=\"a_b\"\r\n\r\nv\r\n"
                + "--XB\r\nContent-Disposition: form-data; name=\"mp3\"; filename=\"s_ong.mp3\"\r\nContent-Type: audio/mpeg\r\n\r\n\u0001\u0002\u0003\r\n--XB--\r\n";
        assertEquals(expected, new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
