/*
 * Backs up and restores the launcher's settings from three SharedPreferences groups, plus optional
 * image files from the app's files directory, as a zip holding settings.json and images/ entries.
 * capture turns whitelisted preferences into typed JSON, and write streams the images into an
 * AtomicFile with SHA-256 hashes, then the JSON. read unpacks an archive into a new cache folder
 * under count and size caps and then calls validate. restore snapshots the current state to a
 * rollback zip, writes a synced marker file, then applies the backup, reapplying the snapshot on
 * failure; recoverInterrupted reapplies it on a later start if the marker survived.
 */
package com.galnelix.tvhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackupStore {
    /**
     * Each name is both a SharedPreferences file and a top-level key in settings.json; capture,
     * validate and apply all walk them in this order.
     */
    static final String[] GROUPS = {"home", "cards", "menu_order"};
    /**
     * 128 MiB (134217728 bytes): on write it caps image bytes plus the JSON, and on read it caps
     * all decompressed bytes together.
     */
    static final long LIMIT = 128 * 1024 * 1024L;
    static final Set<String> HOME = new HashSet<>(Arrays.asList(
            "card_radius", "focus_scale", "label_opacity", "clock_size",
            "ambient_clock_size", "ambient_transition", "ambient_clock_brightness", "ambient_dim",
            "wallpaper_dim", "idle_seconds", "wallpaper_builtin", "ambient_enabled", "now_playing",
            "tv_sort", "order_tv", "order_inputs", "order_favorites", "order_other",
            "recent_size", "recent_spacing", "recent_tilt", "recent_radius", "recent_dim",
            "recent_duration", "recent_double_ms", "recent_limit"));

    /**
     * Result of read: the parsed settings.json, the temporary folder the entries were extracted
     * to, a map from image file name to extracted file, and the count of referenced packages that
     * are not installed.
     */
    static final class Prepared {
        JSONObject metadata;
        File folder;
        final Map<String, File> images = new HashMap<>();
        int missing;
        /**
         * A single-level delete is enough because read strips the images/ prefix, so the folder
         * holds only flat files; the caller must call this to remove them.
         */
        void close() {
            if (folder != null) {
                File[] v = folder.listFiles();
                if (v != null) for (File f : v) f.delete();
                folder.delete();
            }
        }
    }

    /**
     * Shared whitelist: capture exports only these keys, validate rejects any other key, and apply
     * removes only these before writing. For cards, the regex must match the whole key, so
     * "cover:" with nothing after it, or more than 500 characters after the prefix, is refused.
     */
    static boolean allowed(String group, String key) {
        if (group.equals("home")) return HOME.contains(key) || key.startsWith("opened:");
        if (group.equals("cards")) return Arrays.asList("favorites", "hidden", "pinned", "manual_apps")
                .contains(key) || key.matches("(name|cover|manual):.{1,500}");
        return group.equals("menu_order") && Arrays.asList("main", "clock", "device", "startup", "cards").contains(key);
    }

    /**
     * Each value is tagged b, i, l or set by its Java type, and any other type falls through to
     * "s". customWallpaper is true only when images are included and the stored wallpaper string
     * is non-empty.
     */
    static JSONObject capture(Context c, boolean images) throws Exception {
        JSONObject root = new JSONObject().put("format", "MarcoTV-backup").put("schema", 1)
                .put("version", ProjectInfo.VERSION).put("created", System.currentTimeMillis())
                .put("images", images)
                .put("customWallpaper", images && !c.getSharedPreferences("home", Context.MODE_PRIVATE)
                        .getString("wallpaper", "").isEmpty());
        for (String g : GROUPS) {
            JSONObject out = new JSONObject();
            for (Map.Entry<String, ?> e : c.getSharedPreferences(g, Context.MODE_PRIVATE).getAll().entrySet()) {
                if (!allowed(g, e.getKey())) continue;
                Object v = e.getValue();
                String type = v instanceof Boolean ? "b" : v instanceof Integer ? "i"
                        : v instanceof Long ? "l" : v instanceof Set ? "set" : "s";
                // Without images, a cover set to "image" is exported as "original", so the backup
                // never points at a file it does not carry.
                if (!images && e.getKey().startsWith("cover:") && "image".equals(v)) v = "original";
                out.put(e.getKey(), new JSONObject().put("type", type)
                        .put("value", v instanceof Set ? new JSONArray((Set<?>) v) : v));
            }
            root.put(g, out);
        }
        return root;
    }

    /**
     * Images go first, then settings.json; the hashes object is added to the caller's meta.
     * Limits: more than 500 images, any single file over 32 MiB (33554432 bytes), or a running
     * total over LIMIT aborts. On any throwable, failWrite discards the partial file and leaves
     * the previous target in place.
     */
    static File write(Context c, File target, JSONObject meta) throws Exception {
        target.getParentFile().mkdirs();
        AtomicFile atomic = new AtomicFile(target);
        FileOutputStream fd = null;
        try {
        fd = atomic.startWrite();
        ZipOutputStream z = new ZipOutputStream(fd);
        JSONObject hashes = new JSONObject();
        long total = 0;
        if (meta.getBoolean("images")) {
            // Only top-level files whose names pass imageName are collected.
            File[] images = c.getFilesDir().listFiles(f -> imageName(f.getName()));
            if (images != null && images.length > 500) throw new IOException("image count limit");
            if (images != null) for (File f : images) {
                total += f.length();
                // Checked before the entry is opened, so an oversized file is rejected before any
                // of its bytes are written.
                if (total > LIMIT || f.length() > 33554432L)
                    throw new IOException("backup limit");
                z.putNextEntry(new ZipEntry("images/" + f.getName()));
                MessageDigest d = MessageDigest.getInstance("SHA-256");
                try (InputStream in = new FileInputStream(f)) {
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) != -1; ) {
                        z.write(b, 0, n);
                        d.update(b, 0, n);
                    }
                }
                z.closeEntry();
                hashes.put(f.getName(), hex(d.digest()));
            }
        }
        // Added even when empty, because validate reads it with getJSONObject and compares its
        // length to the image count.
        meta.put("hashes", hashes);
        byte[] json = meta.toString().getBytes("UTF-8");
        // The 1 MiB cap (1048576 bytes) matches the per-entry cap read applies to settings.json.
        if (json.length > 1048576 || total + json.length > LIMIT)
            throw new IOException("metadata limit");
        z.putNextEntry(new ZipEntry("settings.json"));
        z.write(json);
        z.closeEntry();
        // finish writes the zip directory; the stream itself is not closed here because
        // finishWrite syncs and closes the underlying descriptor.
        z.finish();
        z.flush();
        atomic.finishWrite(fd);
        return target;
        } catch (Throwable t) {
            if (fd != null) atomic.failWrite(fd);
            throw t;
        }
    }

    /**
     * The pattern allows only "wallpaper-image" or "cover-", 64 lowercase hex digits and ".jpg",
     * so no accepted name can carry a path separator.
     */
    static boolean imageName(String n) {
        return n.equals("wallpaper-image") || n.matches("cover-[a-f0-9]{64}\\.jpg");
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // The & 255 keeps a negative byte from sign-extending, so -1 prints as "ff"; Locale.ROOT
        // keeps the digits ASCII.
        for (byte v : b) s.append(String.format(Locale.ROOT, "%02x", v & 255));
        return s.toString();
    }

    /**
     * At most 501 entries (500 images plus settings.json), with no directories, no repeated names,
     * and nothing other than settings.json or images/ followed by a name imageName accepts. Sizes
     * are counted from the bytes actually decompressed, not from entry headers. On any exception
     * the extraction folder is deleted before rethrowing.
     */
    static Prepared read(Context c, InputStream stream) throws Exception {
        Prepared p = new Prepared();
        p.folder = new File(c.getCacheDir(), "backup-" + UUID.randomUUID());
        p.folder.mkdirs();
        Set<String> names = new HashSet<>();
        try (ZipInputStream z = new ZipInputStream(stream)) {
            int count = 0;
            long total = 0;
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (++count > 501 || e.isDirectory() || !names.add(n)
                        || (!n.equals("settings.json") && (!n.startsWith("images/") || !imageName(n.substring(7)))))
                    throw new IOException("invalid entry");
                // substring(7) drops the seven characters of "images/", so
                // "images/wallpaper-image" lands as "wallpaper-image" in the folder.
                File target = new File(p.folder, n.equals("settings.json") ? n : n.substring(7));
                long size = 0;
                try (OutputStream out = new FileOutputStream(target)) {
                    byte[] b = new byte[8192];
                    for (int r; (r = z.read(b)) != -1; ) {
                        total += r;
                        size += r;
                        // Example: a 40 MiB image stops once size passes 33554432, while a 2 MiB
                        // settings.json stops at 1048576.
                        if (total > LIMIT || size > (n.equals("settings.json")
                                ? 1048576L : 33554432L))
                            throw new IOException("size limit");
                        out.write(b, 0, r);
                    }
                }
                // settings.json is kept out of the map, so its size counts only images when
                // validate compares it with the hash count.
                if (n.startsWith("images/")) p.images.put(n.substring(7), target);
            }
            File json = new File(p.folder, "settings.json");
            if (!json.isFile()) throw new IOException("metadata missing");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            LocalFiles.copy(json, out);
            // The whole settings.json file is read back from disk and parsed as UTF-8 before
            // validation.
            p.metadata = new JSONObject(out.toString("UTF-8"));
            validate(c, p);
            return p;
        } catch (Exception e) {
            p.close();
            throw e;
        }
    }

    /**
     * Runs from read and again at the start of restore. A missing hash key throws from getString,
     * and a file whose header cannot be decoded leaves outWidth at -1, so it fails the 1 to 32768
     * pixel bounds check.
     */
    static void validate(Context c, Prepared p) throws Exception {
        JSONObject m = p.metadata;
        if (!m.getString("format").equals("MarcoTV-backup") || m.getInt("schema") != 1)
            throw new IOException("unsupported format");
        // A backup that declares no images must carry none.
        if (!m.getBoolean("images") && !p.images.isEmpty()) throw new IOException("unexpected images");
        JSONObject hashes = m.getJSONObject("hashes");
        if (hashes.length() != p.images.size()) throw new IOException("missing image");
        for (Map.Entry<String, File> e : p.images.entrySet()) {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(e.getValue())) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) != -1; ) d.update(b, 0, n);
            }
            if (!hex(d.digest()).equals(hashes.getString(e.getKey()))) throw new IOException("image checksum");
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(e.getValue().getPath(), o);
            if (o.outWidth < 1 || o.outHeight < 1 || o.outWidth > 32768 || o.outHeight > 32768)
                throw new IOException("invalid image");
        }
        if (m.getBoolean("customWallpaper") && !p.images.containsKey("wallpaper-image"))
            throw new IOException("wallpaper missing");
        // Packages named by manual: values and by slash-free set entries; absent ones raise the
        // missing count and do not reject the backup.
        Set<String> packages = new HashSet<>();
        for (String g : GROUPS) {
            JSONObject section = m.getJSONObject(g);
            // Each group may hold at most 5000 keys.
            if (section.length() > 5000)
                throw new IOException("too many settings");
            for (Iterator<String> it = section.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!allowed(g, k)) throw new IOException("unknown setting");
                JSONObject o = section.getJSONObject(k);
                String t = o.getString("type");
                Object v = o.get("value");
                // The tag must equal the one expectedType derives from the group and key, so a
                // stored type cannot change a key's kind.
                if (!t.equals(expectedType(g, k))) throw new IOException("setting type");
                if (t.equals("b") && !(v instanceof Boolean)) throw new IOException("boolean");
                if (t.equals("i")) {
                    // A JSON 2.5 yields doubleValue 2.5 against intValue 2 and is rejected;
                    // numbers beyond int range also differ after truncation.
                    if (!(v instanceof Number) || ((Number) v).doubleValue() != ((Number) v).intValue())
                        throw new IOException("integer");
                    int n = ((Number) v).intValue(), r[] = range(k);
                    if (n < r[0] || n > r[1]) throw new IOException("range");
                }
                // Only opened: keys are typed "l", and their values must be non-negative.
                if (t.equals("l") && (!(v instanceof Number) || ((Number) v).longValue() < 0))
                    throw new IOException("timestamp");
                if (t.equals("s")) {
                    if (!(v instanceof String) || ((String) v).length() > 32768)
                        throw new IOException("text");
                    if (k.equals("tv_sort") && !Arrays.asList(AppOrder.MODES).contains(v))
                        throw new IOException("sort");
                    if (k.startsWith("cover:") && !Arrays.asList("original", "image", "blue",
                            "green", "amber", "purple").contains(v)) throw new IOException("cover");
                    // The value must be a flattened component in the key's own package, e.g. key
                    // "manual:com.x" with value "com.x/.Main".
                    if (k.startsWith("manual:")) {
                        ComponentName cn = ComponentName.unflattenFromString((String) v);
                        if (cn == null || !cn.getPackageName().equals(k.substring(7)))
                            throw new IOException("component");
                        packages.add(cn.getPackageName());
                    }
                }
                if (t.equals("set")) {
                    // Sets may hold up to 2000 items, each a string of at most 500 characters.
                    if (!(v instanceof JSONArray) || ((JSONArray) v).length() > 2000)
                        throw new IOException("set");
                    // Entries without a slash are package names; components are skipped
                    for (int i = 0; i < ((JSONArray) v).length(); i++)
                        if (!(((JSONArray) v).get(i) instanceof String) || ((String) ((JSONArray) v).get(i))
                                .length() > 500) throw new IOException("id");
                        else if (!((String) ((JSONArray) v).get(i)).contains("/"))
                            packages.add((String) ((JSONArray) v).get(i));
                }
            }
        }
        // getApplicationInfo throws when the package is absent; any exception here counts as one
        // missing package.
        for (String pkg : packages) try {
            c.getPackageManager().getApplicationInfo(pkg, 0);
        } catch (Exception e) {
            p.missing++;
        }
    }

    /**
     * Reached only for keys allowed has accepted. In cards, keys with a colon (name:, cover:,
     * manual:) are strings and the four plain keys are sets; in home, only keys with no other rule
     * here are ints.
     */
    private static String expectedType(String group, String key) {
        if (group.equals("menu_order")) return "s";
        if (group.equals("cards")) return key.contains(":") ? "s" : "set";
        if (key.startsWith("opened:")) return "l";
        if (key.equals("ambient_enabled") || key.equals("now_playing")) return "b";
        if (key.startsWith("order_") || key.equals("tv_sort")) return "s";
        return "i";
    }

    /**
     * Inclusive bounds, e.g. clock_size 36 to 160; any key not listed gets 0 to 100.
     */
    static int[] range(String k) {
        switch (k) {
            case "card_radius": return new int[]{0, 90};
            case "focus_scale": return new int[]{0, 30};
            case "label_opacity": return new int[]{0, 100};
            case "clock_size": return new int[]{36, 160};
            case "ambient_clock_size": return new int[]{100, 280};
            case "ambient_transition": return new int[]{1, 30};
            case "ambient_clock_brightness": return new int[]{40, 100};
            case "ambient_dim": return new int[]{0, 100};
            case "wallpaper_dim": return new int[]{0, 100};
            case "idle_seconds": return new int[]{0, 600};
            case "wallpaper_builtin": return new int[]{0, 3};
            case "recent_size": return new int[]{60, 120};
            case "recent_spacing": return new int[]{80, 360};
            case "recent_tilt": return new int[]{0, 18};
            case "recent_radius": return new int[]{8, 80};
            case "recent_dim": return new int[]{0, 90};
            case "recent_duration": return new int[]{120, 700};
            case "recent_double_ms": return new int[]{200, 700};
            case "recent_limit": return new int[]{3, 20};
            default: return new int[]{0, 100};
        }
    }

    /**
     * Synchronized so two restores cannot interleave on the shared rollback file and marker. The
     * backup is validated again, and the current state, with images, overwrites before-restore.zip
     * before anything changes. A failed marker delete counts as failure and triggers a rollback.
     * The snapshot file is returned.
     */
    static synchronized File restore(Context c, Prepared p) throws Exception {
        validate(c, p);
        File rollback = new File(c.getFilesDir(), "backups/before-restore.zip");
        write(c, rollback, capture(c, true));
        // Marker file so an interrupted restore can be rolled back on next start
        File pending = new File(c.getFilesDir(), "backup-restore-pending");
        // Synced before apply so the marker is on disk if the process dies partway through.
        try (FileOutputStream marker = new FileOutputStream(pending)) {
            marker.write(1);
            marker.getFD().sync();
        }
        try {
            apply(c, p);
            if (!pending.delete()) throw new IOException("journal");
            return rollback;
        } catch (Exception e) {
            // If reading or applying the snapshot throws, that exception escapes in place of e and
            // the marker stays, so recoverInterrupted retries on the next start.
            try (PreparedInput original = new PreparedInput(c, rollback)) {
                apply(c, original.value);
                pending.delete();
            }
            throw e;
        }
    }

    /**
     * Lets try-with-resources delete the extraction folder; if read throws, read has already
     * deleted it and there is nothing to close.
     */
    static final class PreparedInput implements AutoCloseable {
        final Prepared value;
        PreparedInput(Context context, File file) throws Exception {
            value = read(context, new FileInputStream(file));
        }
        @Override public void close() {
            value.close();
        }
    }

    /**
     * Does nothing without the marker. If the snapshot cannot be read or applied, the exception
     * propagates and the marker remains.
     */
    static void recoverInterrupted(Context c) throws Exception {
        File pending = new File(c.getFilesDir(), "backup-restore-pending");
        if (!pending.exists()) return;
        try (PreparedInput rollback = new PreparedInput(c,
                new File(c.getFilesDir(), "backups/before-restore.zip"))) {
            apply(c, rollback.value);
            pending.delete();
            Diagnostics.event("RESTORE_ROLLED_BACK");
        }
    }

    /**
     * Images are written first, each through its own AtomicFile under the same name. Then each
     * group clears its stored whitelisted keys and writes the backup's, with one synchronous
     * commit per group. Groups commit independently, so a failure can leave earlier groups already
     * changed, which restore covers by reapplying the snapshot. Image files absent from the backup
     * are left in place.
     */
    private static void apply(Context c, Prepared p) throws Exception {
        for (Map.Entry<String, File> e : p.images.entrySet()) {
            AtomicFile atomic = new AtomicFile(new File(c.getFilesDir(), e.getKey()));
            FileOutputStream out = null;
            try {
                out = atomic.startWrite();
                try (InputStream in = new FileInputStream(e.getValue())) {
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
                }
                atomic.finishWrite(out);
            } catch (Throwable t) {
                if (out != null) atomic.failWrite(out);
                throw t;
            }
        }
        for (String g : GROUPS) {
            SharedPreferences prefs = c.getSharedPreferences(g, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // A put for the same key later in this editor replaces the removal, so only keys
            // missing from the backup end up deleted.
            for (String k : prefs.getAll().keySet()) if (allowed(g, k)) ed.remove(k);
            JSONObject section = p.metadata.getJSONObject(g);
            for (Iterator<String> it = section.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject o = section.getJSONObject(k);
                switch (o.getString("type")) {
                    case "b": ed.putBoolean(k, o.getBoolean("value")); break;
                    case "i": ed.putInt(k, o.getInt("value")); break;
                    case "l": ed.putLong(k, o.getLong("value")); break;
                    case "set":
                        Set<String> s = new LinkedHashSet<>();
                        JSONArray a = o.getJSONArray("value");
                        for (int i = 0; i < a.length(); i++) s.add(a.getString(i));
                        ed.putStringSet(k, s);
                        break;
                    default:
                        String v = o.getString("value");
                        // A cover marked "image" falls back to "original" when the backup lacks
                        // the file CardStore names for that card.
                        if (k.startsWith("cover:") && v.equals("image")
                                && !p.images.containsKey(new CardStore(c).imageFile(k.substring(6)).getName()))
                            v = "original";
                        ed.putString(k, v);
                }
            }
            if (g.equals("home")) {
                // "wallpaper" is outside the whitelist, so the loop above never clears it; it is
                // reset here and pointed at the restored wallpaper-image only when the backup
                // declares one.
                ed.remove("wallpaper");
                if (p.metadata.getBoolean("customWallpaper"))
                    ed.putString("wallpaper", Uri.fromFile(new File(c.getFilesDir(), "wallpaper-image")).toString());
            }
            // A false return from commit becomes an exception so restore reapplies the snapshot.
            if (!ed.commit()) throw new IOException("preference write");
        }
        ArtworkCache.clear();
    }
}
