/*
 * Turns an app icon into a 480×270 card bitmap. Adaptive icons on Android 8.0 and later are drawn
 * from their own background and foreground layers. Other icons are rasterized and laid over a fill
 * color that background picks from the pixels near the icon's edges.
 */
package com.galnelix.tvhome;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

final class ArtworkStyle {
    static Bitmap card(Drawable icon) {
        Bitmap output = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && icon instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) icon;
            Drawable background = adaptive.getBackground();
            background.setBounds(0, 0, 480, 270);
            background.draw(canvas);
            Drawable foreground = adaptive.getForeground();
            // The foreground gets a 270×270 square, centred across the width and using the full
            // height: 105 + 270 + 105 = 480.
            foreground.setBounds(105, 0, 375, 270);
            foreground.draw(canvas);
            return output;
        }

        Bitmap source = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 192, 192);
        icon.draw(new Canvas(source));
        // The fill shows through wherever the shader below draws transparent pixels.
        canvas.drawColor(background(source));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        float scale = 188f / 192f;
        matrix.setScale(scale, scale);
        // The icon is scaled to 188×188 and centred: (480 − 188) / 2 = 146 and (270 − 188) / 2 =
        // 41. With CLAMP tiling, the rectangle over the whole card repeats the icon's outermost
        // pixels outward to the card borders.
        matrix.postTranslate(146f, 41f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawRect(0, 0, 480, 270, paint);
        paint.setShader(null);
        source.recycle();
        return output;
    }

    // Picks the dominant opaque color sampled along lines near the icon's edges.
    static int background(Bitmap source) {
        HashMap<Integer, Integer> counts = new HashMap<>();
        HashMap<Integer, long[]> totals = new HashMap<>();
        int width = source.getWidth();
        int height = source.getHeight();
        for (int i = 0; i < 32; i++) {
            for (int edge = 0; edge < 4; edge++) {
                // Samples 32 points along each of four lines: two horizontal lines one twelfth of
                // the height in from top and bottom, and two vertical lines one twelfth of the
                // width in from the sides. For a 192×192 source these sit at 16 and 175, stepping
                // 6 pixels, 128 samples in all.
                int x = edge < 2 ? Math.min(width - 1, i * width / 32)
                        : edge == 2 ? width / 12 : width - 1 - width / 12;
                int y = edge >= 2 ? Math.min(height - 1, i * height / 32)
                        : edge == 0 ? height / 12 : height - 1 - height / 12;
                int color = source.getPixel(x, y);
                if (Color.alpha(color) < 220) continue;
                // Bucket by the top four bits of each channel.
                int key = ((Color.red(color) >> 4) << 8)
                        | ((Color.green(color) >> 4) << 4)
                        | (Color.blue(color) >> 4);
                // Example: (200, 100, 50) falls in key 0xC63 (12, 6, 3), and its exact channels
                // are added to that key's sums.
                counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
                long[] sum = totals.get(key);
                if (sum == null) {
                    sum = new long[3];
                    totals.put(key, sum);
                }
                sum[0] += Color.red(color);
                sum[1] += Color.green(color);
                sum[2] += Color.blue(color);
            }
        }

        int winner = -1;
        int winningCount = 0;
        for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
            if (count.getValue() > winningCount) {
                winner = count.getKey();
                winningCount = count.getValue();
            }
        }
        // At least 16 opaque samples must share one bucket, or a fixed fallback color is returned;
        // when counts tie, the first bucket the map yields wins.
        if (winningCount < 16) return 0xFF243541;
        long[] sum = totals.get(winner);
        // Returns the mean of the actual sampled colors in the winning bucket, not the bucket's
        // centre.
        return Color.rgb((int) (sum[0] / winningCount), (int) (sum[1] / winningCount),
                (int) (sum[2] / winningCount));
    }
}
