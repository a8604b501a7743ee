/*
 * Draws one glyph at rest (phase 0), centred in the largest square that fits the view and scaled
 * so the 24-unit grid fills that square; accessibility services skip the view.
 */
package com.drarafen.mais.nativeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

final class GlyphView extends View {
    private final String name; private final int color;
    GlyphView(Context context, String name, int color) { super(context); this.name=name; this.color=color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); float s=Math.min(getWidth(),getHeight()); canvas.save(); canvas.translate((getWidth()-s)/2f,(getHeight()-s)/2f); canvas.scale(s/24f,s/24f); Glyph.draw(canvas,name,color,0); canvas.restore(); }
}
