/*
 * Tests the direct update channel end to end. A real version 12 APK is built with aapt and signed
 * with a new key through keytool and jarsigner, and the stub is started with that file as its
 * update. Robolectric's package manager is given both the installed app's signing certificate and
 * the PackageInfo of the downloaded archive. The tests follow the update dialog through the
 * unknown-sources screen to the install intent. They also check that an APK changed after the
 * catalog was served is refused, and that a manual check with no APK reports the app as current.
 */
package com.drarafen.mais.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/** The direct update channel against the stub's catalog, with an APK made here. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private MainActivity activity; private View root;

    @After public void stop() { Stub.stop(); }

    /**
     * Output is read to the end before waitFor, so a full pipe cannot stall the tool. A non-zero
     * exit fails the test with the command and its merged output.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new AssertionError(String.join(" ", command) + "\n" + output);
    }

    /** A version 12 APK: aapt packs a manifest, jarsigner signs it with a key made for the test. */
    private static File apk(File dir) throws Exception {
        // The manifest uses the package name, version code 12, version name 0.5.0 and minimum SDK
        // 26, the same values launch gives the archive's PackageInfo.
        Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.drarafen.mais.nativeapp\""
                + " android:versionCode=\"12\" android:versionName=\"0.5.0\"><uses-sdk android:minSdkVersion=\"26\" android:targetSdkVersion=\"34\"/><application/></manifest>").getBytes());
        File apk = new File(dir, "mais-12.apk"), keys = new File(dir, "release.p12"); String bin = System.getProperty("java.home") + "/bin/";
        // aapt links against framework resources at a fixed host path, so the host needs both aapt
        // and that file.
        run("aapt", "package", "-f", "-M", new File(dir, "AndroidManifest.xml").getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        // Each run makes a new 2048-bit RSA key valid for 30 days, with store password and alias
        // both "release", which signedBy reads back.
        run(bin + "keytool", "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "release", "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=MAIS Test", "-validity", "30");
        run(bin + "jarsigner", "-keystore", keys.getPath(), "-storepass", "release", apk.getPath(), "release");
        return apk;
    }

    /**
     * The test key's certificate becomes the only Signature of a SigningInfo. The SigningInfo is
     * created and filled through Robolectric's shadow API.
     */
    private static SigningInfo signedBy(File dir) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(dir, "release.p12"))) { keys.load(input, "release".toCharArray()); }
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] { new Signature(keys.getCertificate("release").getEncoded()) });
        return info;
    }

    /** The device's part: the installed app's certificate, and the archive's PackageInfo, which Robolectric does not parse. */
    private void launch(File dir, File apk) throws Exception {
        // The stub receives the APK's path as its stub.apk setting.
        Stub.start(apk == null ? "stub.apk=" : "stub.apk=" + apk.getPath());
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        if (apk != null) {
            SigningInfo signing = signedBy(dir);
            // The installed app is given the same signer as the APK, so the certificates of the
            // installed and downloaded packages match.
            shadowOf(packages).getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signingInfo = signing;
            PackageInfo archive = new PackageInfo(); archive.packageName = BuildConfig.APPLICATION_ID; archive.setLongVersionCode(12); archive.versionName = "0.5.0"; archive.signingInfo = signing;
            archive.applicationInfo = new ApplicationInfo(); archive.applicationInfo.minSdkVersion = 26;
            String sha = DirectUpdateClient.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())));
            // Robolectric does not parse archives, so the PackageInfo is registered at the cache
            // path updates/release-12-<SHA-256 hex>.apk. The hex is made with the app's own
            // DirectUpdateClient.hex, so the file name is built the same way.
            shadowOf(packages).setPackageArchiveInfo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/release-12-" + sha + ".apk").getAbsolutePath(), archive);
        }
        // The activity is built last, because the automatic check runs at launch and needs the
        // stub and package data already in place.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get(); root = activity.getWindow().getDecorView();
    }

    @Test public void automaticCheckDownloadsVerifiesAndInstalls() throws Exception {
        File dir = Files.createTempDirectory("update").toFile(); launch(dir, apk(dir));
        // The button is searched in the dialog's own window, since the dialog's views are not
        // under root.
        Ui.waitForDialog("Yeni sürüm 0.5.0"); Ui.tap(Ui.dialogView(), "Güncelle");
        Ui.waitFor("unknown sources screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The first screen started must be the unknown-sources setting. The test then grants that
        // permission in the shadow and answers RESULT_OK, so the app goes on to install.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The install intent must view the APK MIME type through the app's update provider
        // authority, with read permission granted on the URI.
        assertEquals(Intent.ACTION_VIEW, install.getAction()); assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.drarafen.mais.nativeapp.updates", install.getData().getAuthority());
        assertTrue(install.getData().getPath(), install.getData().getPath().startsWith("/updates/release-12-"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void apkNotMatchingTheCatalogIsRefused() throws Exception {
        File dir = Files.createTempDirectory("update").toFile(); File apk = apk(dir); launch(dir, apk);
        Ui.waitForDialog("Yeni sürüm 0.5.0");
        // Inverts every bit of the byte at offset 40 after the dialog has appeared, so the file
        // the app downloads no longer matches the catalog's SHA-256.
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) { file.seek(40); int b = file.read(); file.seek(40); file.write(b ^ 0xff); }
        Ui.tap(Ui.dialogView(), "Güncelle"); Ui.waitForDialog("Güncelleme bilgisi doğrulanamadı.");
        // After the refusal, neither a settings screen nor an install must have been started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test public void manualCheckWithNoUpdateSaysCurrent() throws Exception {
        // A real second passes and the looper is idled, and still no dialog shows, so with no APK
        // the launch check stays silent until the manual check.
        launch(null, null); Thread.sleep(1000); Ui.idle(); assertEquals("", Ui.dialog());
        Ui.tap(root, "Uygulama"); Ui.tap(root, "Güncellemeleri kontrol et"); Ui.waitForDialog("Uygulama güncel");
    }
}
