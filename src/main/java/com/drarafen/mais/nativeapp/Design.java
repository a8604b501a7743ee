/*
 * Builds the app's views in code from a fixed color palette, dp conversion, typefaces cached from
 * assets, and helpers for styled text, columns, spacers, divider rules, section headers, a
 * three-cell stats row and a bottom-anchored dialog. Most helpers append to the `LinearLayout`
 * they are given, so the order of calls sets the order on screen. `enter` and `error` animate only
 * when `motion` allows it, which reads a flag stored in shared preferences. The typeface cache is
 * one static map shared by every caller.
 */
package com.drarafen.mais.nativeapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

final class Design {
    static final int BG = 0xFF101113;
    static final int SURFACE = 0xFF1A1B1F;
    static final int SAND = 0xFFEBCDB4;
    static final int INK = 0xFFF2EBE1;
    static final int MUTED = 0xFFB0ADA8;
    static final int LINE = 0xFF33353B;
    static final int ACCENT = 0xFFFF896F;
    static final int FIELD = 0xFF131518;

    /**
     * The cache is keyed by the asset file name under `fonts/`, and each name's Typeface is kept
     * for the life of the process.
     */
    private static final Map<String, Typeface> fonts = new HashMap<>();

    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, 12dp becomes 33px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The first request for a name loads the font from assets, and later requests reuse the cached
     * object.
     */
    static Typeface font(Context context, String name) {
        if (!fonts.containsKey(name)) {
            fonts.put(name, Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf"));
        }
        return fonts.get(name);
    }

    /**
     * Motion is allowed only if system animators are enabled and the `reduce_motion` preference in
     * `mais_visual` is not set to true.
     */
    static boolean motion(Context context) {
        return ValueAnimator.areAnimatorsEnabled()
                && !context.getSharedPreferences("mais_visual", Context.MODE_PRIVATE)
                        .getBoolean("reduce_motion", false);
    }

    /**
     * The stroke is always 1dp wide, and the radius is given in dp.
     */
    static GradientDrawable surface(Context context, int fill, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    /**
     * The size is in sp and also picks the font: 20 or more uses Editorial with no extra line
     * spacing, 12 or less uses Semibold with wide tracking, and anything else uses Body. For
     * example, 14 gets Body, -0.012 letter spacing and 4dp of extra line spacing.
     */
    static TextView text(Context context, String value, float size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setTypeface(font(context, size >= 20 ? "Editorial" : size <= 12 ? "Semibold" : "Body"));
        view.setLetterSpacing(size <= 12 ? .08f : -.012f);
        view.setLineSpacing(dp(context, size >= 20 ? 0 : 4), 1f);
        return view;
    }

    /**
     * A 10sp label gets Semibold from `text`; its tracking is then widened beyond the 0.08 that
     * `text` gives small sizes.
     */
    static TextView kicker(Context context, String value) {
        TextView view = text(context, value, 10, ACCENT);
        view.setLetterSpacing(.16f);
        return view;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * The spacer is 1px wide and `h` dp tall, so it only adds vertical space in a vertical layout.
     */
    static void gap(LinearLayout layout, int h) {
        layout.addView(new View(layout.getContext()), new LinearLayout.LayoutParams(1, dp(layout.getContext(), h)));
    }

    static void rule(LinearLayout layout) {
        View view = new View(layout.getContext());
        view.setBackgroundColor(LINE);
        layout.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, dp(layout.getContext(), 1)));
    }

    /**
     * The view starts transparent and 12dp low, then eases into place over 340ms after `delay` ms;
     * when motion is off, the view is left as it is.
     */
    static void enter(View view, int delay) {
        if (!motion(view.getContext())) return;
        view.setAlpha(0f);
        view.setTranslationY(dp(view.getContext(), 12));
        view.animate().alpha(1f).translationY(0).setStartDelay(delay).setDuration(340)
                .setInterpolator(new DecelerateInterpolator(1.7f)).start();
    }

    /**
     * Appends, in this order: a 24dp gap, the number and title row, a 10dp gap, a rule, and an
     * 18dp gap.
     */
    static void section(LinearLayout layout, String number, String title) {
        Context context = layout.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView mark = text(context, number, 12, ACCENT);
        mark.setTypeface(font(context, "Bold"));
        row.addView(mark, new LinearLayout.LayoutParams(dp(context, 36), dp(context, 22)));
        // Weight 1 lets the title fill what the 36dp number column leaves.
        row.addView(kicker(context, title), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        gap(layout, 24);
        layout.addView(row);
        gap(layout, 10);
        rule(layout);
        gap(layout, 18);
    }

    /**
     * Three equal-weight cells show the pending, reviewed and total counts, and pending alone is
     * drawn in the accent color.
     */
    static void stats(LinearLayout layout, int pending, int reviewed, int total) {
        Context context = layout.getContext();
        LinearLayout row = new LinearLayout(context);
        int[] values = {pending, reviewed, total};
        String[] labels = {"BEKLEYEN", "İNCELENEN", "TOPLAM"};
        for (int index = 0; index < 3; index++) {
            LinearLayout cell = column(context);
            cell.setPadding(dp(context, 14), dp(context, 13), dp(context, 14), dp(context, 12));
            cell.setBackground(surface(context, SURFACE, LINE, 14));
            cell.addView(text(context, String.valueOf(values[index]), 27, index == 0 ? ACCENT : INK));
            gap(cell, 6);
            cell.addView(text(context, labels[index], 8.5f, MUTED));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            // Margins of 4dp go only on inner edges, so the outer cells line up with the layout's
            // edges and neighbours sit 8dp apart.
            params.setMargins(index == 0 ? 0 : dp(context, 4), 0, index == 2 ? 0 : dp(context, 4), 0);
            row.addView(cell, params);
        }
        layout.addView(row);
        gap(layout, 4);
    }

    static void haptic(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    /**
     * Shakes the view left 5dp, right 5dp, left 3dp and back to 0 over 280ms.
     */
    static void error(View view) {
        if (!motion(view.getContext())) return;
        ObjectAnimator.ofFloat(view, "translationX", 0, dp(view.getContext(), -5), dp(view.getContext(), 5), dp(view.getContext(), -3), 0)
                .setDuration(280).start();
    }

    /**
     * A danger dialog uses the shield glyph and a DANGER button and adds a cancel button;
     * otherwise there is a single PRIMARY button.
     */
    static void dialog(Activity activity, String title, String body, String action, Runnable run, boolean danger) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column(activity);
        root.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 20));
        root.setBackground(surface(activity, SURFACE, LINE, 26));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(new GlyphView(activity, danger ? "shield" : "mark", ACCENT), new LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 28)));
        TextView label = kicker(activity, "MAİS / " + (danger ? "ONAY" : "BİLGİ"));
        label.setPadding(dp(activity, 12), 0, 0, 0);
        header.addView(label);
        root.addView(header);
        gap(root, 18);
        root.addView(text(activity, title, 28, INK));
        gap(root, 14);
        TextView message = text(activity, body, 14, MUTED);
        message.setTextIsSelectable(true);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(message);
        root.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gap(root, 18);
        MotionButton primary = new MotionButton(activity, action, danger ? MotionButton.Kind.DANGER : MotionButton.Kind.PRIMARY, danger ? "check" : "arrow");
        // The dialog is dismissed before `run` executes, and a null `run` just closes it.
        primary.setOnClickListener(view -> { dialog.dismiss(); if (run != null) run.run(); });
        root.addView(primary, new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 54)));
        if (danger) {
            gap(root, 8);
            MotionButton cancel = new MotionButton(activity, "Vazgeç", MotionButton.Kind.QUIET, "close");
            cancel.setOnClickListener(view -> dialog.dismiss());
            root.addView(cancel, new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 48)));
        }
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // `getWindow` can return null, so the sizing below is skipped in that case.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(.68f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(MATCH_PARENT, WRAP_CONTENT);
            WindowManager.LayoutParams params = window.getAttributes();
            // The width leaves 24dp of the screen unused, and with BOTTOM gravity the `y` value
            // lifts the dialog 16dp off the bottom edge.
            params.width = activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24);
            params.y = dp(activity, 16);
            window.setAttributes(params);
        }
        dialog.show();
        // Long messages scroll once they pass 45% of the screen height.
        int maxHeight = activity.getResources().getDisplayMetrics().heightPixels * 45 / 100;
        // This is posted so that it runs after layout, when the height is known. For example, on a
        // 2000px-tall screen the limit is 900px, so a 1200px message gets a 900px scroller.
        message.post(() -> {
            if (message.getHeight() > maxHeight) {
                scroller.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, maxHeight));
            }
        });
        enter(root, 0);
    }
}
