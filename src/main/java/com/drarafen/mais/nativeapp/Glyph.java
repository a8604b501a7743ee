/*
 * Draws named line icons on a 24-by-24 unit grid, each with an optional motion driven by a phase
 * value t. At t = 0 every transform and offset reduces to nothing, so the icon is drawn at rest.
 * The Drawable maps its bounds onto the grid and delegates to the static draw, which GlyphView
 * also calls with its own canvas. The static draw first applies a transform chosen by name, then
 * draws the shape chosen by the switch.
 */
package com.drarafen.mais.nativeapp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

final class Glyph extends Drawable {
    final String name;
    private int color;
    /**
     * Animation phase passed as t to the static draw; 0 draws the rest pose.
     */
    float phase;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Glyph(String name, int color) {
        this.name = name;
        this.color = color;
    }

    @Override public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // The two scale factors differ when the bounds are not square, so the icon stretches:
        // bounds of 48 by 24 give scales of 2 and 1.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        draw(canvas, name, color, phase);
        canvas.restore();
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }

    static void draw(Canvas c, String name, int color, float t) {
        // A fresh Paint is made on every call; the stroke width of 1.65 is in grid units, so it
        // scales with the icon.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setColor(color);
        p.setStrokeWidth(1.65f);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        // This save and the restore at the end keep the motion transforms from leaking into the
        // caller's canvas state.
        c.save();
        // per-icon motion driven by the animation phase
        if (name.equals("refresh") || name.equals("sync")) c.rotate(270*t, 12, 12);
        if (name.equals("arrow") || name.equals("send")) c.translate(3 * t, 0);
        if (name.equals("back")) c.translate(-3 * t, 0);
        // sin(t*pi) rises and falls: at t = 0.5 the file lifts 2 units, and at t = 1 it is back at
        // rest.
        if (name.equals("file")) c.translate(0, (float) -Math.sin(t * Math.PI) * 2f);
        if (name.equals("close")) c.rotate(45*t, 12, 12);
        if (name.equals("plus")) c.rotate(90*t, 12, 12);
        // Scaling about (12, 12) keeps the centre fixed; at t = 1 the icon is 12 percent larger.
        if (name.equals("check") || name.equals("shield")) c.scale(1 + .12f*t, 1 + .12f*t, 12, 12);
        if (name.equals("lock")) c.rotate(-7*t, 12, 12);
        // Squashes vertically about the centre, to 85 percent of its height at t = 1.
        if (name.equals("eye")) c.scale(1,1-.15f*t,12,12);
        if (name.equals("calendar")) c.translate(0,-1.5f*t);
        switch (name) {
            case "spark":
                path.moveTo(12, 2); path.lineTo(14.5f, 9.5f); path.lineTo(22, 12);
                path.lineTo(14.5f, 14.5f); path.lineTo(12, 22); path.lineTo(9.5f, 14.5f);
                path.lineTo(2, 12); path.lineTo(9.5f, 9.5f); path.close(); c.drawPath(path, p); break;
            case "shield":
                path.moveTo(12, 2); path.lineTo(21, 6); path.lineTo(20, 15); path.quadTo(16, 21, 12, 23);
                path.quadTo(8, 21, 4, 15); path.lineTo(3, 6); path.close(); c.drawPath(path, p); break;
            case "mark":
                // Filled instead of stroked; the style change affects only this call's local
                // Paint.
                p.setStyle(Paint.Style.FILL); path.moveTo(3,20); path.lineTo(3,4); path.lineTo(12,13);
                path.lineTo(21,4); path.lineTo(21,20); path.lineTo(17,20); path.lineTo(17,13);
                path.lineTo(12,18); path.lineTo(7,13); path.lineTo(7,20); path.close(); c.drawPath(path,p); break;
            case "lock":
                // The body is stroked, the shackle is the upper half of a circle (start 180, sweep
                // 180), and the keyhole dot is filled after the style switch.
                c.drawRoundRect(5,10,19,21,3,3,p); c.drawArc(8,2,16,16,180,180,false,p); p.setStyle(Paint.Style.FILL);
                c.drawCircle(12,15,1.3f,p); break;
            case "refresh": case "sync":
                // An open arc from 35 degrees sweeping 275 leaves a gap at the upper right, where
                // the arrowhead path sits.
                c.drawArc(4,4,20,20,35,275,false,p); path.moveTo(15,3); path.lineTo(20,4); path.lineTo(19,9); c.drawPath(path,p); break;
            case "eye":
                c.drawOval(2,5,22,19,p); c.drawCircle(12,12,3,p); break;
            case "person":
                // The head is a circle; the shoulders are the upper half of an oval whose lower
                // half extends past the grid to y = 28.
                c.drawCircle(12,7,4,p); c.drawArc(4,13,20,28,180,180,false,p); break;
            case "wave":
                for(int i=0;i<5;i++)
                {
                    // Resting bar heights; bar i sits at x = 4 + 4i, so the five bars span x = 4
                    // to 20.
                    float base = new float[]{4,12,18,10,5}[i];
                    // Heights shrink by up to 20 percent and wobble with a per-bar sine offset; at
                    // t = 0 the wobble is multiplied by 0, so bar 2 stays 18 units tall, from y =
                    // 3 to 21.
                    float h = base*(1-.2f*t)+(float)Math.sin(t*Math.PI+i)*t*4;
                    c.drawLine(4+i*4,12-h/2,4+i*4,12+h/2,p);
                } break;
            case "grid":
                // four tiles drifting apart from the centre
                for (int x = 0; x < 2; x++) {
                    for (int y = 0; y < 2; y++) {
                        float d = 1.2F*t;
                        float dx = x == 0 ? -d : d;
                        float dy = y == 0 ? -d : d;
                        // Each tile is a 7-unit square with its corner at 3 or 14; d moves it
                        // diagonally outward, by 1.2 units on each axis at t = 1.
                        c.drawRoundRect(x*11 + 3 + dx, y*11 + 3 + dy, x*11 + 10 + dx, y*11 + 10 + dy, 2f, 2f, p);
                    }
                }
                break;
            case "chevron": path.moveTo(6,9); path.lineTo(12,15); path.lineTo(18,9); c.drawPath(path,p); break;
            case "check": path.moveTo(5,12); path.lineTo(10,17); path.lineTo(20,6); c.drawPath(path,p); break;
            case "plus": c.drawLine(12,5,12,19,p); c.drawLine(5,12,19,12,p); break;
            case "close": c.drawLine(6,6,18,18,p); c.drawLine(18,6,6,18,p); break;
            case "arrow": case "send": c.drawLine(4,12,19,12,p); path.moveTo(13,5); path.lineTo(20,12); path.lineTo(13,19); c.drawPath(path,p); break;
            case "back": c.drawLine(20,12,4,12,p); path.moveTo(10,5); path.lineTo(3,12); path.lineTo(10,19); c.drawPath(path,p); break;
            case "file":
                path.moveTo(14,3); path.lineTo(5,3); path.lineTo(5,21); path.lineTo(19,21); path.lineTo(19,8); path.close();
                c.drawPath(path,p); c.drawLine(14,3,14,8,p); c.drawLine(14,8,19,8,p); c.drawLine(9,13,15,13,p); c.drawLine(9,17,13,17,p); break;
            case "calendar": c.drawRoundRect(3,5,21,21,3,3,p); c.drawLine(3,10,21,10,p); c.drawLine(8,2,8,7,p); c.drawLine(16,2,16,7,p); break;
            case "play": p.setStyle(Paint.Style.FILL); path.moveTo(7,4); path.lineTo(20,12); path.lineTo(7,20); path.close(); c.drawPath(path,p); break;
            case "pause": p.setStyle(Paint.Style.FILL); c.drawRoundRect(6,4,10,20,1,1,p); c.drawRoundRect(14,4,18,20,1,1,p); break;
            case "volume":
                path.moveTo(3,9); path.lineTo(7,9); path.lineTo(12,5); path.lineTo(12,19); path.lineTo(7,15); path.lineTo(3,15); path.close();
                // The sound arc runs from -65 degrees and sweeps 130, so it opens to the right of
                // the speaker.
                c.drawPath(path,p); c.drawArc(12,5,22,19,-65,130,false,p); break;
            default:
                // Any name without a case lands here, and such names also match none of the motion
                // transforms above.
                c.drawCircle(12,12,8,p); c.drawLine(12,8,12,15,p); p.setStyle(Paint.Style.FILL); c.drawCircle(12,5,1,p); break;
        }
        c.restore();
    }
}
