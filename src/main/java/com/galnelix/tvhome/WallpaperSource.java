/*
 * Decodes the home-screen wallpaper: a user-picked content URI stored under "wallpaper" in the
 * "home" preferences wins, and if it is empty or fails to decode, the built-in asset chosen by
 * "wallpaper_builtin" is used. Both paths read the image size first, pick a power-of-two sample
 * size against the size from displaySize, and decode as RGB_565 when ArtworkCache.lean reports a
 * lean device, else ARGB_8888.
 */
package com.galnelix.tvhome;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builtin wallpaper catalog and the loader that decodes the chosen wallpaper,
 * sampled down to the real display size.
 */
final class WallpaperSource {
    /**
     * TITLES and ASSETS are parallel: entry i names and locates the same built-in wallpaper.
     */
    static final String[] TITLES = {"雾蓝海岸", "暖沙丘", "极夜山脊", "旧版峡谷"};
    static final String[] ASSETS = {"wallpapers/coast.png", "wallpapers/dunes.png",
            "wallpapers/aurora.png", "canyon.png"};

    /** Display-sized wallpaper respecting the lean-device color switch. */
    static Bitmap load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("home", Context.MODE_PRIVATE);
        int maxWidth = displaySize(context)[0], maxHeight = displaySize(context)[1];
        Bitmap.Config config = ArtworkCache.lean(context) ? Bitmap.Config.RGB_565
                : Bitmap.Config.ARGB_8888;
        String custom = prefs.getString("wallpaper", "");
        // An empty value means no custom wallpaper is set.
        if (!custom.isEmpty()) {
            try {
                // This first pass reads only the dimensions, so no pixel memory is allocated.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(custom))) {
                    BitmapFactory.decodeStream(input, null, bounds); }
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                // Doubles the sample size until both sides fit; e.g. a 4000x3000 image on a
                // 1920x1080 display stops at 4, giving 1000x750.
                while (bounds.outWidth / options.inSampleSize > maxWidth
                        || bounds.outHeight / options.inSampleSize > maxHeight) options.inSampleSize *= 2;
                options.inPreferredConfig = config;
                try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(custom))) {
                    Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
                    // A null result falls through to the built-in wallpaper, as does any
                    // exception.
                    if (bitmap != null) return bitmap; }
            } catch (Exception ignored) {}
        }
        // Clamps the stored index, so an out-of-range value picks the first or last wallpaper.
        int index = Math.max(0, Math.min(ASSETS.length - 1, prefs.getInt("wallpaper_builtin", 0)));
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            try (InputStream input = context.getAssets().open(ASSETS[index])) {
                BitmapFactory.decodeStream(input, null, bounds); }
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
            while (bounds.outWidth / options.inSampleSize > maxWidth
                    || bounds.outHeight / options.inSampleSize > maxHeight) options.inSampleSize *= 2;
            options.inPreferredConfig = config;
            try (InputStream input = context.getAssets().open(ASSETS[index])) {
                return BitmapFactory.decodeStream(input, null, options); }
        } catch (IOException ignored) {
            // An unreadable asset yields null.
            return null;
        }
    }

    private static int[] displaySize(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Without a window manager or display the metrics stay zero, and the floors below apply.
        if (manager != null && manager.getDefaultDisplay() != null)
            manager.getDefaultDisplay().getRealMetrics(metrics);
        // Never sample below 1280x720.
        return new int[]{Math.max(metrics.widthPixels, 1280), Math.max(metrics.heightPixels, 720)};
    }
}
