/*
 * Builds the launcher's settings menus as TvDialogs and connects each item to a preference write,
 * a slider, a system intent or another menu. Each menu is built when it is opened, from the shared
 * MainActivity host. Changes go into the host's SharedPreferences and are followed by
 * host.loadApplications or a home refresh, so they show at once. Clicks arrive as a position
 * index, so every label array and its if-chain must keep the same order. Card actions start from
 * the focused Tile and key all card state by tile.id.
 */
package com.galnelix.tvhome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Keeps only the host reference; menus read all state from host each time they open, so nothing
 * goes stale between openings.
 */
final class SettingsNavigator {
    private final MainActivity host;

    SettingsNavigator(MainActivity host) { this.host = host; }

    void settings() { host.showDialog(settingsDialog()); }

    /**
     * The twelve labels map by index to the if-chain below; adding, removing or reordering a label
     * shifts every action after it.
     */
    TvDialog settingsDialog() {
        int idle = host.preferences.getInt("idle_seconds", 30);
        String[] items = {"时钟与屏保", "壁纸图库", "更换本地壁纸", "设备设置", "关于 Marco TV",
            "开机与默认桌面", "卡片外观", "恢复隐藏的卡片", "备份与恢复", "设置状态与引导", "本地诊断", "最近任务与双击 Home"};
        return new TvDialog.Builder(host).setTitle("桌面设置")
            .setOrder("main", "clock", "wallpapers", "local_wallpaper", "device", "about", "startup", "cards", "hidden", "backup", "health", "diagnostics", "recents")
            .setItems(items, (dialog, which) -> {
                // Most targets are posted to host.handler so they open after this click callback
                // returns; indexes 8 to 11 call their helpers directly.
                if (which == 0) host.handler.post(this::ambientSettings);
                else if (which == 1) host.handler.post(this::wallpaperGallery);
                else if (which == 2) { host.cover.pendingId = "__wallpaper__"; host.handler.post(host.cover::chooseCoverImage); }
                else if (which == 3) host.handler.post(this::deviceSettings);
                else if (which == 4) host.handler.post(this::about);
                else if (which == 5) host.handler.post(this::systemPanel);
                else if (which == 6) host.handler.post(this::appearanceSettings);
                else if (which == 7) host.handler.post(this::hiddenCards);
                else if (which == 8) host.backups.show();
                else if (which == 9) host.health.status();
                else if (which == 10) host.health.diagnostics();
                else if (which == 11) host.recents.settings();
            }).setNegativeButton("返回", null).create();
    }

    /**
     * Opens the license text in a second dialog from the neutral button; that dialog is posted so
     * it opens after the click finishes.
     */
    void about() {
        host.showDialog(new TvDialog.Builder(host).setTitle("Marco TV")
            .setMessage(ProjectInfo.about())
            .setPositiveButton("返回", null)
            .setNeutralButton("开源许可", (dialog, which) -> host.handler.post(() -> host.showDialog(
                new TvDialog.Builder(host).setTitle("开源许可").setMessage(ProjectInfo.licenses(host))
                    .setPositiveButton("返回上一级", null).create())))
            .create());
    }

    /**
     * Opens a compact ContinuousSlider for one integer preference, starting from the saved value
     * or fallback when the key is unset. For example, idle_seconds with no saved value starts at
     * 30 within 0..600. Each change is saved at once and the home view is refreshed.
     */
    void slider(String title, String key, int min, int max, int fallback, String suffix) {
        ContinuousSlider slider = new ContinuousSlider(host, title, suffix, min, max,
            host.preferences.getInt(key, fallback), value -> {
                // apply() updates the in-memory preferences at once, so the refresh calls that
                // follow read the new value while the disk write finishes later.
                host.preferences.edit().putInt(key, value).apply();
                host.home.refreshAppearance(); host.home.invalidate();
                // Only the transition duration changes the running preview, so only that key
                // triggers a replay.
                if (key.equals("ambient_transition")) host.home.replayPreview();
            });
        slider.compact();
        TvDialog.Builder builder = new TvDialog.Builder(host).setTitle(title).setPreview(key).setView(slider)
            .setPositiveButton("返回上一级", null);
        // Replay posts a fresh slider(...) call with the same arguments, which rebuilds the dialog
        // and its preview with the current value.
        if (key.equals("ambient_transition")) builder.setNeutralButton("重播预览", (dialog, which) ->
            host.handler.post(() -> slider(title, key, min, max, fallback, suffix)));
        host.showDialog(builder.create());
    }

    /**
     * Indexes 0 to 3 pick a built-in wallpaper by position; index 4 is not a wallpaper and opens
     * the dim slider instead.
     */
    void wallpaperGallery() {
        String[] labels = {"雾蓝海岸", "暖沙丘", "极夜山脊", "峡谷", "壁纸亮度"};
        host.showDialog(new TvDialog.Builder(host).setTitle("壁纸图库").setMessage("四张风景壁纸 · 选择后立即预览")
            .setItems(labels, (dialog, which) -> {
                if (which == 4) host.handler.post(() -> slider("壁纸压暗", "wallpaper_dim", 0, 90, 10, "%"));
                else { host.preferences.edit().remove("wallpaper").putInt("wallpaper_builtin", which).apply(); host.loadWallpaper(); }
            }).setNegativeButton("返回", null).create());
    }

    void ambientSettings() {
        // enabled is captured when the menu opens, so the toggle below writes its opposite; the
        // menu must be rebuilt before it can toggle again correctly.
        boolean enabled = AmbientIntegration.enabled(host);
        String[] items = {"Marco TV 屏保：" + (enabled ? "已开启" : "未开启"), "进入屏保等待",
            "桌面时间大小", "屏保时间大小", "屏保时间亮度", "屏保背景压暗", "渐变时长", "立即预览屏保"};
        host.showDialog(new TvDialog.Builder(host).setTitle("时钟与屏保")
            .setOrder("clock", "enabled", "wait", "normal_size", "ambient_size", "brightness", "dim", "duration", "preview")
            .setMessage("闲置时，右上角时间慢慢放大，背景逐渐暗下。按方向键返回桌面。").setItems(items, (dialog, which) -> host.handler.post(() -> {
                // Turning the feature on adds FLAG_KEEP_SCREEN_ON and turning it off clears it.
                // The menu is then posted again so item 0 shows the new state and a fresh enabled
                // value.
                if (which == 0) { host.preferences.edit().putBoolean("ambient_enabled", !enabled).apply();
                    AmbientIntegration.configure(host); if (!enabled) host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    host.handler.post(this::ambientSettings); }
                else if (which == 1) slider("进入屏保等待", "idle_seconds", 0, 600, 30, " 秒");
                else if (which == 2) slider("桌面时间大小", "clock_size", 36, 160, 96, "");
                else if (which == 3) slider("屏保时间大小", "ambient_clock_size", 100, 280, 176, "");
                else if (which == 4) slider("屏保时间亮度", "ambient_clock_brightness", 40, 100, 100, "%");
                else if (which == 5) slider("屏保背景压暗", "ambient_dim", 0, 100, 72, "%");
                else if (which == 6) slider("渐变时长", "ambient_transition", 1, 30, 3, " 秒");
                else if (which == 7) previewAmbient();
            })).setNegativeButton("返回", null).create());
    }

    /**
     * Shows only the preview for ambient_transition; replay posts a new copy of this same dialog.
     */
    void previewAmbient() {
        host.showDialog(new TvDialog.Builder(host).setTitle("屏保预览").setPreview("ambient_transition")
            .setPositiveButton("返回上一级", null)
            .setNeutralButton("重播预览", (dialog, which) -> host.handler.post(this::previewAmbient))
            .create());
    }

    /**
     * Unlike the other submenus, its Back button posts settings() so the user returns to the main
     * menu; the device-info dialog likewise returns here.
     */
    void deviceSettings() {
        host.showDialog(new TvDialog.Builder(host).setTitle("设备设置")
            .setOrder("device", "network", "sound", "info", "startup", "playback")
            .setMessage("常用设置，在桌面里完成").setItems(new String[]{"网络与 Wi-Fi", "声音", "设备信息",
                "开机与默认桌面", "正在播放卡片"}, (dialog, which) -> host.handler.post(() -> {
                if (which == 0) host.network.show();
                else if (which == 1) soundSettings();
                else if (which == 2) host.showDialog(new TvDialog.Builder(host).setTitle("设备信息")
                    .setMessage(Build.MANUFACTURER + " · " + Build.MODEL + "\nAndroid " + Build.VERSION.RELEASE + "\nMarco TV " + ProjectInfo.VERSION + "\n作者 Example Dev")
                    .setPositiveButton("返回", (d, w) -> host.handler.post(this::deviceSettings)).create());
                else if (which == 3) systemPanel();
                else host.playback.settings();
            })).setNegativeButton("返回", (dialog, which) -> host.handler.post(this::settings)).create());
    }

    /**
     * Reads media volume and maximum when the dialog opens and writes each slider change straight
     * to STREAM_MUSIC with flags 0, so the system volume UI is not shown.
     */
    void soundSettings() {
        AudioManager audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Math.max(1, maximum) keeps the slider range non-empty if the stream reports a maximum of
        // 0; with maximum 15 and current 7 the slider spans 0..15 starting at 7.
        ContinuousSlider slider = new ContinuousSlider(host, "媒体音量", "", 0, Math.max(1, maximum),
            current, value -> {
                // A RuntimeException from setStreamVolume is caught per change and reported as a
                // toast, so the slider stays usable.
                try { audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0); }
                catch (RuntimeException exception) { host.toast("系统限制音量调整，请使用遥控器音量键"); }
            });
        host.showDialog(new TvDialog.Builder(host).setTitle("声音")
            .setMessage("左右调整媒体音量").setView(slider).setPositiveButton("完成", null).create());
    }

    /**
     * Works on the focused card: it returns without a menu when no row is focused, there are no
     * rows, or the row has no tiles.
     */
    void tileOptions() {
        if (host.home.row < 0 || host.home.rows.isEmpty()) return;
        Row row = host.home.rows.get(host.home.row);
        if (row.tiles.isEmpty()) return;
        Tile tile = row.tiles.get(row.selected);
        // favorite is captured now, so item 4 both labels and toggles from this value.
        boolean favorite = host.cards.contains("favorites", tile.id);
        String[] labels = {"向左移动", "向右移动", "重命名", "更换封面", favorite ? "取消收藏" : "加入收藏",
            "单独卡片设置", "恢复默认外观", tile.kind == 1 ? "打开输入源" : "应用信息", "拿起并移动卡片"};
        host.showDialog(new TvDialog.Builder(host).setTitle(tile.label).setItems(labels, (dialog, which) -> {
            // Moves run inline rather than posted, then update focus directly.
            if (which < 2) {
                // The card is looked up again in the row now on screen (same row key, same id)
                // rather than taken from row.selected, since the rows may have been reloaded while
                // the dialog was open. Nothing moves when the card is no longer there.
                Row shown = null; int source = -1;
                for (Row candidate : host.home.rows) if (candidate.orderKey.equals(row.orderKey)) shown = candidate;
                if (shown != null) for (int i = 0; i < shown.tiles.size(); i++) if (shown.tiles.get(i).id.equals(tile.id)) source = i;
                if (source < 0) return;
                // For example, with the card at source 3, "left" gives target 2; moves past either
                // end return without changes.
                int target = source + (which == 0 ? -1 : 1);
                if (target < 0 || target >= shown.tiles.size()) return;
                // A pinned card may only swap with another pinned card and an unpinned card with
                // an unpinned one, so pinned cards stay ahead.
                if (host.cards.contains("pinned", tile.id) != host.cards.contains("pinned", shown.tiles.get(target).id)) {
                    host.toast("置顶卡片优先显示；请先调整置顶状态"); return;
                }
                Collections.swap(shown.tiles, source, target); shown.selected = target;
                StringBuilder order = new StringBuilder();
                // The row order is saved as tile ids joined by '|', for example "a|b|c", under the
                // row's orderKey.
                for (Tile ordered : shown.tiles) { if (order.length() > 0) order.append('|'); order.append(ordered.id); }
                SharedPreferences.Editor editor = host.preferences.edit().putString(row.orderKey, order.toString());
                // For the TV app row a manual move also switches tv_sort to custom, so the saved
                // order is what the row uses.
                if (row.orderKey.equals("order_tv")) {
                    editor.putString("tv_sort", "custom");
                    host.toast("已切换为纯自定义排序");
                }
                editor.apply();
                host.home.ensureVisible(); host.home.animateFocus(); host.home.describeFocus();
            } else host.handler.post(() -> {
                if (which == 2) renameCard(tile);
                else if (which == 3) coverOptions(tile);
                // Reopened after toggling so the favourite item shows the new label.
                else if (which == 4) { host.cards.toggle("favorites", tile.id, !favorite);
                    host.loadApplications(); host.toast(favorite ? "已取消收藏" : "已加入收藏，可在收藏分组中打开"); tileOptions(); }
                else if (which == 5) cardSettings(tile);
                else if (which == 6) { host.cards.reset(tile.id); host.loadApplications(); }
                else if (which == 7) { if (tile.kind == 1) host.launch(tile);
                    else { String version = "";
                        try { version = host.getPackageManager().getPackageInfo(tile.id, 0).versionName; }
                        catch (Exception ignored) {}
                        host.showDialog(new TvDialog.Builder(host).setTitle(tile.label)
                            .setMessage("版本 " + version + "\n" + tile.id)
                            .setPositiveButton("打开应用", (d, w) -> host.launch(tile))
                            .setNegativeButton("返回", null).create()); } }
                else if (which == 8) { host.exitMenus(); host.home.beginMove(); }
            });
        }).setNegativeButton("返回", null).create());
    }

    /**
     * The uninstall item is added only for kind 0, so the final else is reached only by index 3 on
     * those cards.
     */
    void cardSettings(Tile tile) {
        boolean pinned = host.cards.contains("pinned", tile.id);
        ArrayList<String> items = new ArrayList<>();
        items.add(pinned ? "取消置顶" : "置顶卡片");
        items.add("隐藏卡片");
        items.add("TV 应用排序方式");
        if (tile.kind == 0) items.add("卸载应用");
        host.showDialog(new TvDialog.Builder(host).setTitle("单独卡片设置 · " + tile.label)
            .setMessage("置顶优先于排序方式；隐藏可在桌面设置中恢复。")
            .setItems(items.toArray(new String[0]), (dialog, which) -> {
                // Pin toggles reload the apps and reopen this menu right away so the first label
                // reflects the new state.
                if (which == 0) { host.cards.toggle("pinned", tile.id, !pinned);
                    host.loadApplications(); cardSettings(tile); }
                else if (which == 1) {
                    host.showDialog(new TvDialog.Builder(host).setTitle("隐藏「" + tile.label + "」？")
                        .setMessage("从桌面与收藏中隐藏，不卸载应用。可在桌面设置中恢复。")
                        .setPositiveButton("隐藏", (d, which2) -> { host.cards.toggle("hidden", tile.id, true); host.loadApplications();
                            host.showDialog(new TvDialog.Builder(host).setTitle("卡片已隐藏")
                                .setMessage("可立即撤销，也可在设置中恢复。")
                                .setPositiveButton("撤销隐藏", (d2, w) -> { host.cards.toggle("hidden", tile.id, false);
                                    host.focusAfterLoad = tile.id; host.exitMenus(); host.loadApplications(); })
                                .setNegativeButton("返回桌面", (d2, w) -> host.exitMenus())
                                .create()); })
                        .setNegativeButton("返回", null).create());
                } else if (which == 2) sorting();
                else uninstall(tile);
            }).setNegativeButton("返回", null).create());
    }

    /**
     * Marks the saved mode as selected and, on each choice, saves tv_sort, resorts the apps and
     * reopens itself.
     */
    void sorting() {
        String current = AppOrder.mode(host.preferences);
        int selected = Arrays.asList(AppOrder.MODES).indexOf(current);
        host.showDialog(new TvDialog.Builder(host).setTitle("TV 应用排序方式")
            .setMessage("置顶卡片始终优先。上次打开记录从 Marco TV 启动的应用；首字母按中文拼音 / 字母比较。自定义顺序独立保存，切换方式不会清空。")
            .setSingleChoiceItems(AppOrder.LABELS, selected, (dialog, which) -> {
                // When switching to custom with no saved order_tv, the current on-screen order of
                // the TV row is stored first, so custom starts from what the user already sees.
                if (AppOrder.MODES[which].equals("custom")
                        && host.preferences.getString("order_tv", "").isEmpty()) {
                    for (Row row : host.home.rows) if (row.orderKey.equals("order_tv")) {
                        StringBuilder order = new StringBuilder();
                        for (Tile tile : row.tiles) { if (order.length() > 0) order.append('|'); order.append(tile.id); }
                        // Each row whose key is order_tv writes the key, so if several match, the
                        // last one wins.
                        host.preferences.edit().putString("order_tv", order.toString()).apply();
                    }
                }
                host.preferences.edit().putString("tv_sort", AppOrder.MODES[which]).apply();
                host.sortCurrentApps(); sorting();
            }).setNegativeButton("返回", null).create());
    }

    /**
     * Splits system apps from user apps by FLAG_SYSTEM. A failed lookup counts as a user app, so
     * it still reaches the system uninstall prompt.
     */
    private void uninstall(Tile tile) {
        boolean system;
        try { system = (host.getPackageManager().getApplicationInfo(tile.id, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0; }
        catch (Exception ignored) { system = false; }
        if (system) {
            host.showDialog(new TvDialog.Builder(host).setTitle("系统应用")
                .setMessage("此应用由电视系统预装，不能当作普通应用卸载。可以隐藏卡片，或查看系统应用信息。")
                .setPositiveButton("查看系统应用信息", (dialog, which) -> {
                    try {
                        // Both intents carry a "package:<id>" URI; a missing handler surfaces as a
                        // RuntimeException and becomes a toast.
                        host.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + tile.id)));
                    } catch (RuntimeException exception) { host.toast("电视未提供应用信息页面"); }
                })
                .setNegativeButton("返回", null).create());
            return;
        }
        host.showDialog(new TvDialog.Builder(host).setTitle("卸载「" + tile.label + "」？")
            .setMessage("将打开系统卸载确认页。确认卸载后，应用及其本地数据将被删除。")
            .setPositiveButton("继续卸载", (dialog, which) -> {
                try { host.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + tile.id))); }
                catch (RuntimeException exception) { host.toast("电视未允许卸载此应用"); }
            }).setNegativeButton("取消", null).create());
    }

    void renameCard(Tile tile) {
        EditText input = new EditText(host); input.setSingleLine(true); input.setText(tile.label);
        // Input is capped at 32 characters, and the current name is preselected so typing replaces
        // it.
        input.selectAll(); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        input.setHint("输入卡片名称"); input.setContentDescription("卡片名称");
        // 24 dp converted to pixels; at density 2.0 this gives 48 px side padding and 24 px top
        // and bottom.
        int padding = Math.round(host.getResources().getDisplayMetrics().density * 24); input.setPadding(padding, padding / 2, padding, padding / 2);
        host.showDialog(new TvDialog.Builder(host).setTitle("重命名卡片").setView(input)
            .setPositiveButton("保存", (dialog, which) -> { host.cards.setName(tile.id, input.getText().toString()); host.loadApplications(); })
            .setNeutralButton("原始名称", (dialog, which) -> { host.cards.setName(tile.id, ""); host.loadApplications(); })
            .setNegativeButton("返回", null).create());
    }

    void coverOptions(Tile tile) {
        // labels and values are parallel arrays matched by index.
        String[] labels = {"原始图标或横幅", "本地图片…", "午夜蓝", "森林绿", "暖琥珀", "雾紫"};
        String[] values = {"original", "image", "blue", "green", "amber", "purple"};
        host.showDialog(new TvDialog.Builder(host).setTitle("更换封面 · " + tile.label)
            .setItems(labels, (dialog, which) -> {
                // "image" is never stored directly; index 1 instead sets pendingId to this tile
                // and opens the image picker.
                if (which == 1) { host.cover.pendingId = tile.id; host.handler.post(host.cover::chooseCoverImage); }
                else { host.cards.cover(tile.id, values[which]); host.loadApplications(); }
            }).setNegativeButton("返回", null).create());
    }

    /**
     * Lists only tiles in host.allTiles that are in the hidden set; with none it shows a toast and
     * no dialog.
     */
    void hiddenCards() {
        ArrayList<Tile> hidden = new ArrayList<>();
        for (Tile tile : host.allTiles) if (host.cards.contains("hidden", tile.id)) hidden.add(tile);
        if (hidden.isEmpty()) { host.toast("没有隐藏的卡片"); return; }
        String[] labels = new String[hidden.size()];
        for (int i = 0; i < hidden.size(); i++) labels[i] = hidden.get(i).label;
        host.showDialog(new TvDialog.Builder(host).setTitle("选择要恢复的卡片")
            .setItems(labels, (dialog, which) -> { host.cards.toggle("hidden", hidden.get(which).id, false); host.loadApplications();
                // The list comes back with what is still hidden; after the last card it goes back as 全部恢复 does.
                if (hidden.size() > 1) hiddenCards(); else ((TvDialog) dialog).onBackPressed(); })
            .setNeutralButton("全部恢复", (dialog, which) -> { for (String id : host.cards.set("hidden")) host.cards.toggle("hidden", id, false); host.loadApplications(); })
            .setNegativeButton("返回", null).create());
    }

    /**
     * Label indexes map in order to the if-chain below, with every action posted after the click.
     */
    void appearanceSettings() {
        host.showDialog(new TvDialog.Builder(host).setTitle("卡片外观")
            .setOrder("cards", "radius", "zoom", "labels", "reset", "sorting", "add")
            .setItems(new String[]{"卡片圆角", "选中放大幅度", "未选中名称亮度", "恢复默认外观设置", "TV 应用排序方式", "添加应用"}, (dialog, which) -> host.handler.post(() -> {
                if (which == 0) slider("卡片圆角", "card_radius", 0, 90, 32, "");
                else if (which == 1) slider("选中放大幅度", "focus_scale", 0, 30, 16, "%");
                else if (which == 2) slider("未选中名称亮度", "label_opacity", 0, 100, 0, "%");
                else if (which == 3) { host.preferences.edit().remove("card_radius").remove("focus_scale").remove("label_opacity").apply(); host.home.refreshAppearance(); host.home.invalidate(); }
                else if (which == 4) sorting();
                else if (which == 5) host.library.show();
            })).setNegativeButton("返回", null).create());
    }

    /**
     * The panel dialog comes back from SystemIntegration through a callback instead of being built
     * here.
     */
    void systemPanel() {
        // menuEpoch is read on entry so the callback can compare it with the host's value when the
        // dialog arrives.
        int epoch = host.menuEpoch;
        // Skip showing the panel if the user navigated away from menus in the meantime
        SystemIntegration.show(host, dialog -> {
            if (epoch == host.menuEpoch) host.showDialog(dialog);
        });
    }
}
