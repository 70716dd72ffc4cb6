/*
 * Builds the dialogs for adding an app as a TV card. The flow runs from an installed-app list,
 * filtered by a query and an advanced flag, through a search box and a choice between the default
 * launch entry and other exported activities, to the final add. show loads and sorts the list as a
 * task on host.loader and posts the dialog through host.handler. A picked row leads to search, to
 * show with the flag flipped, or to choose, which reaches add directly or through entries. add
 * re-checks the activity, stores it through host.cards and reloads the host's applications.
 */
package com.galnelix.tvhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.widget.EditText;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class AppLibrary {
    private final MainActivity host;

    AppLibrary(MainActivity host) {
        this.host = host;
    }

    /**
     * An activity counts as openable from outside only when it is exported, both it and its
     * application are enabled, and it needs no permission or this app already holds that
     * permission.
     */
    static boolean launchable(Context context, ActivityInfo activity) {
        return activity.exported && activity.enabled && activity.applicationInfo.enabled
                && (activity.permission == null
                || context.checkSelfPermission(activity.permission) == PackageManager.PERMISSION_GRANTED);
    }

    void show() {
        show("", false);
    }

    void show(String query) {
        show(query, false);
    }

    /**
     * Prefers the leanback launch intent and falls back to the ordinary launcher intent; null
     * means the package offers neither.
     */
    private Intent normal(PackageManager manager, String packageName) {
        Intent leanback = manager.getLeanbackLaunchIntentForPackage(packageName);
        return leanback == null ? manager.getLaunchIntentForPackage(packageName) : leanback;
    }

    void show(String query, boolean advanced) {
        // The epoch is captured before the background work starts, so the finished list can be
        // dropped if host.menuEpoch has changed in the meantime.
        final int menuEpoch = host.menuEpoch;
        host.toast("正在读取已安装应用…");
        host.loader.execute(() -> {
            try {
                PackageManager packageManager = host.getPackageManager();
                ArrayList<ApplicationInfo> applications = new ArrayList<>();
                Map<String, String> labels = new HashMap<>();
                // Matching is a case-insensitive substring test on both the label and the package
                // name; an empty or blank query keeps every listed app.
                String needle = query.trim().toLowerCase(Locale.ROOT);
                for (ApplicationInfo application : packageManager.getInstalledApplications(0)) {
                    if (application.packageName.equals(host.getPackageName())) continue;
                    String label = String.valueOf(application.loadLabel(packageManager));
                    labels.put(application.packageName, label);
                    // System packages without a launch entry only appear in the advanced list.
                    boolean common = (application.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                            || normal(packageManager, application.packageName) != null;
                    if ((advanced || common)
                            && (needle.isEmpty()
                            || label.toLowerCase(Locale.ROOT).contains(needle)
                            || application.packageName.toLowerCase(Locale.ROOT).contains(needle))) {
                        applications.add(application);
                    }
                }
                Collator collator = Collator.getInstance(Locale.CHINA);
                // Most recently opened first, using the "opened:" stamps that AppOrder.opened
                // writes (0 when never opened), then by label under Chinese collation.
                Collections.sort(applications, (left, right) -> {
                    int recent = Long.compare(
                            host.preferences.getLong("opened:" + right.packageName, 0L),
                            host.preferences.getLong("opened:" + left.packageName, 0L));
                    if (recent != 0) return recent;
                    return collator.compare(labels.get(left.packageName),
                            labels.get(right.packageName));
                });

                // Rows 0 and 1 are the search entry and the advanced-mode toggle, so application i
                // sits at row i + 2; the click handler below undoes that offset.
                String[] items = new String[applications.size() + 2];
                Drawable[] icons = new Drawable[items.length];
                items[0] = "搜索名称或包名";
                items[1] = advanced ? "返回常用应用列表" : "高级：系统组件与其他入口";
                for (int i = 0; i < applications.size(); i++) {
                    ApplicationInfo application = applications.get(i);
                    items[i + 2] = labels.get(application.packageName)
                            + (advanced ? "\n" + application.packageName : "");
                    try {
                        Drawable icon = application.loadIcon(packageManager);
                        // Each icon is drawn once into a 64×64 bitmap inside the loader task; if
                        // loading or drawing throws, that row simply has no icon.
                        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                        icon.setBounds(0, 0, 64, 64);
                        icon.draw(new Canvas(bitmap));
                        icons[i + 2] = new BitmapDrawable(host.getResources(), bitmap);
                    } catch (RuntimeException ignored) {
                    }
                }
                host.handler.post(() -> {
                    // The result is discarded if the activity was destroyed or the menu epoch
                    // moved on while the list was loading.
                    if (host.isDestroyed() || menuEpoch != host.menuEpoch) return;
                    host.showDialog(new TvDialog.Builder(host)
                            .setTitle(advanced ? "高级应用入口" : "添加应用")
                            .setMessage(query.isEmpty()
                                    ? (advanced
                                    ? "系统组件可能没有可用页面；只列出允许外部打开的入口。"
                                    : "选择应用加入 TV 应用，最近从桌面打开的优先。未找到时可进入高级列表。")
                                    : "搜索结果：" + query)
                            .setItems(items, (dialog, which) -> {
                                // Search keeps the current mode, row 1 reloads with the same query
                                // and the mode flipped, and any other row maps back to
                                // applications[which - 2].
                                if (which == 0) search(query, advanced);
                                else if (which == 1) show(query, !advanced);
                                else choose(applications.get(which - 2));
                            })
                            .setIcons(icons)
                            .setNegativeButton("返回", null)
                            .create());
                });
            } catch (RuntimeException error) {
                // A failure anywhere in loading is recorded as an event and reported with a toast
                // posted through the handler; no dialog is shown.
                Diagnostics.event("APP_LIBRARY_FAILED");
                host.handler.post(() -> host.toast("读取应用失败，请重试"));
            }
        });
    }

    /**
     * Opens a one-line editor prefilled with the current query and fully selected, so typing
     * replaces it; confirming reruns show with the new text and the same advanced flag.
     */
    private void search(String query, boolean advanced) {
        EditText editor = new EditText(host);
        editor.setSingleLine(true);
        editor.setHint("应用名称或包名");
        editor.setInputType(InputType.TYPE_CLASS_TEXT);
        editor.setText(query);
        editor.selectAll();
        host.showDialog(new TvDialog.Builder(host)
                .setTitle("搜索应用")
                .setView(editor)
                .setPositiveButton("搜索", (dialog, which) -> show(editor.getText().toString(), advanced))
                .setNegativeButton("返回", null)
                .create());
    }

    private void choose(ApplicationInfo application) {
        Intent launchIntent = normal(host.getPackageManager(), application.packageName);
        // A package with no launch intent, or whose intent names no explicit component, goes
        // straight to the list of exported activities.
        ComponentName launchComponent = launchIntent == null ? null : launchIntent.getComponent();
        if (launchComponent == null) {
            entries(application);
            return;
        }
        host.showDialog(new TvDialog.Builder(host)
                .setTitle("添加 · " + application.loadLabel(host.getPackageManager()))
                .setMessage("使用默认打开入口即可。特殊页面可在高级入口中选择。")
                .setItems(new String[]{"添加到 TV 应用", "高级：选择其他页面"}, (dialog, which) -> {
                    if (which == 0) add(launchComponent);
                    else entries(application);
                })
                .setNegativeButton("返回", null)
                .create());
    }

    private void entries(ApplicationInfo application) {
        ArrayList<ActivityInfo> entries = new ArrayList<>();
        PackageManager packageManager = host.getPackageManager();
        try {
            // Only activities that pass launchable are listed; an unknown package leaves the list
            // empty, and the dialog then says no valid card can be made.
            PackageInfo pkg = packageManager.getPackageInfo(application.packageName, PackageManager.GET_ACTIVITIES);
            if (pkg.activities != null) {
                for (ActivityInfo activity : pkg.activities) {
                    if (launchable(host, activity)) entries.add(activity);
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = entries.get(i).loadLabel(packageManager) + "\n" + entries.get(i).name;
        }
        host.showDialog(new TvDialog.Builder(host)
                .setTitle("公开页面 · " + application.loadLabel(packageManager))
                .setMessage(entries.isEmpty()
                        ? "此应用没有允许外部打开的页面，无法创建有效卡片。"
                        : "这些是应用允许外部打开的页面，部分页面仍可能被厂商限制。")
                .setItems(names, (dialog, which) -> add(
                        new ComponentName(entries.get(which).packageName, entries.get(which).name)))
                .setNegativeButton("返回", null)
                .create());
    }

    private void add(ComponentName component) {
        try {
            // The activity is looked up again because the package may have changed since the list
            // was built; a missing component throws and lands in the catch below.
            ActivityInfo activity = host.getPackageManager().getActivityInfo(component, 0);
            if (!launchable(host, activity)) {
                host.toast("此入口无法打开");
                return;
            }
            // The card id is the package name alone, so a second component chosen for the same
            // package is passed to host.cards under the same id.
            String id = component.getPackageName();
            host.cards.manual(id, component.flattenToString());
            host.cards.toggle("hidden", id, false);
            // focusAfterLoad is set before the menus close and loadApplications runs, so it is
            // already in place when the reload happens.
            host.focusAfterLoad = id;
            host.exitMenus();
            host.loadApplications();
            host.toast("已加入 TV 应用");
            Diagnostics.event("APP_MANUALLY_ADDED");
        } catch (Exception error) {
            Diagnostics.event("APP_ADD_FAILED");
            host.toast("应用已变化，请重新选择");
        }
    }
}
