/*
 * Runs the app under Robolectric and checks one full song upload from the Profil tab, with
 * Stub.start() before each test and Stub.stop() after it. The test signs in by e-mail, then picks
 * an MP3 and a PNG cover through a local document provider. It fills in the form and is first
 * stopped by the consent dialog. Once the rights box is ticked, it checks that the song shows on
 * the profile with one credit fewer and reaches the Müzik queue with a cover bitmap 2 pixels wide.
 */
package com.drarafen.mais.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Song upload from Profil against the stub's platform and storage. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /** The device's document picker: names each picked document by its last path segment. */
    public static final class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME }); cursor.addRow(new Object[] { uri.getLastPathSegment() }); return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A small PNG; the last assertion expects the decoded cover bitmap to be 2 pixels wide.
     */
    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP435kPRAwQCgA5UgfdY6BTXgAAAABJRU5ErkJggg==", Base64.DEFAULT);
    private MainActivity activity; private View root;

    @Before public void start() throws Exception {
        Stub.start(); Robolectric.setupContentProvider(Documents.class, "docs");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get(); root = activity.getWindow().getDecorView();
    }
    @After public void stop() { Stub.stop(); }

    /** Picks a document; the copy waits at its first read until the test has set what the device reports for it. */
    private void pick(String button, String name, byte[] bytes, String durationMs) throws Exception {
        // The latch holds the app's copy at its first read, so the cache file exists but stays
        // empty until the test releases it.
        Uri uri = Uri.parse("content://docs/" + name); CountDownLatch gate = new CountDownLatch(1);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FilterInputStream(new ByteArrayInputStream(bytes)) {
            // InterruptedException is wrapped because read may only throw IOException.
            @Override public int read(byte[] buffer, int offset, int length) throws IOException { try { gate.await(); } catch (InterruptedException e) { throw new IOException(e); } return super.read(buffer, offset, length); }
        });
        Ui.tap(root, button);
        // The tap must have started an activity for result; that request is answered with
        // RESULT_OK and the picked URI as data.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        File[] copy = new File[1];
        // Only a zero-length file matches, which is the copy still waiting at the latch; when the
        // cover is picked, the finished 300000-byte MP3 copy is skipped.
        Ui.waitFor("copy of " + name, () -> { File[] files = activity.getCacheDir().listFiles((dir, file) -> file.startsWith("mais-platform-")); if (files != null) for (File file : files) if (file.length() == 0) copy[0] = file; return copy[0] != null; });
        // Duration metadata is registered on the copy's path before release so the app can read
        // it; null, as for the cover, registers none.
        if (durationMs != null) ShadowMediaMetadataRetriever.addMetadata(copy[0].getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        // Releasing the latch lets the copy go on past its first read.
        gate.countDown();
    }

    @Test public void pickedSongWithCoverReachesTheQueue() throws Exception {
        Ui.tap(root, "Profil"); Ui.tap(root, "E-postayla giriş yap");
        PlatformTest.type(root, "E-POSTA ADRESİN", "deniz@mais.example"); PlatformTest.type(root, "ŞİFREN", "deniz-sifre"); Ui.tap(root, "Hesabına giriş yap");
        Ui.waitFor("profile", () -> Ui.text(root).contains("3 yükleme hakkı"));
        Ui.tap(root, "Yeni parça yükle");
        // 95000 ms is 95 s, which the form shows as 1:35.
        pick("MP3 veya WAV seç", "yaz-aksami.mp3", new byte[300_000], "95000"); Ui.waitFor("audio", () -> Ui.text(root).contains("yaz-aksami.mp3 · 1:35"));
        pick("Kapak görseli seç", "kapak.png", PNG, null); Ui.waitFor("cover", () -> Ui.text(root).contains("kapak.png"));
        PlatformTest.type(root, "PARÇA ADI", "Yaz Akşamı"); PlatformTest.type(root, "ŞARKI SÖZLERİ / LRC (İSTEĞE BAĞLI)", "[00:01]Sıcak bir akşam");
        Ui.tap(root, "Pop"); Ui.tap(root, "Trap");
        // The first submit is without the rights checkbox, so only the consent dialog appears and
        // the picked file must still be shown.
        Ui.tap(root, "Parçayı sıraya ekle"); Ui.waitForDialog("Yayın iznini onayla"); Ui.closeDialog();
        assertTrue(Ui.text(root).contains("yaz-aksami.mp3"));
        ((CheckBox) Ui.find(root, "Bu parçayı paylaşma hakkına sahibim ve müzik odasında yayınlanmasına izin veriyorum.")).setChecked(true);
        Ui.tap(root, "Parçayı sıraya ekle"); Ui.waitForDialog("Parçan sıraya eklendi"); Ui.closeDialog();
        // The count goes from 3 to 2 because the server's createSong takes one credit.
        Ui.waitFor("own song", () -> Ui.text(root).contains("Yaz Akşamı") && Ui.text(root).contains("2 yükleme hakkı"));
        Ui.tap(root, "Müzik"); Ui.waitFor("queue", () -> Ui.text(root).contains("Yaz Akşamı"));
        // The cover loads after the queue text shows, so the test polls until the drawable is a
        // BitmapDrawable.
        Ui.waitFor("cover image", () -> cover("Yaz Akşamı").getDrawable() instanceof BitmapDrawable);
        assertEquals(2, ((BitmapDrawable) cover("Yaz Akşamı").getDrawable()).getBitmap().getWidth());
    }

    private ImageView cover(String title) {
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches views whose content description contains the
        // title, ignoring case; the first ImageView among them is taken as the cover.
        java.util.ArrayList<View> found = new java.util.ArrayList<>(); root.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (view instanceof ImageView) return (ImageView) view;
        throw new AssertionError("No cover for " + title);
    }
}
