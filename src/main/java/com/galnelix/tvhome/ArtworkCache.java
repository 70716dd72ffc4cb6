/*
 * Holds card bitmaps in one process-wide LRU cache that counts bitmap bytes against a 26 MiB
 * budget. configure checks whether the device is lean; if it is, the cache is emptied and later
 * puts are ignored. Puts made before any configure call are kept, because retain starts true.
 */
package com.galnelix.tvhome;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

final class ArtworkCache {
    private static final int RICH_BUDGET_MB = 26;
    private static final LruCache<String, Bitmap> ENTRIES =
            new LruCache<String, Bitmap>(RICH_BUDGET_MB * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    private static boolean retain = true;
    private static boolean evaluated;

    private ArtworkCache() {
    }

    static void configure(Context context) {
        retain = !lean(context);
        if (!retain) ENTRIES.evictAll();
        evaluated = true;
    }

    static Bitmap get(String key) {
        // Null keys are filtered here and in put and remove because LruCache rejects null keys.
        return key == null ? null : ENTRIES.get(key);
    }

    static void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null || bitmap.isRecycled()) return;
        if (evaluated && !retain) return;
        ENTRIES.put(key, bitmap);
    }

    static void clear() {
        ENTRIES.evictAll();
    }

    static void remove(String key) {
        if (key != null) ENTRIES.remove(key);
    }

    static void invalidatePackage(String packageName) {
        if (packageName == null) return;
        String prefix = "pkg:" + packageName + ":";
        // Iterates a snapshot copy so entries can be removed during the loop; only keys that start
        // with "pkg:<package>:" for this package match.
        for (String key : ENTRIES.snapshot().keySet()) {
            if (key.startsWith(prefix)) ENTRIES.remove(key);
        }
    }

    static boolean lean(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            if (manager.isLowRamDevice()) return true;
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memory);
            // Lean means the system flags low RAM, total memory is at most 2 GiB, or the heap
            // limit is at most 64 MiB; a reported total of 0 does not count as low.
            if (memory.totalMem > 0 && memory.totalMem <= 2048L * 1024 * 1024) return true;
        }
        return Runtime.getRuntime().maxMemory() <= 64L * 1024 * 1024;
    }
}
