/*
 * Tests the backup page on a 1920x1080 TV configuration under Robolectric, driving menus by their
 * visible text through the Tv helper. The tests cover exporting and restoring a file, making and
 * deleting local snapshots, rolling back an unfinished restore when the activity starts, and
 * exporting when no document picker exists. Most tests set card_radius, change it, and check which
 * value survives.
 */
package com.galnelix.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {
    /**
     * Exports with card_radius 50, changes it to 10 and restores the file. The test then expects
     * 50 again and a before-restore.zip holding the state that was replaced.
     */
    @Test public void exportThenRestoreFromAFileBringsTheSettingsBack() {
        MainActivity activity = Tv.start();
        activity.preferences.edit().putInt("card_radius", 50).commit();
        activity.backups.show();
        Tv.click(activity, "导出备份 · 仅设置");
        File exported = new File(activity.getCacheDir(), "saved.zip");
        // The file is given as the picker's result, so the export is written into saved.zip.
        Tv.answer(activity, exported);
        activity.preferences.edit().putInt("card_radius", 10).commit();
        activity.backups.show();
        Tv.click(activity, "从文件恢复");
        Tv.answer(activity, exported);
        // The restore stops at a confirmation page; nothing changes until its confirm item is
        // clicked.
        assertEquals("恢复前确认", Tv.dialog().pageKey());
        Tv.click(activity, "恢复这份备份");
        assertEquals(50, activity.preferences.getInt("card_radius", 0));
        assertTrue(new File(activity.getFilesDir(), "backups/before-restore.zip").isFile());
    }

    @Test public void localSnapshotsAreTakenListedAndDeleted() {
        MainActivity activity = Tv.start();
        activity.settings();
        Tv.idle(activity.loader);
        File folder = activity.backups.folder();
        // Opening settings and draining the loader leaves exactly one auto- snapshot.
        assertEquals(1, folder.listFiles((dir, name) -> name.startsWith("auto-")).length);
        activity.backups.show();
        Tv.click(activity, "立即创建本地快照");
        assertEquals("本地快照", Tv.dialog().pageKey());
        // The click matches the start of the snapshot's name, which opens the snapshot just
        // created.
        Tv.click(activity, "MarcoTV-backup-");
        Tv.click(activity, "删除这份快照");
        Tv.click(activity, "删除");
        assertEquals(0, folder.listFiles((dir, name) -> name.startsWith("MarcoTV-backup-")).length);
    }

    /**
     * Builds the state left by a crash during a restore: before-restore.zip holds card_radius 50,
     * the live value is 10, and the pending marker exists. Starting the activity must put back 50
     * and delete the marker.
     */
    @Test public void anInterruptedRestoreIsRolledBackAtStart() throws Exception {
        android.content.Context context = Tv.context();
        context.getSharedPreferences("home", 0).edit().putBoolean("identity_v06", true)
                .putInt("card_radius", 50).commit();
        BackupStore.write(context, new File(context.getFilesDir(), "backups/before-restore.zip"),
                BackupStore.capture(context, true));
        context.getSharedPreferences("home", 0).edit().putInt("card_radius", 10).commit();
        File marker = new File(context.getFilesDir(), "backup-restore-pending");
        assertTrue(marker.createNewFile());
        MainActivity activity = Tv.start();
        assertEquals(50, activity.preferences.getInt("card_radius", 0));
        assertFalse(marker.exists());
    }

    @Test public void withoutADocumentPickerExportsGoToTheAppsOwnFolder() {
        MainActivity activity = Tv.start();
        // With activity checking on, starting an intent that nothing handles fails, so the
        // document picker cannot open.
        shadowOf(Tv.context()).checkActivities(true);
        activity.backups.show();
        Tv.click(activity, "导出备份 · 设置与图片");
        assertEquals("文件已导出", Tv.dialog().pageKey());
        // The export falls back to the exports folder in app-specific external storage, and its
        // full path appears in the dialog.
        File[] exported = activity.getExternalFilesDir("exports").listFiles();
        assertEquals(1, exported.length);
        assertTrue(Tv.text(Tv.dialog()).contains(exported[0].getAbsolutePath()));
        activity.backups.show();
        Tv.click(activity, "从文件恢复");
        // Restoring has no such fallback and only shows a toast.
        assertEquals("请安装支持选择文件的文件管理器后重试", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
