/*
 * Draws a static vinyl record centred in the view, excluded from accessibility. It draws a filled
 * disc, thin groove rings, a coloured label and a small centre dot.
 */
package com.drarafen.mais.nativeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Decorative drawing in Design's colours. RECORD is a vinyl record with grooves and a label.
 */
final class StudioArt extends View {
    enum Mode { RECORD }
    private final Mode mode;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    StudioArt(Context context, Mode mode) { super(context); this.mode = mode; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode != Mode.RECORD) return;
        // The radius is half the shorter side minus a 4dp margin, so the strokes are not clipped
        // at the edges.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(getWidth(), getHeight()) / 2f - Design.dp(getContext(), 4);
        // Views too small for the margin draw nothing.
        if (r <= 0) return;
        paint.setStyle(Paint.Style.FILL); paint.setColor(Design.FIELD); canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Design.dp(getContext(), 1)); paint.setColor(Design.LINE);
        // Rings start at 45% of the radius and step 6dp outward. With r = 100px at density 1 they
        // fall at 45, 51, … 99.
        for (float groove = r * .45f; groove < r; groove += Design.dp(getContext(), 6)) canvas.drawCircle(cx, cy, groove, paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(Design.ACCENT); canvas.drawCircle(cx, cy, r * .32f, paint);
        paint.setColor(Design.SAND); canvas.drawCircle(cx, cy, r * .06f, paint);
    }
}
