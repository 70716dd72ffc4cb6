/*
 * Robolectric tests that call the app's rule classes directly instead of through the UI. They
 * cover menu and app ordering, Home-press pairing and input gating, spring and clock blending,
 * artwork colour, backup reading and restoring, diagnostics logging, recovery and boot handling,
 * the slider and the built-in wallpaper. Most tests first store values in the "home" preferences
 * and then check the numbers or ids a class derives from them. Small helpers build tiles, zip
 * archives, settings JSON and JPEG files, so each case differs from a valid input in exactly one
 * way.
 */
package com.galnelix.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    /**
     * The "home" preferences, which the ordering, clock and wallpaper rules read.
     */
    private static SharedPreferences home() { return Tv.context().getSharedPreferences("home", 0); }

    private static Tile tile(String id, String label) {
        Tile tile = new Tile();
        tile.id = id;
        tile.label = label;
        return tile;
    }

    /**
     * Joins single-letter ids so an ordering can be compared as one string, for example "dabc".
     */
    private static String ids(ArrayList<Tile> tiles) {
        StringBuilder out = new StringBuilder();
        for (Tile tile : tiles) out.append(tile.id);
        return out.toString();
    }

    @Test public void menuOrderAndTvAppOrder() {
        String[] labels = {"A", "B", "C"};
        // "B|X|B" resolves to [1, 0, 2]: B is index 1, the unknown X and the second B are dropped,
        // and the labels not named, A then C, follow in label order. Encoding that order gives
        // "B|A|C".
        assertEquals("[1, 0, 2]", MenuOrder.resolve("B|X|B", labels).toString());
        assertEquals("B|A|C", MenuOrder.encode(MenuOrder.resolve("B|X|B", labels), labels));
        // The stamp keeps rising even when the clock reads earlier than the last stamp.
        home().edit().putLong("last_open_counter", Long.MAX_VALUE / 2).commit();
        AppOrder.opened(home(), "a");
        // The stored counter is Long.MAX_VALUE / 2, far above any clock reading, and opening "a"
        // stores exactly that value plus one.
        assertEquals(Long.MAX_VALUE / 2 + 1, home().getLong("opened:a", 0));
        CardStore cards = new CardStore(Tv.context());
        // Pinning "d" in the card store keeps it first under every sort mode below.
        cards.toggle("pinned", "d", true);
        ArrayList<Tile> tiles = new ArrayList<>(Arrays.asList(tile("a", "beta"), tile("b", "Alpha"),
                tile("c", "alpha"), tile("d", "zeta")));
        AppOrder.sort(tiles, home(), cards);
        // Default order: d pinned, then a, the only opened tile, then b and c.
        assertEquals("dabc", ids(tiles));
        home().edit().putString("tv_sort", "alpha").commit();
        AppOrder.sort(tiles, home(), cards);
        // With "alpha" sort, labels compare without case after the pinned d: the equal Alpha and
        // alpha come b then c, and beta comes last.
        assertEquals("dbca", ids(tiles));
        home().edit().putString("tv_sort", "custom").putString("order_tv", "a|c").commit();
        AppOrder.sort(tiles, home(), cards);
        // With "custom" and order_tv "a|c", d stays first, the listed a and c follow in list
        // order, and the unlisted b comes last.
        assertEquals("dacb", ids(tiles));
    }

    @Test public void homePressPairsAndTheInputGate() {
        HomePressTracker presses = new HomePressTracker();
        // Presses pair within 400 ms. 1000 then 1400 is a pair, since a gap of exactly 400 counts.
        // 1500 is not paired with the press already used in that pair. 1901 is 401 ms after 1500
        // and too late. 1800, earlier than the last press, is not paired either.
        assertFalse(presses.press(1000, 400));
        assertTrue(presses.press(1400, 400));
        assertFalse(presses.press(1500, 400));
        assertFalse(presses.press(1901, 400));
        assertFalse(presses.press(1800, 400));
        HomeInputGate gate = new HomeInputGate();
        // Before any power or screen event, the first argument alone decides: true passes, false
        // is refused.
        assertTrue(gate.allow(true, 0));
        assertFalse(gate.allow(false, 0));
        // After power at 1000, the gate refuses until 2800, 1800 ms later. A screen-off then
        // blocks with no time limit, and screen-on at 5000 reopens the gate from 5700, 700 ms
        // later.
        gate.power(1000);
        assertFalse(gate.allow(true, 2799));
        assertTrue(gate.allow(true, 2800));
        gate.screen(false, 3000);
        assertFalse(gate.allow(true, 1_000_000));
        gate.screen(true, 5000);
        assertFalse(gate.allow(true, 5699));
        assertTrue(gate.allow(true, 5700));
    }

    @Test public void springsAndClockBlends() {
        // Two springs with the same parameters: one 0.1 s step must land within 1e-5 of two 0.05 s
        // steps, so the result does not depend on how frame time is split.
        MotionSpring whole = new MotionSpring(0f, 20f, 0.001f), halves = new MotionSpring(0f, 20f, 0.001f);
        whole.target(1f);
        halves.target(1f);
        assertTrue(whole.step(0.1f));
        halves.step(0.05f);
        halves.step(0.05f);
        assertEquals(whole.value, halves.value, 1e-5f);
        // step returns true while the spring is still moving, even for a zero step. It returns
        // false once settled, and value is then exactly the target.
        assertTrue(whole.step(0f));
        assertFalse(whole.step(5f));
        assertEquals(1f, whole.value, 0f);
        ClockScene clock = new ClockScene();
        // With default preferences, a blend of 0.5 gives size 136, and the dim runs from 26 idle
        // to 184 fully ambient.
        assertEquals(136f, clock.size(home(), 0.5f), 0f);
        assertEquals(26, ClockScene.dim(home(), 0f));
        assertEquals(184, ClockScene.dim(home(), 1f));
        // The ambient values never fall below the idle ones.
        home().edit().putInt("ambient_clock_size", 50).putInt("ambient_dim", 0).commit();
        // Ambient size 50 and dim 0 are both below the idle values, so the full ambient blend
        // returns the idle values 96 and 26.
        assertEquals(96f, clock.size(home(), 1f), 0f);
        assertEquals(26, ClockScene.dim(home(), 1f));
    }

    @Test public void artworkBackgroundIsTheDominantEdgeColour() {
        // A 192×192 red icon whose top 120 rows are painted blue.
        Bitmap icon = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.rgb(200, 40, 40));
        for (int y = 0; y < 120; y++) for (int x = 0; x < 192; x++) icon.setPixel(x, y, Color.rgb(20, 90, 200));
        // Row 16 and the upper part of the two columns are blue: 72 of the 128 samples.
        assertEquals(Color.rgb(20, 90, 200), ArtworkStyle.background(icon));
        // A fully transparent icon falls back to a fixed colour.
        icon.eraseColor(Color.TRANSPARENT);
        assertEquals(0xFF243541, ArtworkStyle.background(icon));
    }

    /**
     * Arguments alternate entry name and UTF-8 text; a call with no arguments gives an archive
     * with no entries.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Passes only if BackupStore.read throws with exactly this message. If the read succeeds, fail
     * throws an AssertionError, which is an Error, so the catch below does not swallow it.
     */
    private static void rejected(String reason, byte[] archive) {
        try {
            BackupStore.read(Tv.context(), new ByteArrayInputStream(archive)).close();
            fail(reason);
        } catch (Exception expected) {
            assertEquals(reason, expected.getMessage());
        }
    }

    /**
     * Starts from the current settings captured without images and an empty hashes object, then
     * replaces one key of the group with a typed value; "i" and "s" are the type codes the cases
     * below use.
     */
    private static String settings(String group, String key, String type, Object value) throws Exception {
        JSONObject meta = BackupStore.capture(Tv.context(), false).put("hashes", new JSONObject());
        meta.getJSONObject(group).put(key, new JSONObject().put("type", type).put("value", value));
        return meta.toString();
    }

    @Test public void backupChecksRejectBadArchives() throws Exception {
        String good = settings("home", "card_radius", "i", 40);
        // The unchanged settings with card_radius 40 must read cleanly, so each rejection below
        // comes from its single change.
        BackupStore.read(Tv.context(), new ByteArrayInputStream(zip("settings.json", good))).close();
        // An entry name that climbs out of images/ is refused.
        rejected("invalid entry", zip("settings.json", good, "images/../evil", "x"));
        // ZipOutputStream refuses duplicate names, so the second entry is written as settingX.json
        // and renamed in the raw bytes. ISO-8859-1 maps each byte to one char and back, and the
        // new name has the same length, so the archive stays well formed with two settings.json
        // entries.
        byte[] twice = zip("settings.json", good, "settingX.json", good);
        String text = new String(twice, "ISO-8859-1").replace("settingX.json", "settings.json");
        rejected("invalid entry", text.getBytes("ISO-8859-1"));
        // An archive with no entries has no settings.json.
        rejected("metadata missing", zip());
        StringBuilder large = new StringBuilder();
        while (large.length() <= 1048576) large.append("                ");
        // The loop above appends spaces 16 at a time until the text passes 1048576 characters, so
        // this settings entry is over 1 MiB.
        rejected("size limit", zip("settings.json", large.toString()));
        // Each case breaks one rule: 91 is out of range where 40 passes, 2.5 is not an integer,
        // card_radius gets a string type, wallpaper is a key it does not accept, the sort name is
        // unknown, and the card value is refused as a component.
        rejected("range", zip("settings.json", settings("home", "card_radius", "i", 91)));
        rejected("integer", zip("settings.json", settings("home", "card_radius", "i", 2.5)));
        rejected("setting type", zip("settings.json", settings("home", "card_radius", "s", "40")));
        rejected("unknown setting", zip("settings.json", settings("home", "wallpaper", "s", "file:///x")));
        rejected("sort", zip("settings.json", settings("home", "tv_sort", "s", "random")));
        rejected("component", zip("settings.json", settings("cards", "manual:a.b", "s", "c.d/.Main")));
        // A cover named with 64 'a' characters, listed in hashes with a value that does not match
        // the entry's bytes, so the checksum check rejects it.
        String cover = "cover-" + new String(new char[64]).replace('\0', 'a') + ".jpg";
        JSONObject meta = new JSONObject(good).put("images", true)
                .put("hashes", new JSONObject().put(cover, new String(new char[64]).replace('\0', '0')));
        rejected("image checksum", zip("settings.json", meta.toString(), "images/" + cover, "not the image"));
    }

    /**
     * Writes a 64×36 image of one colour as JPEG at quality 90; JPEG shifts colours slightly, so
     * later checks use thresholds instead of equality.
     */
    private static void paint(File file, int color) throws Exception {
        Bitmap image = Bitmap.createBitmap(64, 36, Bitmap.Config.RGB_565);
        image.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test public void aFailedRestoreRollsBackAndIsRetriedAtTheNextStart() throws Exception {
        File files = Tv.context().getFilesDir(), backup = new File(Tv.context().getCacheDir(), "backup.zip");
        File cover = new CardStore(Tv.context()).imageFile("a.b"), wallpaper = new File(files, "wallpaper-image");
        home().edit().putString("wallpaper", Uri.fromFile(wallpaper).toString()).commit();
        // Both images are blue in the backup and red on disk before the restore.
        paint(cover, Color.BLUE);
        paint(wallpaper, Color.BLUE);
        BackupStore.write(Tv.context(), backup, BackupStore.capture(Tv.context(), true));
        paint(cover, Color.RED);
        paint(wallpaper, Color.RED);
        BackupStore.Prepared prepared = BackupStore.read(Tv.context(), new java.io.FileInputStream(backup));
        // The image written second cannot be replaced: a folder stands where its new copy goes.
        ArrayList<String> order = new ArrayList<>(prepared.images.keySet());
        // prepared.images gives the write order. A folder at the second image's ".new" path makes
        // its write fail after the first image has already been replaced.
        File blocked = new File(files, order.get(1) + ".new");
        assertTrue(new File(blocked, "x").mkdirs());
        // restore must throw; close then releases the prepared archive.
        try { BackupStore.restore(Tv.context(), prepared); fail(); } catch (Exception expected) { }
        prepared.close();
        // The first image is red again, as before the restore, and the pending marker remains so
        // the next start can finish the job.
        int restored = android.graphics.BitmapFactory.decodeFile(new File(files, order.get(0)).getPath()).getPixel(10, 10);
        assertTrue(Color.red(restored) > 200 && Color.blue(restored) < 60);
        File marker = new File(files, "backup-restore-pending");
        assertTrue(marker.exists());
        // With the folder gone, recoverInterrupted completes and deletes the marker.
        assertTrue(new File(blocked, "x").delete() && blocked.delete());
        BackupStore.recoverInterrupted(Tv.context());
        assertFalse(marker.exists());
    }

    @Test public void diagnosticsKeepFixedCodesAndPruneOldOrLargeLogs() throws Exception {
        Tv.forgetDiagnostics();
        Diagnostics.init(Tv.context());
        // Free text is not a known code and is dropped, and the repeated BACKUP_FAILED is logged
        // only once.
        Diagnostics.event("free text 123");
        Diagnostics.event("BACKUP_FAILED");
        Diagnostics.event("BACKUP_FAILED");
        Diagnostics.event("EXPORT_FAILED");
        for (int i = 0; i < 50 && !Diagnostics.recent(Tv.context()).contains("EXPORT_FAILED"); i++) Thread.sleep(20);
        String log = Diagnostics.recent(Tv.context());
        // Splitting with limit -1 keeps trailing empty parts, so parts minus one is the exact
        // number of occurrences.
        assertEquals(log, 1, log.split("BACKUP_FAILED", -1).length - 1);
        assertFalse(log.contains("free text"));
        File folder = Diagnostics.folder(Tv.context());
        // Log files are named by day as yyyy-MM-dd. Yesterday's file is made one byte over
        // MAX_BYTES, and the file dated 2020-01-01 is old.
        String yesterday = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)
                .format(new java.util.Date(System.currentTimeMillis() - 86_400_000L));
        File old = new File(folder, "2020-01-01.txt"), large = new File(folder, yesterday + ".txt");
        assertTrue(old.createNewFile());
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) { file.setLength(Diagnostics.MAX_BYTES + 1); }
        // prune removes both the old file and the oversized file but keeps today's log holding
        // EXPORT_FAILED.
        Diagnostics.prune(Tv.context(), System.currentTimeMillis());
        assertFalse(old.exists());
        assertFalse(large.exists());
        assertTrue(Diagnostics.recent(Tv.context()).contains("EXPORT_FAILED"));
    }

    @Test public void recoveryRecordsWhyItCouldNotKeepSettings() {
        SharedPreferences system = SystemIntegration.prefs(Tv.context());
        // adb_restore is on without authorization, so recover stores a last_error, and the status
        // summary then reports that action is needed.
        system.edit().putBoolean("adb_restore", true).commit();
        SystemIntegration.recover(Tv.context());
        assertTrue(system.getString("last_error", "").contains("授权"));
        MainActivity activity = Tv.start();
        assertTrue(activity.health.summary().contains("恢复结果：需要处理"));
        Tv.authorize();
        // After Tv.authorize, the same recover call clears last_error.
        SystemIntegration.recover(Tv.context());
        assertFalse(system.contains("last_error"));
        system.edit().clear().commit();
        // With every switch cleared, startRecovery stops RecoveryService.
        SystemIntegration.startRecovery(Tv.context());
        assertEquals(RecoveryService.class.getName(),
                shadowOf(Tv.context()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void lockedBootOnlyRecordsAndHomeIsRememberedOnlyWhenItIsTheVendors() {
        SystemIntegration.prefs(Tv.context()).edit().putBoolean("boot_home", true).commit();
        // boot_home is on, yet a locked boot only stores its action in last_boot_action and starts
        // no activity.
        new BootReceiver().onReceive(Tv.context(), new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertEquals(Intent.ACTION_LOCKED_BOOT_COMPLETED,
                SystemIntegration.prefs(Tv.context()).getString("last_boot_action", ""));
        assertNull(shadowOf(Tv.context()).getNextStartedActivity());
        // Here this app is the only Home, so it is never stored as the original one.
        SystemIntegration.rememberHome(Tv.context());
        // This app is the only Home here, so original_home stays unset.
        assertFalse(SystemIntegration.prefs(Tv.context()).contains("original_home"));
    }

    @Test public void sliderClampsAndSpeedsUpWhenHeld() {
        int[] seen = new int[1];
        // The range is 0 to 90 and the start value is 200. The right press reports nothing, so
        // seen stays 0.
        ContinuousSlider slider = new ContinuousSlider(Tv.context(), "卡片圆角", "", 0, 90, 200, value -> seen[0] = value);
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, seen[0]);
        // This left press carries a repeat count of 13, as when the key is held, and reports 89; a
        // plain press then steps one more, to 88.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 13));
        assertEquals(89, seen[0]);
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(88, seen[0]);
    }

    @Test public void anOutOfRangeWallpaperIndexFallsBackToTheLast() {
        // Index 7 is past the built-in wallpapers, so the first pixel is checked against the
        // colour of the last one.
        home().edit().putInt("wallpaper_builtin", 7).commit();
        assertEquals(0xFF743628, WallpaperSource.load(Tv.context()).getPixel(0, 0));
    }
}
