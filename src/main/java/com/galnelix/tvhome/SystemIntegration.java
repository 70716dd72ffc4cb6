/*
 * Keeps the app's system-level switches in a device-protected preference file named "system" and
 * applies them to secure settings. The page built by show flips home_compat, boot_home and
 * adb_restore in that file. After a flip, refreshHomeService adds or drops HomeKeyService in the
 * enabled accessibility list, and startRecovery starts or stops RecoveryService. recover turns ADB
 * and the Home key service back on and records the result in last_check and last_error. Every
 * secure write depends on the WRITE_SECURE_SETTINGS grant checked by authorized, and defaultHome
 * feeds both homeIsOurs and rememberHome.
 */
package com.galnelix.tvhome;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * System state kept apart from the "home" preferences: default Home, Home key compatibility, open
 * on boot and ADB restore. None of it is part of a backup.
 */
final class SystemIntegration {
    /**
     * Receives each finished dialog; show passes it on again after every toggle, so the page is
     * rebuilt with fresh labels.
     */
    interface DialogHost { void show(TvDialog dialog); }

    private SystemIntegration() {
    }

    /**
     * Device-protected storage, because BootReceiver writes here on LOCKED_BOOT_COMPLETED, before
     * the user unlocks.
     */
    static SharedPreferences prefs(Context context) {
        // Below API 24 there is no device-protected storage, so the ordinary context is used
        // instead.
        Context storage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.createDeviceProtectedStorageContext() : context;
        // Every method here reads the same file, so a key written by show is what needsRecovery
        // and recover see later.
        return storage.getSharedPreferences("system", Context.MODE_PRIVATE);
    }

    /** WRITE_SECURE_SETTINGS is granted once over ADB; it cannot be asked for at run time. */
    static boolean authorized(Context context) {
        // Each secure write is guarded by this check; without the grant, Settings puts throw a
        // SecurityException, which is why callers also catch RuntimeException.
        return context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens MainActivity the way a Home press does. Callers outside an activity need the new task
     * flag.
     */
    static Intent homeIntent(Context context) {
        // The explicit component opens this activity even while another Home is the default.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setComponent(new ComponentName(context, MainActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The default Home, or null. With no default set this is the system's chooser. */
    private static ResolveInfo defaultHome(Context context) {
        // MATCH_DEFAULT_ONLY returns the activity that would really handle a Home press, or the
        // chooser when none is preferred.
        return context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
    }

    static boolean homeIsOurs(Context context) {
        ResolveInfo home = defaultHome(context);
        // False when nothing resolves and when the chooser answers, because the chooser's package
        // is not ours.
        return home != null && home.activityInfo != null
                && context.getPackageName().equals(home.activityInfo.packageName);
    }

    /**
     * Keeps the vendor's Home while it is the default. This app, and the chooser shown when no
     * default is set, are never stored.
     */
    static void rememberHome(Context context) {
        ResolveInfo home = defaultHome(context);
        if (home == null || home.activityInfo == null) return;
        String packageName = home.activityInfo.packageName;
        // Skipping our own package keeps original_home on the other Home after this app becomes
        // default; skipping "android" keeps the chooser from overwriting a stored Home.
        if (packageName.equals(context.getPackageName()) || packageName.equals("android")) return;
        // Stored as a flattened "package/class" string; apply writes in the background.
        prefs(context).edit().putString("original_home",
                new ComponentName(packageName, home.activityInfo.name).flattenToString()).apply();
    }

    /** Makes HomeKeyService's switch in the accessibility settings match home_compat. */
    static void refreshHomeService(Context context) {
        // Without the grant this does nothing, so the accessibility setting stays as it was.
        if (!authorized(context)) return;
        try {
            // The boolean result is ignored here; only a thrown refusal is logged.
            homeService(context, prefs(context).getBoolean("home_compat", false));
        } catch (RuntimeException error) {
            Log.w("MarcoTVSystem", "Home service switch unavailable", error);
        }
    }

    /**
     * Lists or drops the service in enabled_accessibility_services. A setting is written only when
     * it changes, so RecoveryService's observer does not wake itself. Returns false when a write is
     * refused.
     */
    private static boolean homeService(Context context, boolean on) {
        ContentResolver resolver = context.getContentResolver();
        ComponentName service = new ComponentName(context, HomeKeyService.class);
        String current = Settings.Secure.getString(resolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ArrayList<String> services = new ArrayList<>();
        // The setting is a colon-separated list of component names. Empty pieces from a stray
        // colon are skipped, and every entry for this service is dropped whether it is written in
        // short or full form, because unflattenFromString turns both into the same component.
        if (current != null) for (String value : current.split(":"))
            if (!value.isEmpty() && !service.equals(ComponentName.unflattenFromString(value)))
                services.add(value);
        // Appending after the filter leaves at most one entry for the service, always at the end.
        // For example, "x/.X" with on true becomes "x/.X:" followed by this service.
        if (on) services.add(service.flattenToString());
        String next = TextUtils.join(":", services);
        // A null setting counts as empty, and an unchanged list returns true without writing. A
        // list where the service sat in the middle and on is true still changes, because the
        // service moves to the end.
        boolean written = next.equals(current == null ? "" : current)
                || Settings.Secure.putString(resolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, next);
        // A listed service stays idle while the accessibility master switch is off, so the switch
        // is set to 1 when turning on; turning off leaves it untouched. The &= keeps a failed list
        // write from being hidden by a successful switch write.
        if (on && Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1)
            written &= Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        return written;
    }

    static boolean needsRecovery(Context context) {
        SharedPreferences prefs = prefs(context);
        // boot_home is left out because it needs neither secure writes nor the running service.
        return prefs.getBoolean("adb_restore", false) || prefs.getBoolean("home_compat", false);
    }

    /**
     * Turns ADB and the Home key service back on where asked. The outcome is stamped as last_check;
     * a failure stays in last_error until a clean pass.
     */
    static void recover(Context context) {
        SharedPreferences prefs = prefs(context);
        String error = null;
        // If a feature is on and the grant is missing, nothing is tried. With both features off,
        // the try block writes nothing, so the pass counts as clean even without the grant.
        if (needsRecovery(context) && !authorized(context)) {
            error = "未获得系统设置授权，请按安装说明用电脑授权";
        } else try {
            ContentResolver resolver = context.getContentResolver();
            // ADB_ENABLED is written only when it is not already 1, and a refused write records an
            // error.
            if (prefs.getBoolean("adb_restore", false)
                    && Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) != 1
                    && !Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1))
                error = "系统未允许打开 ADB 调试";
            // This step runs after the ADB step, so when both fail, last_error keeps the
            // Home-service message.
            if (prefs.getBoolean("home_compat", false) && !homeService(context, true))
                error = "系统未允许开启 Home 键服务";
        } catch (RuntimeException exception) {
            // A thrown refusal from either step replaces any earlier message with a general one.
            error = "系统拒绝写入设置";
        }
        // last_check is stamped on every pass, whether it failed or not.
        SharedPreferences.Editor editor = prefs.edit()
                .putLong("last_check", System.currentTimeMillis());
        if (error == null) editor.remove("last_error");
        else {
            editor.putString("last_error", error);
            Diagnostics.event("RECOVERY_FAILED");
        }
        editor.apply();
    }

    /**
     * Starts RecoveryService in the foreground while there is something to keep, and stops it once
     * nothing is left.
     */
    static void startRecovery(Context context) {
        Intent service = new Intent(context, RecoveryService.class);
        // With neither feature on, the service is stopped; stopping a service that is not running
        // has no effect.
        if (!needsRecovery(context)) {
            context.stopService(service);
            return;
        }
        try {
            // From API 26 a background start must be a foreground-service start, and the service
            // must then call startForeground itself. A start the system refuses throws and is only
            // logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
        } catch (RuntimeException error) {
            Log.w("MarcoTVSystem", "Recovery service unavailable", error);
        }
    }

    /** Builds the 开机与默认桌面 page and hands it to the callback. */
    static void show(MainActivity host, DialogHost callback) {
        SharedPreferences prefs = prefs(host);
        boolean authorized = authorized(host);
        boolean compat = prefs.getBoolean("home_compat", false);
        boolean boot = prefs.getBoolean("boot_home", false);
        boolean adb = prefs.getBoolean("adb_restore", false);
        // Item positions are fixed and the click handler maps them by index: 0 opens system Home
        // settings, and 1 to 3 toggle home_compat, boot_home and adb_restore.
        String[] items = {"设为默认桌面", "Home 兼容：" + (compat ? "已开启" : "未开启"),
                "开机打开：" + (boot ? "已开启" : "未开启"), "ADB 恢复：" + (adb ? "已开启" : "未开启")};
        // Lists the switches that are on; with only compat on, the trailing space is trimmed, and
        // with none on the message shows the "none" text.
        String enabled = ((compat ? "Home 兼容 " : "") + (boot ? "开机打开 " : "") + (adb ? "ADB 恢复" : "")).trim();
        callback.show(new TvDialog.Builder(host).setTitle("开机与默认桌面")
                .setOrder("startup", "default_home", "home_compat", "boot_home", "adb_restore")
                .setMessage("默认桌面：" + (homeIsOurs(host) ? "Marco TV" : "厂商或其他桌面")
                        + "\n系统设置授权：" + (authorized ? "已授权" : "未授权，Home 兼容与 ADB 恢复需要电脑授权一次")
                        + "\n已开启：" + (enabled.isEmpty() ? "无" : enabled)
                        + "\n最近恢复错误：" + prefs.getString("last_error", "无"))
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        openHomeSettings(host);
                        return;
                    }
                    String key = which == 1 ? "home_compat" : which == 2 ? "boot_home" : "adb_restore";
                    // The stored value is read at click time, not taken from the page when it was
                    // built.
                    boolean on = !prefs.getBoolean(key, false);
                    // Home compatibility and ADB restore write secure settings, so they are only
                    // switched on once the app is authorized.
                    if (on && which != 2 && !authorized(host)) {
                        host.toast("需要先用电脑授予系统设置权限，请查看安装说明");
                        return;
                    }
                    // commit writes to disk before returning, so the switch is stored before the
                    // services that read this file are touched.
                    prefs.edit().putBoolean(key, on).commit();
                    // Only the Home compat toggle changes the accessibility list.
                    if (which == 1) {
                        refreshHomeService(host);
                        TaskBridgeClient.sync(host);
                    }
                    // boot_home does not affect needsRecovery, so its toggle leaves the recovery
                    // service alone.
                    if (which != 2) startRecovery(host);
                    // Rebuilds the whole page so its labels and status lines show the new state.
                    show(host, callback);
                })
                .setNegativeButton("返回", null).create());
    }

    private static void openHomeSettings(MainActivity host) {
        // Tries the dedicated Home settings screen first, then the main settings screen. An action
        // that no activity handles throws ActivityNotFoundException, so the loop moves on to the
        // next one.
        for (String action : new String[]{Settings.ACTION_HOME_SETTINGS, Settings.ACTION_SETTINGS}) {
            try {
                host.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (RuntimeException ignored) {
            }
        }
        // Reached only when both starts threw.
        host.toast("电视未提供默认桌面设置，请从电视主设置进入");
    }
}
