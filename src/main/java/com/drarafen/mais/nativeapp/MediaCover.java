/*
 * Adds a 120dp cover frame to a layout at once, with a padded wave glyph as placeholder. When the
 * address is not empty and PlatformApi.storageUri accepts it, the image is fetched and decoded on
 * the given executor and swapped in on the UI thread. Every failure is swallowed, so the
 * placeholder is the fallback.
 */
package com.drarafen.mais.nativeapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;

/**
 * A square song cover. Only media addresses that PlatformApi.storageUri accepts are fetched;
 * anything else keeps the plain placeholder.
 */
final class MediaCover {
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes. It is tested against the declared length and again
     * against the bytes actually read.
     */
    static final int MAX_COVER = 5 * 1024 * 1024;
    private MediaCover() { }

    static void add(Activity activity, LinearLayout box, String coverUrl, String title, ExecutorService executor) {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP); view.setContentDescription(title); view.setClipToOutline(true);
        view.setBackground(Design.surface(activity, Design.FIELD, Design.LINE, 16)); view.setImageDrawable(new Glyph("wave", Design.ACCENT));
        // The 36dp padding shrinks the glyph inside the frame. It is removed when a bitmap arrives
        // so the image fills the frame.
        int padding = Design.dp(activity, 36); view.setPadding(padding, padding, padding, padding);
        box.addView(view, new LinearLayout.LayoutParams(Design.dp(activity, 120), Design.dp(activity, 120)));
        final URI uri;
        // The placeholder is already added, so an empty or refused address simply returns with it
        // in place.
        try { if (coverUrl.isEmpty()) return; uri = PlatformApi.storageUri(coverUrl); } catch (IllegalArgumentException ignored) { return; }
        executor.execute(() -> {
            try {
                Bitmap bitmap = fetch(uri);
                // The bitmap is set only if the activity still exists.
                activity.runOnUiThread(() -> { if (!activity.isDestroyed()) { view.setPadding(0, 0, 0, 0); view.setImageBitmap(bitmap); } });
            } catch (Exception ignored) { /* the placeholder stays */ }
        });
    }

    private static Bitmap fetch(URI uri) throws IOException {
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
        // Redirects are not followed, so the image comes only from the checked host.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(15_000); c.setReadTimeout(20_000);
        try {
            // A length of -1 means the length is unknown and passes here. The byte count in the
            // loop still enforces the cap.
            if (c.getResponseCode() != 200 || c.getContentLengthLong() > MAX_COVER) throw new IOException("Kapak alınamadı.");
            try (InputStream input = c.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int count;
                // The test runs before each write, so with 5,240,000 bytes held, a full 8192-byte
                // chunk would pass 5,242,880 and throws.
                while ((count = input.read(buffer)) != -1) { if (output.size() + count > MAX_COVER) throw new IOException("Kapak çok büyük."); output.write(buffer, 0, count); }
                Bitmap bitmap = BitmapFactory.decodeByteArray(output.toByteArray(), 0, output.size());
                // decodeByteArray returns null for data it can't read as an image.
                if (bitmap == null) throw new IOException("Kapak okunamadı.");
                return bitmap;
            }
        } finally { c.disconnect(); }
    }
}
