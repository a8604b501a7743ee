/*
 * A custom Button takes its colours, ripple background, leading icon and press animation from a
 * Kind. The static kind() and icon() helpers choose the Kind and icon by matching keywords in the
 * label after lowercasing it with Turkish rules. The constructor sets typography and padding,
 * attaches a Google drawable or a Glyph for most kinds, and then calls style(). setSelected()
 * reruns style() so that selected NAV and DAY buttons repaint. A touch-down shrinks the view and
 * starts the feedback animator, whose phase drives both the glyph and a ring drawn in onDraw();
 * busy() disables the view and spins an arc in the same onDraw(). NAV and icon-only buttons skip
 * normal text drawing and paint their own glyphs.
 */
package com.drarafen.mais.nativeapp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;

import java.util.Locale;

public final class MotionButton extends Button {
    /**
     * Kind sets the fill, stroke, text colour, corner radius, press scale and animation durations
     * across style(), onTouchEvent() and onDraw().
     */
    enum Kind { PRIMARY, OUTLINE, QUIET, DANGER, FILE, REFRESH, MEDIA, NAV, GOOGLE, DAY }
    private final Kind kind;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * icon names the glyph to draw. glyph stays null for GOOGLE, NAV, DAY and icon-only buttons,
     * which is why animateGlyph() checks it before use.
     */
    private final String icon; private Glyph glyph;
    /**
     * feedback moves phase from 0 up to 1 and back on each press. working spins the busy arc.
     * While busy is true, press animations are blocked.
     */
    private ValueAnimator feedback, working; private float phase; private boolean busy;

    MotionButton(Context context, String label, Kind kind, String icon) {
        super(context); this.kind = kind; this.icon = icon; setText(label); setAllCaps(false);
        setTypeface(Design.font(context, "Semibold")); setTextSize(14); setLetterSpacing(-.015f);
        setMinHeight(Design.dp(context, 54)); setMinimumHeight(Design.dp(context, 54));
        setMinWidth(0); setMinimumWidth(0); setStateListAnimator(null); setIncludeFontPadding(false);
        setElevation(0); setGravity(Gravity.CENTER); setPadding(Design.dp(context, 18), Design.dp(context, 10), Design.dp(context, 18), Design.dp(context, 10));
        // iconOnly() reads getText(), so setText(label) above must run before this branch. The
        // Glyph tint matches the text colour style() later picks: BG on PRIMARY, ACCENT on DANGER,
        // INK otherwise.
        if (kind == Kind.GOOGLE) {
            setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            Drawable g = getResources().getDrawable(R.drawable.google_g, context.getTheme()); g.setBounds(0, 0, Design.dp(context, 20), Design.dp(context, 20));
            setCompoundDrawablesRelative(g, null, null, null); setCompoundDrawablePadding(Design.dp(context, 12));
        } else if (kind != Kind.NAV && kind != Kind.DAY && !iconOnly()) {
            glyph = new Glyph(icon, kind == Kind.PRIMARY ? Design.BG : kind == Kind.DANGER ? Design.ACCENT : Design.INK);
            glyph.setBounds(0, 0, Design.dp(context, 20), Design.dp(context, 20));
            setCompoundDrawablesRelative(glyph, null, null, null); setCompoundDrawablePadding(Design.dp(context, 12));
        }
        style();
        // The node reports itself as a plain Button and mirrors the selection, so accessibility
        // services can announce the selected NAV or DAY state.
        setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
                info.setSelected(isSelected());
            }
        });
    }
    Kind kind() { return kind; }
    boolean isBusy() { return busy; }

    static Kind kind(String label, boolean primary) {
        if (label.equals("\u2161") || label.equals("\u25b6") || label.equals("\u221210") || label.equals("+10")) return Kind.MEDIA;
        String t = label.toLowerCase(new Locale("tr"));
        if (t.contains("google ile")) return Kind.GOOGLE;
        if (t.contains("mp3 seç")) return Kind.FILE;
        if (t.contains("sıfırla") || t.contains("kaldır") || t.contains("temizle")) return Kind.DANGER;
        if (t.contains("yenile") || t.contains("eşitle") || t.contains("kontrol et")) return Kind.REFRESH;
        if (t.contains("dinle") || t.equals("ses")) return Kind.MEDIA;
        return primary ? Kind.PRIMARY : Kind.OUTLINE;
    }

    /**
     * The first match wins. For example, "Kaydet ve gönder" returns "send" because gönder is
     * tested before kaydet. Labels that match nothing get "arrow".
     */
    static String icon(String label) {
        String t = label.toLowerCase(new Locale("tr")); if (t.contains("mp3")) return "file"; if (t.contains("gönder")) return "send";
        if (t.contains("giriş")) return "lock"; if (t.contains("kaydet") || t.contains("onayla") || t.contains("dinlendi")) return "check";
        if (t.contains("yenile") || t.contains("eşitle") || t.contains("kontrol")) return "refresh";
        if (t.contains("gizlilik") || t.contains("şart") || t.contains("aydınlatma")) return "shield";
        if (t.contains("gün seç") || t.contains("tarih")) return "calendar"; if (t.contains("geri") || t.contains("dön") || t.contains("çıkış")) return "back";
        if (t.contains("dinle")) return "play"; if (t.contains("hesap ekle")) return "plus";
        if (t.contains("kaldır") || t.contains("temizle") || t.contains("sıfırla") || t.contains("kapat")) return "close";
        return "arrow";
    }

    /**
     * Returns true when the label is replaced by a glyph or short centred text: every NAV, a QUIET
     * with empty text, or a MEDIA whose text exactly equals one of the six listed values. Unlike
     * kind(), this uses exact matches with no lowercasing.
     */
    private boolean iconOnly() {
        String t = getText() == null ? "" : getText().toString();
        return kind == Kind.NAV || (kind == Kind.QUIET && t.isEmpty()) || (kind == Kind.MEDIA && (t.equals("\u2161")
                || t.equals("\u25b6") || t.equals("\u221210") || t.equals("+10")
                || t.equals("Ses") || t.equals("Kapat")));
    }

    private void style() {
        if (kind == null) return; // kind is still null while the superclass constructor runs.
        // A colour of 0 means a transparent fill or no stroke. The NAV and DAY fills depend on
        // isSelected(), so selection changes must restyle.
        int fill = kind == Kind.PRIMARY ? Design.ACCENT : kind == Kind.DAY ? (isSelected() ? Design.ACCENT : 0) : kind == Kind.GOOGLE ? 0xFF131314 : kind == Kind.DANGER ? 0xFF271C1B : kind == Kind.NAV ? (isSelected() ? 0xFF2E211E : Design.BG) : kind == Kind.QUIET ? 0 : Design.SURFACE;
        int stroke = kind == Kind.PRIMARY ? Design.ACCENT : kind == Kind.GOOGLE ? 0xFF8E918F : kind == Kind.DANGER ? 0xFF68483F : kind == Kind.NAV || kind == Kind.QUIET || kind == Kind.DAY ? 0 : Design.LINE;
        setTextColor(kind == Kind.PRIMARY || (kind == Kind.DAY && isSelected()) ? Design.BG : kind == Kind.DANGER ? Design.ACCENT : kind == Kind.NAV ? (isSelected() ? Design.ACCENT : Design.MUTED) : Design.INK);
        float radius = kind == Kind.NAV ? 18f : kind == Kind.GOOGLE ? 8f : kind == Kind.DAY ? 12f : 16f;
        android.graphics.drawable.GradientDrawable rippleBase = Design.surface(getContext(), fill, stroke, radius);
        android.graphics.drawable.GradientDrawable mask = Design.surface(getContext(), Color.WHITE, Color.WHITE, radius);
        // The white mask only clips the ripple to the same rounded shape. PRIMARY gets a dark
        // translucent ripple over its accent fill; every other kind gets a different translucent
        // colour.
        setBackground(new RippleDrawable(ColorStateList.valueOf(kind == Kind.PRIMARY ? 0x30101113 : 0x30FF896F), rippleBase, mask));
        invalidate();
    }

    /**
     * Button's own construction may call setSelected() before kind is assigned, so style() runs
     * only once kind exists.
     */
    @Override public void setSelected(boolean selected) { super.setSelected(selected); if (kind != null) style(); }

    /**
     * Press animations run only while the button is enabled and not busy. The event always reaches
     * super, so clicks and the ripple keep working. On a press, MEDIA shrinks to 92%, FILE moves
     * down 2dp and NAV moves up 2dp. Release or cancel springs back with an overshoot even when
     * the down animation was skipped.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled() && !busy) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Design.haptic(this);
                if (Design.motion(getContext())) {
                    float scale=kind == Kind.MEDIA ? .92f : kind == Kind.GOOGLE ? .987f : kind == Kind.NAV ? .96f : kind == Kind.DANGER ? .985f : .974f;
                    animate().scaleX(scale).scaleY(scale).translationY(kind == Kind.FILE ? Design.dp(getContext(), 2) : kind == Kind.NAV ? Design.dp(getContext(), -2) : 0).setDuration(85).setInterpolator(new DecelerateInterpolator()).start(); animateGlyph();
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                animate().scaleX(1f).scaleY(1f).translationY(0).setDuration(kind == Kind.MEDIA ? 360 : 260)
                        .setInterpolator(new OvershootInterpolator(kind == Kind.GOOGLE ? .5f : 1.15f)).start();
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Any running feedback is cancelled first, so only one animator writes phase. The value goes
     * 0→1→0 over 340 ms by default, 650 ms for REFRESH and 420 ms for FILE.
     */
    private void animateGlyph() {
        if (feedback != null) feedback.cancel(); feedback = ValueAnimator.ofFloat(0, 1, 0)
                .setDuration(kind == Kind.REFRESH ? 650 : kind == Kind.FILE ? 420 : 340);
        feedback.setInterpolator(new AccelerateDecelerateInterpolator());
        feedback.addUpdateListener(a -> { phase = (float) a.getAnimatedValue();
            if (glyph != null) { glyph.phase = kind == Kind.GOOGLE ? 0 : phase; glyph.invalidateSelf(); } invalidate(); });
        feedback.start();
    }

    /**
     * busy(true) disables the button and dims it to 74% alpha. The old spinner is cancelled before
     * a new one starts, so repeated calls keep a single animator. The spinner turns 0–360 every
     * 950 ms until busy(false) or detach.
     */
    void busy(boolean value) {
        busy = value; setEnabled(!value); setAlpha(value ? .74f : 1); if (working != null) { working.cancel(); working = null; }
        if (value && Design.motion(getContext())) { working = ValueAnimator.ofFloat(0, 360); working.setRepeatCount(ValueAnimator.INFINITE); working.setDuration(950); working.setInterpolator(new LinearInterpolator()); working.addUpdateListener(a -> invalidate()); working.start(); }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        // NAV layout: a 22dp glyph centred horizontally 11dp from the top, and the label baseline
        // 12dp above the bottom. A 1.5dp dot at 5dp marks selection. Scaling by s/24 makes a
        // 24-unit drawing fill 22dp.
        if (kind == Kind.NAV) {
            ink.setColor(isSelected() ? Design.ACCENT : Design.MUTED);
            float s = Design.dp(getContext(), 22);
            canvas.save(); canvas.translate((getWidth() - s) / 2f, Design.dp(getContext(), 11)); canvas.scale(s / 24f, s / 24f);
            Glyph.draw(canvas, icon, ink.getColor(), phase); canvas.restore(); ink.setTypeface(Design.font(getContext(), isSelected() ? "Bold" : "Medium"));
            ink.setTextSize(getTextSize()); ink.setTextAlign(Paint.Align.CENTER); canvas.drawText(getText().toString(), getWidth() / 2f, getHeight() - Design.dp(getContext(), 12), ink);
            if (isSelected()) { ink.setColor(Design.ACCENT); canvas.drawCircle(getWidth() / 2f, Design.dp(getContext(), 5), Design.dp(getContext(), 1.5f), ink); }
            return;
        }
        if (iconOnly()) {
            // The two numeric skip labels are drawn as text, with the baseline 5dp below centre.
            // Other icon-only labels map to a glyph name, and an empty label falls back to icon.
            String label = getText().toString(); if (label.equals("\u221210") || label.equals("+10")) {
                ink.setColor(Design.INK); ink.setTypeface(Design.font(getContext(), "Semibold"));
                ink.setTextSize(Design.dp(getContext(), 14)); ink.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, getWidth() / 2f, getHeight() / 2f + Design.dp(getContext(), 5), ink); }
            else {
            String glyphName = label.isEmpty() ? icon : label.equals("\u2161") ? "pause" : label.equals("\u25b6") ? "play"
                    : label.equals("Ses") ? "volume" : "close";
            float s = Design.dp(getContext(), 22); canvas.save();
            canvas.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f); canvas.scale(s / 24f, s / 24f);
            Glyph.draw(canvas, glyphName, Design.INK, phase); canvas.restore(); }
        } else super.onDraw(canvas);
        // The ring's alpha is 110 × phase, so it peaks at 110 when phase reaches 1 and fades to
        // nothing. ink is shared with the branches above, so its style and alpha are reset
        // afterwards.
        if (phase > 0 && kind != Kind.GOOGLE) {
            ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(Design.dp(getContext(), 1));
            ink.setColor(kind == Kind.PRIMARY ? 0x55101113 : 0x99FF896F); ink.setAlpha((int) (110 * phase));
            float inset = Design.dp(getContext(), 4); canvas.drawRoundRect(inset, inset, getWidth() - inset, getHeight() - inset, Design.dp(getContext(), 13), Design.dp(getContext(), 13), ink);
            ink.setAlpha(255); ink.setStyle(Paint.Style.FILL);
        }
        // A 235-degree arc of radius 7dp is centred 26dp from the right edge and starts at
        // working's current angle. When working is null, the arc stays still at 0 degrees.
        if (busy) {
            ink.setColor(kind == Kind.PRIMARY ? Design.BG : Design.ACCENT); ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(Design.dp(getContext(), 2));
            float cx = getWidth() - Design.dp(getContext(), 26), cy = getHeight() / 2f, r = Design.dp(getContext(), 7);
            float angle = working == null ? 0 : (float) working.getAnimatedValue(); canvas.drawArc(cx - r, cy - r, cx + r, cy + r, angle, 235, false, ink); ink.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Cancelling both animators and any pending property animation stops them from invalidating a
     * view that is no longer attached.
     */
    @Override protected void onDetachedFromWindow() {
        if (feedback != null) feedback.cancel(); if (working != null) working.cancel();
        animate().cancel(); super.onDetachedFromWindow();
    }
}
