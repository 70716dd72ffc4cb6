/*
 * Lets the user pick an image to use as a card's cover or as the wallpaper, importing it off the
 * main thread once chosen. The system document picker is tried first. If nothing can handle it,
 * below Android 13 a built-in dialog browser of shared storage is used instead, after asking for
 * the read permission if needed; on Android 13 and above the user is only told to install a file
 * manager. The target is held in pendingId, which must be set before chooseCoverImage. Every path
 * clears it on cancel or denial, and importCover clears it when it takes it. The host must forward
 * activity results to onActivityResult and permission results to onPermissionResult.
 */
package com.galnelix.tvhome;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

final class CoverManager {
    final private MainActivity host;
    /**
     * Request codes the host routes back here: PICK_COVER for the document picker result,
     * READ_COVER for the storage permission request.
     */
    static final int PICK_COVER = 101;
    static final int READ_COVER = 102;
    /**
     * Card id, or the reserved "__wallpaper__" id, that the next imported image goes to; null
     * means no import is pending, and browseCoverFolder then does nothing.
     */
    String pendingId;

    CoverManager(MainActivity activity) { host = activity; }

    void chooseCoverImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checking resolveActivity, and catching a launch failure, lets control fall through to
        // the fallback below instead of crashing.
        if (host.getPackageManager().resolveActivity(intent, 0) != null) {
            try { host.startActivityForResult(intent, PICK_COVER); return; }
            catch (RuntimeException ignored) {}
        }
        // From API 33 READ_EXTERNAL_STORAGE no longer grants image access, so there is no fallback
        // there. Below 33, a missing permission is requested first; the answer arrives in
        // onPermissionResult, which calls back into this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            host.toast("请安装支持选择图片的文件管理器");
            pendingId = null;
        } else if (host.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            host.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_COVER);
        else browseCoverFolder(Environment.getExternalStorageDirectory());
    }

    void browseCoverFolder(File directory) {
        if (pendingId == null) return;
        File root = Environment.getExternalStorageDirectory();
        try {
            // Canonical paths resolve links and "..", so only folders inside shared storage pass.
            // The separator is appended so that "/storage/emulated/0x" does not match the root
            // "/storage/emulated/0".
            String rootPath = root.getCanonicalPath(), path = directory.getCanonicalPath();
            if (!path.equals(rootPath) && !path.startsWith(rootPath + File.separator))
            { host.toast("请选择共享存储中的图片"); return; }
        } catch (IOException ignored) { host.toast("无法读取此目录"); return; }
        // Hides dot-names and keeps folders plus png, jpg, jpeg and webp files, with the extension
        // compared case-insensitively.
        File[] listed = directory.listFiles(f -> !f.getName().startsWith(".")
                && (f.isDirectory() || f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(png|jpg|jpeg|webp)")));
        ArrayList<File> files = new ArrayList<>();
        // listFiles returns null for an unreadable folder, which is treated here as empty.
        if (listed != null) files.addAll(Arrays.asList(listed));
        // Folders first, then files, each group ordered by name ignoring case.
        Collections.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        if (files.size() > 300) {
            files = new ArrayList<>(files.subList(0, 300));
            host.toast("此目录仅显示前 300 项，请将封面放入单独文件夹");
        }
        // When not at the root, row 0 is the "up" entry, so file rows are shifted by one.
        boolean nested = !directory.equals(root);
        ArrayList<String> labels = new ArrayList<>();
        if (nested) labels.add("↑ 上一级");
        final ArrayList<File> shown = files;
        for (File file : shown)
            labels.add((file.isDirectory() ? "文件夹 · " : "") + file.getName());
        // A nested folder always has the up row, so this branch is only reached at the root; its
        // button reopens the root.
        if (labels.isEmpty()) {
            host.showDialog(new TvDialog.Builder(host).setTitle("此文件夹没有图片")
                    .setMessage("可把 PNG、JPG 或 WebP 图片放入电视的 Download 或 Pictures 文件夹。")
                    .setPositiveButton("返回目录", (dialog, which) -> host.handler.post(() -> browseCoverFolder(nested ? directory.getParentFile() : root)))
                    .setNegativeButton("取消", (dialog, which) -> pendingId = null).create());
            return;
        }
        host.showDialog(new TvDialog.Builder(host)
                .setTitle(directory.equals(root) ? "电视存储 · 选择图片" : directory.getName())
                .setItems(labels.toArray(new String[0]), (dialog, which) -> host.handler.post(() -> {
                    if (nested && which == 0) { browseCoverFolder(directory.getParentFile()); return; }
                    // Maps a row to a file, e.g. nested with which == 3 picks shown.get(2).
                    File selected = shown.get(which - (nested ? 1 : 0));
                    if (selected.isDirectory()) browseCoverFolder(selected);
                    else importCover(Uri.fromFile(selected));
                }))
                .setNegativeButton("取消", (dialog, which) -> pendingId = null).create());
    }

    @SuppressWarnings("deprecation")
    void importCover(Uri uri) {
        // Takes and clears the target at once so a second result cannot import into the same card.
        final String id = pendingId; pendingId = null;
        if (id == null) { host.toast("请重新选择要编辑的卡片"); return; }
        host.toast("正在保存封面…");
        host.loader.execute(() -> {
            try {
                // Card covers are delegated to cards.importImage; only the wallpaper is copied
                // here.
                if (!id.equals("__wallpaper__")) {
                    host.cards.importImage(id, uri);
                    host.handler.post(() -> { if (!host.isDestroyed()) { host.loadApplications(); host.toast("封面已保存"); } });
                    return;
                }
                // A bounds-only decode reads the header without allocating pixels. A non-positive
                // size means the data is not a decodable image.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try (InputStream sizeInput = host.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(sizeInput, null, options);
                }
                if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Invalid image");
                // AtomicFile writes a temporary copy and swaps it in on finishWrite, so a failed
                // copy leaves the previous wallpaper in place.
                AtomicFile target = new AtomicFile(new File(host.getFilesDir(), "wallpaper-image"));
                FileOutputStream output = null;
                long copied = 0;
                try (InputStream contentInput = host.getContentResolver().openInputStream(uri)) {
                    output = target.startWrite();
                    for (byte[] buffer = new byte[8192]; ; ) {
                        int read = contentInput.read(buffer);
                        if (read < 0) break;
                        copied += read;
                        // Aborts once more than 32 MiB has been read, before writing that chunk.
                        if (copied > 32L * 1024 * 1024) throw new IOException("Image too large");
                        output.write(buffer, 0, read);
                    }
                    // Clearing output stops the catch below from calling failWrite after a
                    // successful finish.
                    target.finishWrite(output); output = null;
                } catch (IOException | RuntimeException e) {
                    if (output != null) target.failWrite(output);
                    throw e;
                }
                host.preferences.edit().putString("wallpaper", Uri.fromFile(target.getBaseFile()).toString()).apply();
                host.handler.post(() -> { if (!host.isDestroyed()) { host.loadWallpaper(); host.toast("壁纸已保存"); } });
            } catch (IOException | RuntimeException e) {
                Diagnostics.event("IMAGE_IMPORT_FAILED");
                host.handler.post(() -> { if (!host.isDestroyed()) host.toast("图片无法读取，请换一张图片"); });
            }
        });
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the host can handle them. A cancelled pick, or
        // one with no URI, just drops the pending target.
        if (requestCode != PICK_COVER) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
            importCover(data.getData());
        else pendingId = null;
        return true;
    }

    void onPermissionResult(int[] grantResults) {
        // On a grant, chooseCoverImage runs again and now reaches the browser; on denial the
        // pending target is dropped.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) chooseCoverImage();
        else { pendingId = null; host.toast("未获得图片读取权限，仍可使用内置封面"); }
    }
}
