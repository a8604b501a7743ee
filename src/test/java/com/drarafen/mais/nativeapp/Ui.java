/*
 * Finds views by their exact text in a depth-first walk and taps them, running the main looper
 * after each click. It also polls conditions for up to 40 seconds, idling the looper each round,
 * so results posted back from worker threads get handled. Dialogs are read through Robolectric's
 * record of the latest one shown.
 */
package com.drarafen.mais.nativeapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Test helper: reads and taps the hand-built views as a user would. */
final class Ui {
    private Ui() { }

    /**
     * Visits a parent before its children, in child index order, and collects only shown
     * TextViews, so views that are hidden never match. The list passed in is filled and also
     * returned.
     */
    static List<TextView> views(View view, List<TextView> out) {
        if (view instanceof TextView && view.isShown()) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * Puts one view per line, so a contains() check only matches across two views if the searched
     * part includes a newline.
     */
    static String text(View root) {
        StringBuilder out = new StringBuilder();
        for (TextView view : views(root, new ArrayList<>())) out.append(view.getText()).append('\n');
        return out.toString();
    }

    /**
     * Clicks only the first exact match, then idles so the click's main-thread work has run before
     * the method returns.
     */
    static void tap(View root, String label) {
        for (TextView view : views(root, new ArrayList<>())) if (view.getText().toString().equals(label)) { view.performClick(); idle(); return; }
        fail("No view '" + label + "' in:\n" + text(root));
    }

    static TextView find(View root, String label) {
        for (TextView view : views(root, new ArrayList<>())) if (view.getText().toString().equals(label)) return view;
        throw new AssertionError("No view '" + label + "'");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, as the app's workers answer. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is tested after each idle and before the deadline check, so it is always
        // tried at least once.
        long end = System.currentTimeMillis() + 40_000;
        while (true) {
            idle(); if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static View dialogView() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** The text of the dialog shown last, or "" when none is showing. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog reads as "", so waitForDialog cannot match a dialog that is
        // already closed.
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /**
     * Dismisses only the most recent dialog; the idle lets its dismissal work run.
     */
    static void closeDialog() { Dialog dialog = ShadowDialog.getLatestDialog(); if (dialog != null) dialog.dismiss(); idle(); }

    static void waitForDialog(String part) { waitFor("dialog with '" + part + "'", () -> dialog().contains(part)); }
}
