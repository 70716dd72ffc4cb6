/*
 * Backs up, lists and restores the launcher's configuration as zip files, working between dialogs
 * on the UI thread and `host.loader` tasks. Results come back through `host.handler`.
 * `host.menuEpoch` is captured before each background job, and results that arrive after it has
 * changed are dropped. A restore runs in two stages: `prepare` reads and checks a file and holds
 * it in `pending` for confirmation, then `restore` applies it; `cancel` releases an unconfirmed
 * one.
 */
package com.galnelix.tvhome;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class BackupPanel {
    private final MainActivity host;
    /**
     * Prepared backup waiting for the user's confirmation; the owner must close it, which `cancel`
     * does.
     */
    private BackupStore.Prepared pending;
    /**
     * Limits automatic snapshots to one per panel instance.
     */
    private boolean snapshotTaken;
    /**
     * Set and cleared only on the UI thread, so a second confirmation cannot start another restore
     * while one is running.
     */
    private boolean busy;
    BackupPanel(MainActivity host) { this.host = host; }
    interface Input { InputStream open() throws Exception; }
    /**
     * Creates the folder on every call, so callers can write into it directly.
     */
    File folder() { File dir = new File(host.getFilesDir(), "backups"); dir.mkdirs(); return dir; }
    void autoSnapshot() {
        // The flag is set before capturing, so a failed snapshot is not retried by this instance.
        if (snapshotTaken) return; snapshotTaken = true;
        // The payload is captured on the calling thread, and only the zip write runs on the
        // loader.
        try { JSONObject payload = BackupStore.capture(host, true); host.loader.execute(() -> {
            try { BackupStore.write(host, new File(folder(), "auto-" + System.currentTimeMillis() + ".zip"), payload); trim(); }
            catch (Exception error) { Diagnostics.event("AUTO_BACKUP_FAILED"); }
        }); } catch (Exception error) { Diagnostics.event("AUTO_BACKUP_FAILED"); }
    }
    // Keeps only the three newest automatic snapshots.
    private void trim() {
        File[] files = folder().listFiles(file -> file.getName().startsWith("auto-")); if (files == null) return;
        // Sorts names in descending string order, so newest first while the millisecond stamps
        // have the same digit count; indices 0 to 2 survive the loop below.
        Arrays.sort(files, (left, right) -> right.getName().compareTo(left.getName()));
        for (int index = 3; index < files.length; index += 1) files[index].delete();
    }
    void show() { host.showDialog(new TvDialog.Builder(host).setTitle("备份与恢复")
        .setMessage("本地保存，不上传云端。自动保留最近 3 次启动后首次进入设置前的快照。\n" +
                    "卸载会删除内部快照，请把重要备份导出到 U 盘或电脑。")
        .setItems(new String[]{"导出备份 · 仅设置", "导出备份 · 设置与图片", "从文件恢复", "本地快照", "立即创建本地快照"}, (dialog, index) -> {
            // Indices 0 and 1 export without or with images, 2 restores from a picked document, 3
            // lists snapshots, and 4 saves a full local snapshot.
            if (index < 2) create(index == 1, true); else if (index == 2) host.files.open(uri -> prepare(() -> host.getContentResolver().openInputStream(uri)));
            else if (index == 3) snapshots(); else create(true, false);
        }).setNegativeButton("返回", null).create()); }
    void create(boolean images, boolean export) {
        // The epoch is read before the job starts, so a result finishing after the menus changed
        // is discarded instead of opening a dialog.
        host.toast("正在准备备份…"); int epoch = host.menuEpoch; host.loader.execute(() -> {
            try { String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
                // Exports are staged in the cache, and local snapshots go to the backups folder;
                // the stamp has second resolution, so two backups in the same second share a name.
                File target = new File(export ? new File(host.getCacheDir(), "exports") : folder(), "MarcoTV-backup-" + stamp + ".zip");
                BackupStore.write(host, target, BackupStore.capture(host, images));
                host.handler.post(() -> { if (epoch != host.menuEpoch) return;
                    if (export) host.files.export(target, "application/zip");
                    else { host.toast("本地快照已保存"); snapshots(); } });
            } catch (Exception error) { Diagnostics.event("BACKUP_FAILED"); host.handler.post(() -> host.toast("备份失败，请检查空间或图片大小")); }
        });
    }
    void snapshots() {
        // Lists automatic and manual zips together, newest first by modification time; a null
        // listing is shown as an empty list.
        File[] files = folder().listFiles(file -> file.getName().endsWith(".zip")); if (files == null) files = new File[0];
        Arrays.sort(files, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
        String[] names = new String[files.length]; for (int index = 0; index < files.length; index += 1)
            names[index] = files[index].getName() + "\n" + files[index].length() / 1024L + " KB";
        // Effectively final copy so the item listener can index the array shown.
        File[] listed = files;
        host.showDialog(new TvDialog.Builder(host).setTitle("本地快照")
            .setMessage(files.length == 0 ? "还没有本地快照。" : "自动快照最多保留 3 份；手动快照可单独导出或删除。")
            .setItems(names, (dialog, index) -> snapshot(listed[index])).setNegativeButton("返回", null).create());
    }
    private void snapshot(File file) { host.showDialog(new TvDialog.Builder(host).setTitle("快照操作").setMessage(file.getName())
        .setItems(new String[]{"查看并恢复", "导出这份快照", "删除这份快照"}, (dialog, index) -> {
            if (index == 0) prepare(() -> new FileInputStream(file));
            else if (index == 1) host.files.export(file, "application/zip");
            else host.showDialog(new TvDialog.Builder(host).setTitle("删除快照？").setMessage("只删除这份备份，当前桌面不变。")
                .setPositiveButton("删除", (confirmDialog, value) -> { if (file.delete()) snapshots(); else host.toast("删除失败"); })
                .setNegativeButton("返回", null).create());
        }).setNegativeButton("返回", null).create()); }
    /**
     * Opens and validates on the loader; a null stream from the resolver counts as a rejected
     * file.
     */
    private void prepare(Input input) {
        int epoch = host.menuEpoch; host.toast("正在校验备份…");
        host.loader.execute(() -> {
            try { InputStream source = input.open(); if (source == null) throw new IOException(); BackupStore.Prepared prepared = BackupStore.read(host, source);
                // A stale or destroyed result is closed here; otherwise any earlier pending backup
                // is released before the new one replaces it.
                host.handler.post(() -> { if (epoch != host.menuEpoch || host.isDestroyed()) { prepared.close(); return; } cancel(); pending = prepared;
                    host.showDialog(new TvDialog.Builder(host).setTitle("恢复前确认")
                        .setMessage("来源版本：" + prepared.metadata.optString("version") + "\n图片：" + prepared.images.size() + " 张\n" +
                                    "未安装应用：" + prepared.missing + " 个（不显示卡片，不代为安装）\n\n将替换桌面外观、卡片和菜单排序。恢复前先保存当前完整配置；系统权限、ADB 和默认桌面授权不导入。")
                        .setPositiveButton("恢复这份备份", (dialog, value) -> restore(prepared)).setNegativeButton("取消", (dialog, value) -> prepared.close()).create()); });
            } catch (Exception error) { Diagnostics.event("BACKUP_REJECTED");
                // The error dialog is skipped if the menus moved on; nothing has been changed at
                // this point.
                host.handler.post(() -> { if (epoch != host.menuEpoch) return; host.showDialog(new TvDialog.Builder(host).setTitle("无法恢复这份文件")
                    .setMessage("文件可能损坏、版本不支持或图片过大。当前配置没有改变，请选择有效的 Marco TV 备份。")
                    .setPositiveButton("知道了", null).create()); });
            }
        });
    }
    private void restore(BackupStore.Prepared prepared) {
        // `pending` is cleared so `cancel` cannot close the backup being restored; the `finally`
        // block below closes it.
        if (busy) return; busy = true; pending = null; host.showDialog(new TvDialog.Builder(host).setTitle("正在恢复").setMessage("正在保存原配置并恢复备份，请稍候…").create());
        host.loader.execute(() -> {
            try { BackupStore.restore(host, prepared); Diagnostics.event("BACKUP_RESTORED");
                // Reloads each part of the UI that the restored configuration affects.
                host.handler.post(() -> { host.exitMenus(); host.home.refreshAppearance(); host.loadWallpaper(); host.loadApplications(); host.playback.refresh(); AmbientIntegration.configure(host); host.toast("恢复完成，原配置已存为恢复前快照"); }); }
            catch (Exception error) { Diagnostics.event("RESTORE_FAILED"); host.handler.post(() -> { host.exitMenus(); host.health.diagnostics(); host.toast("恢复未完成，已尝试回退；请查看诊断页"); }); }
            finally { prepared.close(); host.handler.post(() -> busy = false); }
        });
    }
    /**
     * Safe to call repeatedly; after the first call, `pending` is null.
     */
    void cancel() { if (pending != null) { pending.close(); pending = null; } }
}
