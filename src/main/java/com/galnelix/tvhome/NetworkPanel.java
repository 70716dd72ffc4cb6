/*
 * Builds a remote-friendly network dialog that shows the current connection and lists nearby Wi-Fi
 * networks from the latest scan. On Android 9 and older it also lets the user switch Wi-Fi on or
 * off and join open or WPA/WPA2 personal networks; on newer releases those two actions are handed
 * to the system settings. Every sub-dialog leads back to show(String), which rebuilds the list
 * from the current scan results and replaces the visible dialog through present. A receiver
 * registered on the first show refreshes the list when a scan started here completes. Permission
 * requests and settings launches record activity.menuEpoch so that permissionResult and
 * onActivityResult reopen the panel only while that value is unchanged.
 */
package com.galnelix.tvhome;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class NetworkPanel {
    /**
     * Request code passed to requestPermissions in scan; the matching answer is handled by
     * permissionResult.
     */
    static final int PERMISSION = 103;
    static final int WIFI_SETTINGS = 104;
    /**
     * Panel action tried first by openWifiSettings on Android 10 and later, before the full Wi-Fi
     * settings screen.
     */
    private static final String WIFI_PANEL = "android.settings.panel.action.WIFI";

    private final MainActivity activity;
    private final SystemIntegration.DialogHost host;
    private final WifiManager wifi;
    /**
     * Guards the receiver so it is registered at most once and unregistered only when it was
     * registered.
     */
    private boolean registered;
    /**
     * True only between a successful startScan here and the next scan-results broadcast, so
     * broadcasts from scans started elsewhere are ignored.
     */
    private boolean scanning;
    /**
     * Both epochs hold -1 when nothing is pending; otherwise they hold the menuEpoch seen when the
     * request was made.
     */
    private int settingsEpoch = -1;
    private int permissionEpoch = -1;
    private TvDialog visible;
    /**
     * Consumes the pending scan flag and redraws only if the panel is still on screen. When
     * EXTRA_RESULTS_UPDATED is false, the results are older ones, and the status says so.
     */
    private final BroadcastReceiver updates = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (scanning && WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                scanning = false;
                if (visible != null && visible.isShowing()) {
                    boolean fresh = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                    show(fresh ? "附近的网络" : "上次扫描结果；稍后可再次刷新");
                }
            }
        }
    };

    NetworkPanel(MainActivity activity, SystemIntegration.DialogHost host) {
        this.activity = activity;
        this.host = host;
        // May be null on hardware without Wi-Fi; show(String) handles that case with a plain
        // message dialog.
        this.wifi = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Clears pending state before unregistering; a second call is harmless because of the
     * registered flag.
     */
    void close() {
        cancelPending();
        if (registered) { activity.unregisterReceiver(updates); registered = false; }
    }

    /**
     * Resetting the epochs makes any late permission or settings result a no-op, and clearing
     * scanning makes the next scan broadcast ignored.
     */
    void cancelPending() {
        settingsEpoch = -1;
        permissionEpoch = -1;
        scanning = false;
    }

    private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }

    /**
     * Dismisses the previous dialog first, so this class keeps at most one of its dialogs showing.
     */
    private void present(TvDialog dialog) {
        if (visible != null && visible.isShowing()) visible.dismiss();
        visible = dialog;
        host.show(visible);
    }

    void show() { show("选择网络连接，或刷新附近网络"); }

    /**
     * The first line names the connection type. When Wi-Fi has a network id of 0 or more, it adds
     * an SSID line and then the IP and signal. getIpAddress is little-endian, so 0x0100A8C0 prints
     * as 192.168.0.1. The signal level uses 4 buckets, giving 0 to 3, hence "/3".
     */
    private String currentSummary() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        String text = active != null && active.isConnected()
                ? (active.getType() == ConnectivityManager.TYPE_ETHERNET ? "有线网络已连接" : "无线网络已连接")
                : "网络未连接";
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        if (info != null && info.getNetworkId() >= 0) {
            String ssid = info.getSSID();
            if (ssid != null && !ssid.equals(WifiManager.UNKNOWN_SSID)) text += "\n" + unquote(ssid);
            int ip = info.getIpAddress();
            if (ip != 0) text += String.format(java.util.Locale.ROOT,
                    "\nIP  %d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
            text += "  ·  信号 " + WifiManager.calculateSignalLevel(info.getRssi(), 4) + "/3";
        }
        return text;
    }

    /**
     * The status text is shown only when no networks are listed; with results present, the list
     * itself is the status.
     */
    private void show(String status) {
        if (activity.isDestroyed() || activity.isFinishing()) return;
        if (wifi == null) {
            present(new TvDialog.Builder(activity).setTitle("网络与 Wi-Fi")
                    .setMessage("此设备没有可用的 Wi-Fi 模块。")
                    .setNegativeButton("返回", null).create());
            return;
        }
        if (!registered) {
            activity.registerReceiver(updates, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            registered = true;
        }
        List<ScanResult> cache = new ArrayList<>();
        boolean granted = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // If getScanResults throws partway through, nothing has been added to cache, so the
        // permission hint is shown with an empty list.
        if (granted) try {
            // Keep only the strongest result per network name and security type.
            java.util.HashMap<String, ScanResult> unique = new java.util.HashMap<>();
            for (ScanResult result : wifi.getScanResults()) {
                if (result.SSID == null || result.SSID.isEmpty()) continue;
                // The key combines the SSID with the security label. For example, two "Home"
                // access points with PSK at -70 and -50 dBm collapse to the -50 one.
                String key = result.SSID + "|" + security(result);
                ScanResult old = unique.get(key);
                if (old == null || old.level < result.level) unique.put(key, result);
            }
            cache.addAll(unique.values());
            // Sorts by descending level, so the strongest network comes right after the three
            // action rows.
            Collections.sort(cache, (a, b) -> Integer.compare(b.level, a.level));
        } catch (SecurityException e) { status = "允许附近网络权限后可查看网络"; }

        List<String> labels = new ArrayList<>();
        labels.add("Wi-Fi：" + (wifi.isWifiEnabled() ? "已开启" : "已关闭"));
        labels.add(granted ? "刷新附近网络" : "允许查找附近网络");
        labels.add("查看连接详情");
        // Parallel to labels: the three action rows get -1, and cache entry i sits at row i + 3.
        // The click handler reverses this with which - 3 against the same captured snapshot.
        int[] signals = new int[cache.size() + 3];
        Arrays.fill(signals, -1);
        for (int i = 0; i < cache.size(); i++) {
            ScanResult result = cache.get(i);
            labels.add(result.SSID);
            signals[i + 3] = WifiManager.calculateSignalLevel(result.level, 4);
        }
        // Replaces the caller's status only when permission exists but the scan list is empty;
        // without permission the caller's text stays.
        if (cache.isEmpty() && granted) status = "暂无扫描结果。刷新前请确认 Wi-Fi 与系统定位已开启。";
        // Only the first two summary lines are used here, so with an SSID line present the IP and
        // signal appear only in details.
        String[] currentLines = currentSummary().split("\n");
        String message = currentLines[0] + (currentLines.length > 1 ? " · " + currentLines[1] : "");
        if (cache.isEmpty()) message += "\n" + status;

        present(new TvDialog.Builder(activity).setTitle("网络与 Wi-Fi").setMessage(message)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (which == 0) toggle();
                    else if (which == 1) scan();
                    else if (which == 2) details();
                    else choose(cache.get(which - 3));
                })
                .setSignals(signals).setNegativeButton("返回", null).create());
    }

    /**
     * Shows the full summary, including IP and signal, which the list message trims.
     */
    private void details() {
        present(new TvDialog.Builder(activity).setTitle("连接详情")
                .setMessage(currentSummary() + "\n\n网络配置由电视系统保存。Marco TV 不保存 Wi-Fi 密码。")
                .setPositiveButton("返回网络", (dialog, which) -> show())
                .create());
    }

    private void toggle() {
        // Above Android 9 (API 28), the switch is delegated to the system settings via
        // systemManaged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            systemManaged("开关 Wi-Fi", "为兼容此版本 Android，Marco TV 将 Wi-Fi 开关交给电视系统。请在系统设置中切换。");
            return;
        }
        boolean enabled = wifi.isWifiEnabled();
        present(new TvDialog.Builder(activity).setTitle(enabled ? "关闭 Wi-Fi？" : "开启 Wi-Fi？")
                .setMessage(enabled ? "无线网络与无线调试连接会断开。可使用遥控器在这里重新开启。"
                        : "开启后可刷新附近网络。")
                .setPositiveButton(enabled ? "关闭" : "开启", (dialog, which) -> {
                    try {
                        // setWifiEnabled only submits the change; the panel is redrawn
                        // immediately, so the new state may not show yet.
                        toast(wifi.setWifiEnabled(!enabled) ? "已提交，请稍后刷新状态" : "系统未允许更改 Wi-Fi 开关");
                    } catch (RuntimeException e) {
                        toast("系统未允许更改 Wi-Fi 开关");
                    }
                    show();
                })
                .setNegativeButton("取消", (dialog, which) -> show())
                .create());
    }

    /**
     * Checks run in order: location permission, then Wi-Fi enabled, then the system location
     * switch on API 28+, and only then startScan. Each failed check leaves through its own dialog
     * or request.
     */
    private void scan() {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The scan resumes in permissionResult, but only if the menu epoch still matches when
            // the answer arrives.
            permissionEpoch = activity.menuEpoch;
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION);
            return;
        }
        if (!wifi.isWifiEnabled()) { show("请先开启 Wi-Fi"); return; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && Settings.Secure.getInt(
                activity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF)
                == Settings.Secure.LOCATION_MODE_OFF) {
            present(new TvDialog.Builder(activity).setTitle("扫描附近网络需要定位开关")
                    .setMessage("Android 要求开启系统定位才能扫描 Wi-Fi。仅用于列出附近网络，Marco TV 不读取位置坐标。")
                    .setPositiveButton("开启并扫描", (dialog, which) -> {
                        if (!SystemIntegration.authorized(activity)) {
                            toast("请在电视系统中开启定位，再返回刷新网络");
                            show();
                            return;
                        }
                        try {
                            // After writing the location mode, scan is re-entered so the checks
                            // run again before scanning.
                            Settings.Secure.putInt(activity.getContentResolver(),
                                    Settings.Secure.LOCATION_MODE,
                                    Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
                            scan();
                        } catch (RuntimeException e) {
                            toast("系统未允许开启定位，请在电视系统中开启后重试");
                            show();
                        }
                    })
                    .setNegativeButton("取消", (dialog, which) -> show())
                    .create());
            return;
        }
        try {
            // startScan returns false when the system refuses or throttles the scan; scanning
            // stays false, so no broadcast redraw follows and cached results are shown.
            scanning = wifi.startScan();
            show(scanning ? "正在扫描，结果将在完成后更新" : "扫描暂不可用，显示上次结果");
        } catch (RuntimeException e) {
            scanning = false;
            show("扫描未获系统允许，请检查权限与定位开关");
        }
    }

    void permissionResult(boolean allowed) {
        // The epoch is read and cleared first, so a repeated callback does nothing. A mismatch
        // means the menu changed since the request.
        int epoch = permissionEpoch;
        permissionEpoch = -1;
        if (epoch < 0 || epoch != activity.menuEpoch) return;
        if (allowed) scan();
        else show("未授权查找附近网络，可继续查看连接状态");
    }

    /**
     * Order matters: EAP is checked first, and a transition-mode string such as [RSN-PSK+SAE-CCMP]
     * contains PSK, so it is labelled as password protected before the SAE test. Only the PSK and
     * open labels are joinable in choose.
     */
    private static String security(ScanResult result) {
        String capabilities = result.capabilities;
        if (capabilities.contains("EAP")) return "企业网络";
        if (capabilities.contains("PSK")) return "密码保护";
        if (capabilities.contains("WEP")) return "WEP";
        if (capabilities.contains("SAE")) return "WPA3";
        if (capabilities.contains("OWE")) return "增强开放网络";
        return "开放网络";
    }

    private void choose(ScanResult result) {
        // Same API 28 cutoff as toggle; newer releases get the system-settings dialog instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            systemManaged("连接此 Wi-Fi", "为兼容此版本 Android，Marco TV 将网络连接交给电视系统。请在系统设置中选择网络并输入密码。");
            return;
        }
        String security = security(result);
        if (!security.equals("密码保护") && !security.equals("开放网络")) {
            present(new TvDialog.Builder(activity).setTitle(result.SSID)
                    .setMessage("此安全类型需要电视系统的网络配置。当前版本支持开放网络与 WPA/WPA2 个人网络。")
                    .setNegativeButton("返回网络", (dialog, which) -> show())
                    .create());
            return;
        }
        WifiConfiguration existing = null;
        try {
            List<WifiConfiguration> configs = wifi.getConfiguredNetworks();
            // A saved config matches when its unquoted SSID equals the scan SSID and its WPA_PSK
            // flag agrees with the network being PSK. On a SecurityException, existing stays null
            // and a new config is built.
            if (configs != null) for (WifiConfiguration config : configs) if (unquote(config.SSID).equals(result.SSID) &&
                    config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) ==
                    security.equals("密码保护")) { existing = config; break; }
        } catch (SecurityException ignored) {}
        WifiConfiguration configuration = existing;

        final EditText password = new EditText(activity);
        password.setSingleLine(true); password.setHint("Wi-Fi 密码");
        password.setContentDescription("Wi-Fi 密码");
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TvDialog.Builder dialog = new TvDialog.Builder(activity).setTitle(result.SSID).setMessage(
                configuration != null ? "此网络已保存，可直接连接。"
                        : security.equals("开放网络") ? "这是开放网络，无需密码。"
                        : "输入密码后连接此网络。");
        // The password field is added only for a PSK network with no saved config, which is the
        // same condition the validation below uses.
        if (configuration == null && security.equals("密码保护")) dialog.setView(password);
        present(dialog.setPositiveButton("连接", (d, which) -> {
            String value = password.getText().toString();
            // A WPA key is either an 8-63 character passphrase or a 64-digit hex key.
            if (configuration == null && security.equals("密码保护") && !value.matches("[0-9a-fA-F]{64}")
                    && (value.length() < 8 || value.length() > 63)) {
                toast("密码需要 8–63 个字符或 64 位十六进制密钥");
                choose(result);
                return;
            }
            connect(result, configuration, value);
        }).setNegativeButton("取消", (d, which) -> show()).create());
    }

    /**
     * Every path ends in show(), so the panel returns after any outcome, including a thrown
     * RuntimeException.
     */
    private void connect(ScanResult result, WifiConfiguration saved, String password) {
        try {
            int id;
            if (saved != null) id = saved.networkId;
            else {
                WifiConfiguration configuration = new WifiConfiguration();
                configuration.SSID = quote(result.SSID);
                if (security(result).equals("密码保护")) {
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    // A 64-digit hex key is stored unquoted as a raw key, while a passphrase is
                    // quoted.
                    configuration.preSharedKey = password.matches("[0-9a-fA-F]{64}")
                            ? password : quote(password);
                } else configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                id = wifi.addNetwork(configuration);
            }
            if (id < 0) {
                toast("系统拒绝保存网络配置");
                show();
                return;
            }
            if (!wifi.enableNetwork(id, true)) {
                // Only a config added in this call is removed on failure; a previously saved
                // network is left in place.
                if (saved == null) wifi.removeNetwork(id);
                toast("系统未允许连接此网络");
                show();
                return;
            }
            toast("已请求连接，稍后在连接详情中查看结果");
            show();
        } catch (RuntimeException e) {
            toast("连接请求未获系统允许");
            show();
        }
    }
    private static String quote(String name) {
        // The system takes the text between the quotes as it stands, so nothing inside is escaped.
        // For example, a"b becomes "a"b".
        return "\"" + name + "\"";
    }

    /**
     * Null becomes "" so the equals in choose cannot throw. The length > 1 test keeps a lone quote
     * character from being cut to an invalid range. For example, "Home" in quotes becomes Home.
     */
    private static String unquote(String name) {
        if (name == null) return "";
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) return name.substring(1, name.length() - 1);
        return name;
    }

    /**
     * Both buttons keep the user inside the panel flow: one goes to settings, the other redraws
     * the list.
     */
    private void systemManaged(String title, String message) {
        present(new TvDialog.Builder(activity).setTitle(title + "需通过电视设置")
                .setMessage(message + "\n\nMarco TV 仍可随时查看当前网络状态。")
                .setPositiveButton("打开 Wi-Fi 设置", (dialog, which) -> openWifiSettings())
                .setNegativeButton("返回网络", (dialog, which) -> show())
                .create());
    }

    private void openWifiSettings() {
        // Actions are tried in order, and the first one that resolves and starts wins. The epoch
        // is recorded before starting so onActivityResult can reopen the panel, and it is reset if
        // the start throws.
        String[] actions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{WIFI_PANEL, Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_SETTINGS}
                : new String[]{Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_SETTINGS};
        for (String action : actions) {
            Intent intent = new Intent(action);
            if (intent.resolveActivity(activity.getPackageManager()) != null)
                try { settingsEpoch = activity.menuEpoch; activity.startActivityForResult(intent, WIFI_SETTINGS); return; }
                catch (RuntimeException ignored) { settingsEpoch = -1; }
        }
        toast("无法打开电视的 Wi-Fi 设置，请从电视主设置进入");
        show();
    }

    /**
     * Returns true for WIFI_SETTINGS even when the result is stale, so the caller treats the code
     * as handled. The panel reopens only for a matching epoch on a live activity.
     */
    boolean onActivityResult(int code) {
        if (code != WIFI_SETTINGS) return false;
        int epoch = settingsEpoch;
        settingsEpoch = -1;
        if (epoch >= 0 && epoch == activity.menuEpoch && !activity.isDestroyed() && !activity.isFinishing()) show();
        return true;
    }
}
