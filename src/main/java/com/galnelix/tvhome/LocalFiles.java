/*
 * Exports an app file to a user-chosen place and lets the user pick a file to open, using the
 * system document picker with fallbacks when no picker exists. The host forwards its activity
 * results to result and its permission results to permission. export and open record the host's
 * menuEpoch, and a result arriving after the epoch changed is dropped. Copies run on the host's
 * loader executor and report back by posting to the host's handler. Without a picker, export
 * writes into the app's external exports directory, and open offers an in-app browser limited to
 * folders and ZIP files.
 */
package com.galnelix.tvhome;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

final class LocalFiles {
    /**
     * SAVE and OPEN are the picker request codes that result claims; READ is the
     * storage-permission request answered through permission.
     */
    static final int SAVE = 310, OPEN = 311, READ = 312;

    interface Selected { void accept(Uri uri); }

    private final MainActivity host;
    /**
     * File waiting for the save picker's result; cleared once the result is handled or the
     * fallback runs.
     */
    private File pending;
    /**
     * Callback for the open flow; taken and cleared before it is called, so each selection is
     * delivered at most once.
     */
    private Selected selected;
    /**
     * Host menuEpoch when the current flow started; a result or grant seen under a different epoch
     * is discarded.
     */
    private int epoch;

    LocalFiles(MainActivity host) { this.host = host; }

    void export(File source, String type) {
        pending = source; epoch = host.menuEpoch;
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(type)
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, source.getName());
        // If no activity handles the create-document intent, startActivityForResult throws and the
        // file is saved through the fallback instead.
        try { host.startActivityForResult(create, SAVE); } catch (RuntimeException ignored) { fallbackExport(source); }
    }

    /** Saves into the app's external "exports" directory when no document picker is available. */
    private void fallbackExport(File source) {
        // Cleared so a later SAVE result cannot write this file again.
        pending = null;
        host.loader.execute(() -> {
            try {
                File out = host.getExternalFilesDir("exports");
                // A null external files directory is turned into an IOException and reported
                // through the catch.
                if (out == null) throw new IOException();
                out.mkdirs();
                File target = new File(out, source.getName());
                copy(source, new FileOutputStream(target));
                // The path dialog is shown only if the menu epoch still matches, so it does not
                // appear over a later menu.
                host.handler.post(() -> { if (epoch == host.menuEpoch) host.showDialog(new TvDialog.Builder(host)
                        .setTitle("文件已导出")
                        .setMessage("电视没有文件保存页面，已保存至：\n"
                                + target.getAbsolutePath()
                                + "\n\n可用文件管理器复制到 U 盘或电脑。此目录会随卸载删除，请及时移出电视。")
                        .setPositiveButton("知道了", null).create()); });
            } catch (Exception e) { host.handler.post(() -> host.toast("导出失败，请检查存储空间")); Diagnostics.event("EXPORT_FAILED"); }
        });
    }

    void open(Selected callback) {
        selected = callback; epoch = host.menuEpoch;
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try { host.startActivityForResult(open, OPEN); } catch (RuntimeException ignored) { browseStart(); }
    }

    /** Without a document picker, offers an in-app browser of external storage before Android 13. */
    private void browseStart() {
        // On Android 13 and later no in-app browser is offered; the user is told to install a file
        // manager and the callback is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { host.toast("请安装支持选择文件的文件管理器后重试"); selected = null; return; }
        // Without read permission, the permission is requested first; permission re-enters
        // browseStart once it is granted.
        if (host.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            host.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ);
        } else browse(Environment.getExternalStorageDirectory());
    }

    /**
     * Shows one folder of external storage as a dialog. The canonical-path check returns without a
     * dialog for any folder outside the storage root, including one reached through a symbolic
     * link or "..", and for a path that cannot be resolved.
     */
    private void browse(File folder) {
        File root = Environment.getExternalStorageDirectory();
        try { if (!folder.getCanonicalPath().equals(root.getCanonicalPath())
                && !folder.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) return; }
        catch (IOException ignored) { return; }
        ArrayList<File> files = new ArrayList<>();
        // Hidden entries are skipped and only folders and .zip files kept; listFiles returns null
        // for an unreadable folder, which leaves the list empty.
        File[] children = folder.listFiles(child -> !child.getName().startsWith(".")
                && (child.isDirectory() || child.getName().endsWith(".zip")));
        if (children != null) files.addAll(Arrays.asList(children));
        // Folders sort before files, and each group sorts by case-insensitive name.
        Collections.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? a.isDirectory() ? -1 : 1
                : a.getName().compareToIgnoreCase(b.getName()));
        // At most 300 entries are shown; anything sorted past that cannot be reached from this
        // dialog.
        if (files.size() > 300) files = new ArrayList<>(files.subList(0, 300));
        ArrayList<String> labels = new ArrayList<>();
        // The root has no up entry, so navigation stops there; when present, the up entry shifts
        // each file's index by one.
        boolean up = !folder.equals(root);
        if (up) labels.add("↑ 上一级");
        for (File file : files) labels.add((file.isDirectory() ? "文件夹 · " : "") + file.getName());
        ArrayList<File> entries = files;
        host.showDialog(new TvDialog.Builder(host).setTitle("选择备份 · " + folder.getName())
                .setMessage("选择 Marco TV 的 ZIP 备份文件。")
                .setItems(labels.toArray(new String[0]), (dialog, index) -> {
                    if (up && index == 0) browse(folder.getParentFile());
                    else { File chosen = entries.get(index - (up ? 1 : 0));
                        if (chosen.isDirectory()) browse(chosen); else {
                            Selected callback = selected; selected = null;
                            if (callback != null) callback.accept(Uri.fromFile(chosen));
                        } }
                }).setNegativeButton("返回", null).create());
    }

    /**
     * Returns false for request codes it does not own so the host can handle them. Any SAVE or
     * OPEN result is consumed, even when cancelled or stale, and both pending values are then
     * cleared.
     */
    boolean result(int request, int result, Intent data) {
        if (request != SAVE && request != OPEN) return false;
        if (epoch != host.menuEpoch || result != Activity.RESULT_OK || data == null || data.getData() == null) {
            pending = null; selected = null; return true;
        }
        Uri uri = data.getData();
        if (request == OPEN) { Selected callback = selected; selected = null; if (callback != null) callback.accept(uri); return true; }
        File source = pending; pending = null;
        if (source == null) return true;
        host.loader.execute(() -> {
            try {
                // The picked document is opened in mode "wt", truncating existing content, and
                // written on the loader thread.
                OutputStream output = host.getContentResolver().openOutputStream(uri, "wt");
                if (output == null) throw new IOException(); copy(source, output);
                host.handler.post(() -> host.toast("文件已保存"));
            } catch (Exception e) { Diagnostics.event("EXPORT_FAILED"); host.handler.post(() -> host.toast("保存失败，请重新选择位置")); }
        });
        return true;
    }

    void permission(int[] grants) {
        // Resumes browsing only when the grant belongs to the current epoch and an open flow is
        // still waiting; a denial, empty result or stale epoch drops the callback.
        if (epoch != host.menuEpoch || selected == null || grants.length == 0 || grants[0] != PackageManager.PERMISSION_GRANTED) selected = null;
        else browseStart();
    }

    /** Copies the file into the stream and closes both. */
    static void copy(File source, OutputStream output) throws IOException {
        // try-with-resources closes both streams, even when the copy fails partway. The output is
        // taken first, so it is closed even when the source cannot be opened.
        try (OutputStream target = output; InputStream input = new FileInputStream(source)) {
            // Copies in 8192-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[8192]; int length;
            while ((length = input.read(buffer)) != -1) target.write(buffer, 0, length);
        }
    }
}
