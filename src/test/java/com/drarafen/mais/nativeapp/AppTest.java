/*
 * Robolectric tests that start MainActivity and act through its real views, checking texts,
 * selected tabs, back navigation and the motion preference.
 */
package com.drarafen.mais.nativeapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void startShowsDiscoverAndNavigates() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        String discover = Ui.text(root);
        // The whole text of the discover screen is the failure message, so a failing run shows
        // what was actually drawn.
        assertTrue(discover, discover.contains("Birlikte dinliyoruz.") && discover.contains("Top 10 parçayı keşfet") && discover.contains("Sizden Gelenler"));
        assertTrue(Ui.find(root, "Keşfet").isSelected());
        // The dialog is closed before the music text is read.
        Ui.tap(root, "Müzik"); Ui.closeDialog();
        assertTrue(Ui.text(root).contains("CANLI YAYIN"));
        Ui.tap(root, "Profil");
        assertTrue(Ui.text(root).contains("Hesabını bağla.")); assertTrue(Ui.find(root, "Profil").isSelected());
        // Back from profile returns to discover rather than closing the activity.
        activity.onBackPressed();
        assertTrue(Ui.text(root).contains("Birlikte dinliyoruz."));
    }

    @Test public void appScreenWritesMotionPreferenceAndOpensTexts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Ui.tap(root, "Uygulama");
        // The version text comes from BuildConfig, so this expectation must change with each
        // version name.
        assertTrue(Ui.text(root).contains("Sürüm 0.4.2-domain"));
        CheckBox reduce = (CheckBox) Ui.find(root, "Hareketi azalt");
        // Motion is on by default. A single click writes reduce_motion, which turns Design.motion
        // off.
        assertTrue(Design.motion(activity)); reduce.performClick();
        assertTrue(activity.getSharedPreferences("mais_visual", Context.MODE_PRIVATE).getBoolean("reduce_motion", false));
        assertFalse(Design.motion(activity));
        Ui.tap(root, "Kullanım şartları");
        // The terms open in a dialog read from the raw resource.
        assertTrue(Ui.dialog(), Ui.dialog().contains("MAİS kullanım şartları"));
    }
}
