/*
 * Renders the app's start screen to a PNG file. It starts the stub and builds MainActivity on a
 * 411×860 dp xhdpi screen with native graphics. For three seconds it idles the main looper every
 * 50 ms, so startup answers can be drawn. It then draws the decor view into an ARGB_8888 bitmap
 * and writes it to the path in the "screen" system property, which defaults to target/screen.png.
 * Finally it prints that path and the visible text.
 */
package com.drarafen.mais.nativeapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's launcher (README): the host's part only. It starts MainActivity under
 * Robolectric against stubs/, lets it settle and writes what it shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        Stub.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 3000;
        // Real time passes between idles, so results that arrive from other threads get their
        // main-thread work run before the capture.
        while (System.currentTimeMillis() < end) { Ui.idle(); Thread.sleep(50); }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screen", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen written to " + file.getAbsolutePath() + "\n" + Ui.text(root));
    }
}
