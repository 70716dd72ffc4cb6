/*
 * Draws a signal-strength icon made of a dot and three concentric arcs. Arcs up to the given level
 * are drawn opaque and the rest faint, and the colour changes when the drawable's state includes
 * focused.
 */
package com.galnelix.tvhome;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class SignalDrawable extends Drawable {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int level;

    SignalDrawable(int level) {
        // Clamps the level to 0..3, so 5 becomes 3 and -1 becomes 0.
        this.level = Math.max(0, Math.min(3, level));
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // The colour depends on focus, so any state change forces a redraw. Returning true reports
        // that the appearance changed.
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas c) {
        boolean focused = false;
        for (int state : getState())
            focused |= state == android.R.attr.state_focused;
        int color = focused ? 0xff17202D : 0xffDCE1E9;
        Rect b = getBounds();
        // Scales a 28x24 design grid to fit the bounds by the tighter axis. For example, 56x24
        // bounds give min(2, 1), so unit is 1.
        float unit = Math.min(b.width() / 28f, b.height() / 24f);
        c.save();
        // Puts the origin at the horizontal centre, 3 units above the bottom, so the arcs fan
        // upward from the dot.
        c.translate(b.centerX(), b.bottom - unit * 3f);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(0, 0, unit * 2f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(unit * 2.4f);
        p.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 1; i <= 3; i++) {
            // Keeps the RGB and replaces the alpha: 0xff for arcs within the level and 0x37 for
            // the rest. At level 1, only the inner arc is opaque.
            p.setColor((color & 0x00ffffff) | ((i <= level ? 0xff : 0x37) << 24));
            // Gives radii of 10, 15 and 20 units.
            float r = unit * (5 + i * 5);
            // Angles run clockwise from three o'clock, so a start of 230° with an 80° sweep spans
            // 230..310, centred on straight up.
            c.drawArc(new RectF(-r, -r, r, r), 230, 80, false, p);
        }
        c.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter color) {
        p.setColorFilter(color);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
