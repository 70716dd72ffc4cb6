/*
 * Keeps per-package home card customisations in the private "cards" preferences: a display name, a
 * cover mode, manual strings and string sets, with key prefixes keeping each kind apart. Cover
 * pictures are stored as JPEG files in the app files directory, named by a SHA-256 hash of the
 * package name. importImage decodes a picked image, shrinks it, center-crops it to 640x360 and
 * writes it atomically. Only after that write commits does it set the cover mode to "image", and
 * loadImage reads the file only in that mode, caching decoded bitmaps in ArtworkCache under the
 * same "cover:" key. reset undoes the name, the mode, the cache entry and the file together.
 */
package com.galnelix.tvhome;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class CardStore {
    private final SharedPreferences prefs;
    private final Context context;

    CardStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("cards", Context.MODE_PRIVATE);
    }

    String name(String packageName, String fallback) {
        return prefs.getString("name:" + packageName, fallback);
    }

    void setName(String packageName, String value) {
        // A blank or whitespace-only value removes the key, so name() falls back to the caller's
        // default; any other value is stored trimmed.
        if (value.trim().isEmpty()) {
            prefs.edit().remove("name:" + packageName).apply();
        } else {
            prefs.edit().putString("name:" + packageName, value.trim()).apply();
        }
    }

    String cover(String packageName) {
        // "original" is the default mode, and loadImage returns null for it.
        return prefs.getString("cover:" + packageName, "original");
    }

    String manual(String key) {
        return prefs.getString("manual:" + key, "");
    }

    void manual(String key, String value) {
        // Recording a manual value also adds its key to the "manual_apps" set.
        prefs.edit().putString("manual:" + key, value).apply();
        toggle("manual_apps", key, true);
    }

    void cover(String packageName, String value) {
        prefs.edit().putString("cover:" + packageName, value).apply();
    }

    Set<String> set(String key) {
        // Returns a fresh copy, so toggle can add or remove entries and write the result back as a
        // new set.
        return new LinkedHashSet<>(prefs.getStringSet(key, Collections.emptySet()));
    }

    boolean contains(String key, String packageName) {
        return set(key).contains(packageName);
    }

    /**
     * Adding a present entry or removing an absent one leaves the set unchanged, but the set is
     * still written back.
     */
    void toggle(String key, String packageName, boolean selected) {
        Set<String> values = set(key);
        if (selected) {
            values.add(packageName);
        } else {
            values.remove(packageName);
        }
        prefs.edit().putStringSet(key, values).apply();
    }

    void reset(String packageName) {
        prefs.edit().remove("name:" + packageName).remove("cover:" + packageName).apply();
        // Drops the cached bitmap so a later loadImage cannot return the removed cover.
        ArtworkCache.remove("cover:" + packageName);
        new AtomicFile(imageFile(packageName)).delete();
    }

    File imageFile(String packageName) {
        try {
            // A 32-byte digest gives a fixed-length name of "cover-" plus 64 hex digits plus
            // ".jpg", whatever the package name.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(packageName.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte value : digest) {
                // The & 255 makes the signed byte 0..255, so byte -1 becomes "ff".
                name.append(String.format(Locale.US, "%02x", value & 255));
            }
            return new File(context.getFilesDir(), "cover-" + name + ".jpg");
        } catch (Exception exception) {
            // Checked failures from the digest lookup or the encoding are rethrown unchecked.
            throw new IllegalStateException(exception);
        }
    }

    Bitmap loadImage(String packageName) {
        if (!cover(packageName).equals("image")) {
            return null;
        }
        String key = "cover:" + packageName;
        Bitmap cached = ArtworkCache.get(key);
        if (cached != null) {
            return cached;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4; the stored JPEG has no alpha to keep.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap;
        try (InputStream input = new AtomicFile(imageFile(packageName)).openRead()) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        } catch (IOException exception) {
            // A missing or unreadable file yields null rather than an exception, as does
            // undecodable data below.
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // Only successful decodes are cached.
        ArtworkCache.put(key, bitmap);
        return bitmap;
    }

    void importImage(String packageName, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Non-positive bounds mean the stream could not be read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("不是可读取的图片");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until both sides fit 1280: a 4000x3000 image goes 1 → 2 (2000
        // wide, still too big) → 4, giving 1000x750.
        while (bounds.outWidth / options.inSampleSize > 1280 || bounds.outHeight / options.inSampleSize > 1280) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        // The stream is reopened because the bounds pass consumed the first one.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) {
            throw new IOException("无法解码图片");
        }
        // Center-crop the image into a 640x360 card
        Bitmap card = Bitmap.createBitmap(640, 360, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(card);
        // The larger ratio makes the image cover the whole card, with any overflow cropped equally
        // on both sides: 1000x750 gives max(0.64, 0.48) = 0.64 and a 640x480 image from y -60 to
        // 420, so 60px are lost top and bottom.
        float scale = Math.max(640f / bitmap.getWidth(), 360f / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        canvas.drawBitmap(bitmap, null, new RectF((640 - width) / 2, (360 - height) / 2, (640 + width) / 2, (360 + height) / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        AtomicFile file = new AtomicFile(imageFile(packageName));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            // A false result from compress is turned into an exception, so the finally block
            // abandons the partial write.
            if (!card.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
                throw new IOException("保存封面失败");
            }
            file.finishWrite(output);
            // Clearing output marks the commit as done, so the finally block does not call
            // failWrite.
            output = null;
            ArtworkCache.remove("cover:" + packageName);
            // The mode switches to "image" only after the file is committed.
            cover(packageName, "image");
        } finally {
            if (output != null) {
                file.failWrite(output);
            }
            // Both bitmaps are released whether saving succeeded or threw.
            bitmap.recycle();
            card.recycle();
        }
    }
}
