/*
 * Checks for, downloads and installs app updates without blocking the screen. check asks the
 * catalog for a newer build on a single background thread and posts the answer to the main looper,
 * where a dialog offers the download. download fetches and verifies the APK on that same thread,
 * then install hands it to the system installer, sending the user to the unknown-sources settings
 * first when needed. The volatile running field holds the cancellation of the one job in flight,
 * and destroyed makes every posted callback a no-op after onDestroy.
 */
package com.drarafen.mais.nativeapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The update flow of the direct distribution: the catalog and APK from BuildConfig.API_ORIGIN, a
 * verified download in the cache folder that R.xml.update_paths names, and the system installer.
 */
final class DirectAppUpdates implements AppUpdates {
    /**
     * Request code for the settings screen. MainActivity forwards any result it does not handle
     * itself, and onActivityResult reacts only to this code, so it must differ from 501 and 502.
     */
    static final int INSTALL_PERMISSION = 601;
    /**
     * FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
     * authority covers the downloaded file.
     */
    static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".updates";
    private final Activity activity;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Non-null while a check or download runs. It is set on the main thread and cleared only
     * inside main-thread posts, which keeps the jobs strictly one at a time.
     */
    private volatile DirectUpdateClient.Cancellation running;
    private volatile boolean destroyed;
    /**
     * Both are read and written only on the main thread: the verified APK awaiting install, and
     * whether the settings screen was already opened by this instance.
     */
    private File pending; private boolean askedPermission;

    DirectAppUpdates(Activity activity) { this.activity = activity; }

    @Override public void check(boolean manual) {
        // A second tap during a running check or download is ignored rather than queued.
        if (running != null || destroyed) return;
        DirectUpdateClient.Cancellation cancellation = new DirectUpdateClient.Cancellation(); running = cancellation;
        worker.execute(() -> {
            try {
                // The installed version code and the SDK level go to the catalog. A null catalog
                // is treated as "no update".
                long installed = ApkUpdateVerifier.version(new ApkUpdateVerifier(activity.getPackageManager()).installed());
                DirectUpdateCatalog catalog = new DirectUpdateClient(BuildConfig.API_ORIGIN).catalog(installed, Build.VERSION.SDK_INT, cancellation);
                main.post(() -> {
                    // running is cleared before the destroyed test so a later check can start. For
                    // check(false) with no update nothing is shown, while check(true) shows
                    // "Uygulama güncel".
                    running = null; if (destroyed) return;
                    // No update is silent when the check ran by itself.
                    if (catalog == null) { if (manual) message("Uygulama güncel", "MAİS'in en yeni sürümünü kullanıyorsun."); return; }
                    // Empty release notes fall back to a generic line. Only the "Güncelle" action
                    // starts the download.
                    Design.dialog(activity, "Yeni sürüm " + catalog.versionName, catalog.releaseNotes.isEmpty() ? "MAİS'in yeni sürümü indirilmeye hazır." : catalog.releaseNotes, "Güncelle", () -> download(catalog), false);
                });
            } catch (Exception error) { failed(cancellation, "Güncelleme denetlenemedi", error); }
        });
    }

    private void download(DirectUpdateCatalog catalog) {
        if (running != null || destroyed) return;
        DirectUpdateClient.Cancellation cancellation = new DirectUpdateClient.Cancellation(); running = cancellation;
        worker.execute(() -> {
            try {
                File apk = new DirectUpdateClient(BuildConfig.API_ORIGIN).download(catalog, new File(activity.getCacheDir(), "updates"), cancellation);
                // Verification throws on a mismatch, so failed runs instead and pending never
                // points at an unverified file.
                new ApkUpdateVerifier(activity.getPackageManager()).verify(apk, catalog, cancellation);
                main.post(() -> { running = null; if (destroyed) return; pending = apk; install(); });
            } catch (Exception error) { failed(cancellation, "Güncelleme indirilemedi", error); }
        });
    }

    /** Asks once for the unknown-sources permission; onActivityResult and onResume carry on. */
    private void install() {
        if (pending == null || destroyed) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // The second refusal shows a message instead of reopening settings. pending stays set,
            // so onResume still installs if the permission is granted later.
            if (askedPermission) { message("Kurulum izni gerekli", "Bilinmeyen kaynaklardan yükleme iznini verince güncelleme kurulur."); return; }
            askedPermission = true;
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + BuildConfig.APPLICATION_ID)), INSTALL_PERMISSION);
            return;
        }
        // pending is cleared before the installer starts, so the next onResume does not launch it
        // a second time.
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, pending); pending = null;
        // The read grant lets the installer open the content URI that the FileProvider produced.
        activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /**
     * The class is compared exactly, so IOException subclasses such as SocketTimeoutException or
     * UnknownHostException get the connection text rather than their own message.
     */
    private void failed(DirectUpdateClient.Cancellation cancellation, String title, Exception error) {
        // DirectUpdateCatalog, DirectUpdateClient and ApkUpdateVerifier throw plain IOExceptions
        // with Turkish texts; anything else gets the connection text.
        String body = error.getClass() == IOException.class ? error.getMessage() : "Güncelleme sunucusuna ulaşılamadı. Bağlantını kontrol edip tekrar dene.";
        // A job cancelled by onDestroy still clears running but shows nothing.
        main.post(() -> { running = null; if (!destroyed && !cancellation.cancelled()) message(title, body); });
    }

    private void message(String title, String body) { Design.dialog(activity, title, body, "Tamam", null, false); }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { if (requestCode == INSTALL_PERMISSION) install(); }

    @Override public void onResume() { if (pending != null && activity.getPackageManager().canRequestPackageInstalls()) install(); }

    /**
     * destroyed is set first so callbacks already posted drop out. The current job is then
     * cancelled, and shutdownNow interrupts the worker thread.
     */
    @Override public void onDestroy() { destroyed = true; DirectUpdateClient.Cancellation current = running; if (current != null) current.cancel(); worker.shutdownNow(); }
}
