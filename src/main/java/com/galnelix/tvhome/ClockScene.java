/*
 * Draws the clock and date right-aligned at x 1798, blending an idle and an ambient look by an
 * ambient fraction from 0 to 1. Size, clock alpha and date colour all interpolate linearly between
 * preference values and that fraction. The HH:mm digits are rendered white at 280px into a bitmap
 * that is rebuilt only when the formatted time changes, then scaled to the current size each
 * frame. dim applies the same interpolation to the wallpaper dim alpha.
 */
package com.galnelix.tvhome;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ClockScene {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Typeface digits = Typeface.create("sans-serif", Typeface.BOLD);
    private final Rect glyphBounds = new Rect();
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF clockRect = new RectF();
    private Bitmap clockBitmap;
    private String cachedTime = "";
    private int bitmapGlyphHeight;
    private final Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.ROOT);
    private final SimpleDateFormat date = new SimpleDateFormat("M月d日  EEEE", Locale.CHINA);

    float size(SharedPreferences prefs, float ambient) {
        float idle = prefs.getInt("clock_size", 96);
        // The ambient size never falls below the idle size, so the clock only grows as ambient
        // rises: with the defaults 96 and 176, ambient 0.5 gives 96 + 80 × 0.5 = 136.
        float away = Math.max(idle, prefs.getInt("ambient_clock_size", 176));
        return idle + (away - idle) * ambient;
    }

    float left(SharedPreferences prefs) {
        paint.setTypeface(digits);
        paint.setTextSize(96f);
        // "00:00" measured at 96 is scaled to the idle size; at 240px wide and a size of 120, the
        // left edge is 1798 − 300 = 1498.
        return 1798 - paint.measureText("00:00") * size(prefs, 0) / 96;
    }

    void draw(Canvas canvas, SharedPreferences prefs, float ambient) {
        Date now = new Date(System.currentTimeMillis());
        float clockSize = size(prefs, ambient);
        String next = time.format(now);
        // The clock digits are rendered once per minute at 280px and scaled when drawn
        if (clockBitmap == null || !next.equals(cachedTime)) {
            paint.setTypeface(digits);
            paint.setTextSize(280);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.getTextBounds("00:00", 0, 5, glyphBounds);
            // The height comes from "00:00", not the current time, so the bitmap height and the
            // date position stay stable from minute to minute.
            bitmapGlyphHeight = glyphBounds.height();
            // A 2px margin on each side keeps antialiased edges from being clipped; the text is
            // drawn right-aligned at width − 2, with its top at 2.
            int width = (int) Math.ceil(paint.measureText(next)) + 4;
            Bitmap rendered = Bitmap.createBitmap(width, bitmapGlyphHeight + 4,
                    Bitmap.Config.ARGB_8888);
            paint.setColor(Color.WHITE);
            new Canvas(rendered).drawText(next, rendered.getWidth() - 2,
                    2 - glyphBounds.top, paint);
            clockBitmap = rendered;
            cachedTime = next;
        }
        // The percentage becomes 0..255, so 50 gives 127.5, which rounds to 128; the idle alpha is
        // fixed at 160.
        int awayAlpha = Math.round(prefs.getInt("ambient_clock_brightness", 100) * 255 / 100f);
        int alpha = Math.round(160 + (awayAlpha - 160) * ambient);
        float bitmapScale = clockSize / 280;
        // The 2px margin is scaled too, so the glyph's right edge lands at 1798 and its top at 72
        // at any size.
        clockRect.set(1798 - (clockBitmap.getWidth() - 2) * bitmapScale, 72 - 2 * bitmapScale,
                1798 + 2 * bitmapScale, 72 + (clockBitmap.getHeight() - 2) * bitmapScale);
        imagePaint.setAlpha(alpha);
        canvas.drawBitmap(clockBitmap, null, clockRect, imagePaint);
        paint.setTypeface(medium);
        paint.setTextSize(24);
        paint.setColor(Color.argb(Math.round(155 + 65 * ambient), 225, 233, 239));
        paint.setTextAlign(Paint.Align.RIGHT);
        // The date baseline sits 36px below the scaled glyph bottom.
        canvas.drawText(date.format(now), 1798, 72 + bitmapGlyphHeight * bitmapScale + 36,
                paint);
        // The credit line appears only past 1% ambient, fading in up to alpha 75.
        if (ambient > 0.01f) {
            paint.setTextSize(15);
            paint.setColor(Color.argb(Math.round(75 * ambient), 185, 210, 221));
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("MARCO TV  /  Galnelix", 112, 985, paint);
        }
    }

    static int dim(SharedPreferences prefs, float ambient) {
        float idle = prefs.getInt("wallpaper_dim", 10) / 100f;
        float away = Math.max(idle, prefs.getInt("ambient_dim", 72) / 100f);
        // With the defaults, ambient 1 gives 0.72 × 255 = 183.6, which rounds to 184.
        return Math.round((idle + (away - idle) * ambient) * 255);
    }
}
