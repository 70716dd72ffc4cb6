/*
 * Robolectric UI tests that drive the settings panels of MainActivity on a 1920×1080 landscape
 * television setup, clicking rows by their visible labels through the Tv helpers. After each click
 * they check dialog text, page keys, system settings, started intents or services. Each test
 * starts its own activity. Order matters, since a click acts on whichever dialog page is showing
 * at that moment. Background work is waited for either with Tv.idle on the activity's loader or by
 * polling the diagnostics log in short sleeps.
 */
package com.galnelix.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelTest {
    @Test public void networkPanelListsScansWithSignalAndHandsConnectingToTheSystem() {
        // Reading Wi-Fi scan results needs location permission on Android, so it is granted before
        // the results are set.
        shadowOf(Tv.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) Tv.context().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "[ESS]", -80, 2412),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -70, 2412),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -40, 5180),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:04", "[WPA2-EAP-CCMP][ESS]", -60, 5180)));
        // Registers a handler for the system Wi-Fi settings intent so the panel's button has an
        // activity to start.
        Tv.handles(new Intent(Settings.ACTION_WIFI_SETTINGS));
        MainActivity activity = Tv.start();
        activity.settings();
        Tv.click(activity, "设备设置");
        Tv.click(activity, "网络与 Wi-Fi");
        // Four scan results give three rows, Home twice and then Cafe, and the first Home row is
        // described as having strong signal.
        assertTrue(Tv.text(Tv.dialog()), Tv.text(Tv.dialog()).contains("查看连接详情\nHome\nHome\nCafe\n"));
        assertEquals("Home，信号强", Tv.row("Home").getContentDescription());
        Tv.click(activity, "Home");
        Tv.click(activity, "打开 Wi-Fi 设置");
        // The panel starts the Wi-Fi settings for a result; answering with RESULT_CANCELED and
        // idling the loader must bring back the network page rather than close the dialog.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, opened.getAction());
        shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
        Tv.idle(activity.loader);
        assertEquals("网络与 Wi-Fi", Tv.dialog().pageKey());
    }

    @Test public void volumeSliderAndDeviceInfo() {
        MainActivity activity = Tv.start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 3 so one right press on the slider can be checked as a step of exactly
        // one, to 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        activity.navigator.deviceSettings();
        Tv.click(activity, "声音");
        Tv.view(ContinuousSlider.class).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.navigator.deviceSettings();
        Tv.click(activity, "设备信息");
        assertTrue(Tv.text(Tv.dialog()).contains("Marco TV 0.11.1"));
    }

    @Test public void startupPanelSwitchesShowInTheStatusPage() {
        MainActivity activity = Tv.start();
        activity.navigator.systemPanel();
        // Home compat is tried before authorization and must refuse with a toast, while the boot
        // switch needs no authorization and turns on at once.
        Tv.click(activity, "Home 兼容");
        assertEquals("需要先用电脑授予系统设置权限，请查看安装说明", ShadowToast.getTextOfLatestToast());
        Tv.click(activity, "开机打开");
        assertTrue(activity.health.summary().contains("开机打开：已开启"));
        // After Tv.authorize, the ADB switch also starts RecoveryService, and the Home compat
        // switch writes this app's HomeKeyService as the only enabled accessibility service.
        Tv.authorize();
        Tv.click(activity, "ADB 恢复");
        assertTrue(activity.health.summary().contains("ADB 恢复：已开启"));
        assertEquals(RecoveryService.class.getName(),
                shadowOf(Tv.context()).getNextStartedService().getComponent().getClassName());
        Tv.click(activity, "Home 兼容");
        assertTrue(activity.health.summary().contains("Home 兼容：已开启"));
        assertEquals("com.galnelix.tvhome/com.galnelix.tvhome.HomeKeyService", Settings.Secure.getString(
                activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        // The panel text lists the enabled switches in this order.
        assertTrue(Tv.text(Tv.dialog()).contains("已开启：Home 兼容 开机打开 ADB 恢复"));
    }

    @Test public void firstRunGuideWalksToTheEndAndTheStatusPageOpensTheStartupPanel() {
        // Built with the Home intent instead of Tv.start so the first-run guide shows. Four next
        // clicks pass pages 1 to 4, and the finish click on page 5 stores done=true in the
        // "onboarding" preferences and closes the dialog.
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class, Tv.homeIntent()).setup().get();
        Tv.idle(activity.loader);
        assertEquals("首次使用 · 1 / 5 · 先试用桌面", Tv.dialog().pageKey());
        Tv.click(activity, "下一步");
        Tv.click(activity, "下一步");
        Tv.click(activity, "下一步");
        Tv.click(activity, "下一步");
        Tv.click(activity, "完成引导");
        assertTrue(activity.getSharedPreferences("onboarding", 0).getBoolean("done", false));
        assertFalse(Tv.dialog().isShowing());
        activity.health.status();
        assertTrue(Tv.text(Tv.dialog()).contains("默认桌面：Marco TV"));
        // The default-Home row of the status page leads to the page whose key is "startup".
        Tv.click(activity, "处理默认桌面");
        assertEquals("startup", Tv.dialog().pageKey());
    }

    @Test public void diagnosticsLogReportExportToggleAndClear() throws Exception {
        // Clears earlier logs so the checks below see only this test's events.
        Tv.forgetDiagnostics();
        MainActivity activity = Tv.start();
        activity.settings();
        // The event reaches the log asynchronously, so this waits up to 50 × 20 ms = 1 s for
        // SETTINGS_OPENED to appear.
        for (int i = 0; i < 50 && !Diagnostics.recent(activity).contains("SETTINGS_OPENED"); i++) Thread.sleep(20);
        activity.health.diagnostics();
        Tv.click(activity, "预览诊断报告");
        assertTrue(Tv.text(Tv.dialog()).contains("SETTINGS_OPENED"));
        Tv.click(activity, "导出这份报告");
        // Export asks the system for a document with ACTION_CREATE_DOCUMENT; Tv.answer replies
        // with a cache file, and the report written there must hold the same event.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        File target = new File(activity.getCacheDir(), "report.txt");
        Tv.answer(activity, target);
        assertTrue(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8).contains("SETTINGS_OPENED"));
        activity.health.diagnostics();
        // Turning recording off is checked through Diagnostics.enabled. Clearing needs a second
        // confirming click, and the empty-log text is polled for because clearing also completes
        // in the background.
        Tv.click(activity, "自动记录：关闭");
        assertFalse(Diagnostics.enabled(activity));
        Tv.click(activity, "清除所有记录");
        Tv.click(activity, "清除");
        for (int i = 0; i < 50 && !Diagnostics.recent(activity).equals("暂无记录。"); i++) Thread.sleep(20);
        assertEquals("暂无记录。", Diagnostics.recent(activity));
    }
}
