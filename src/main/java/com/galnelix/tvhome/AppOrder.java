/*
 * Orders the TV app tiles and records when each app was opened. opened stores a per-package stamp
 * under "opened:<package>". sort reads those stamps, the pinned set from CardStore and the
 * "order_tv" list, then sorts the tiles in place and sets each tile's pinned flag as it goes.
 */
package com.galnelix.tvhome;

import android.content.SharedPreferences;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class AppOrder {
    /**
     * MODES and LABELS are index-aligned: LABELS[i] is the display text for MODES[i].
     */
    static final String[] MODES = {"recent", "alpha", "custom"};
    static final String[] LABELS = {"上次打开", "首字母排序", "纯自定义"};

    static String mode(SharedPreferences preferences) {
        return preferences.getString("tv_sort", "recent");
    }

    static void opened(SharedPreferences preferences, String packageName) {
        // Strictly increasing stamp, even if the clock goes backwards.
        long time = Math.max(System.currentTimeMillis(), preferences.getLong("last_open_counter", 0L) + 1L);
        preferences.edit().putLong("opened:" + packageName, time).putLong("last_open_counter", time).apply();
    }

    static void sort(List<Tile> tiles, SharedPreferences preferences, CardStore cards) {
        String mode = mode(preferences);
        // Ids are stored separated by |; with nothing stored, the split yields a single empty id,
        // which matches no tile.
        List<String> custom = Arrays.asList(preferences.getString("order_tv", "").split("\\|"));
        Collator collator = Collator.getInstance(Locale.CHINA);
        collator.setStrength(Collator.PRIMARY);
        Map<String, Long> opened = new HashMap<>();
        Set<String> pinned = cards.set("pinned");
        for (Tile tile : tiles) {
            tile.pinned = pinned.contains(tile.id);
            opened.put(tile.id, preferences.getLong("opened:" + tile.id, 0L));
        }
        // Pinned tiles always lead. In recent mode newer stamps come first; in custom mode listed
        // ids follow their list position and unlisted ones go after them; any other mode, alpha
        // included, goes straight to the label. Remaining ties fall to primary-strength collation
        // and then the id, so the order is total.
        Collections.sort(tiles, (left, right) -> {
            if (left.pinned != right.pinned) return left.pinned ? -1 : 1;
            if (mode.equals("recent")) {
                int result = Long.compare(opened.get(right.id), opened.get(left.id));
                if (result != 0) return result;
            } else if (mode.equals("custom")) {
                int first = custom.indexOf(left.id);
                int second = custom.indexOf(right.id);
                if (first < 0) first = Integer.MAX_VALUE;
                if (second < 0) second = Integer.MAX_VALUE;
                if (first != second) return Integer.compare(first, second);
            }
            int byName = collator.compare(left.label, right.label);
            return byName == 0 ? left.id.compareTo(right.id) : byName;
        });
    }
}
