/*
 * Builds a plain-text health summary from preferences, system settings, service flags and playback
 * state, and shows it in dialogs that share one host activity. The status dialog, the five-step
 * onboarding guide and the diagnostics menu open one another through their item callbacks. A
 * diagnostic report is the summary plus recent diagnostic events. The events are read on the
 * host's loader, and the result is posted back to the host's handler before any dialog is shown.
 */
package com.galnelix.tvhome;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;

/**
 * Holds no state besides the host activity. Every dialog goes through host.showDialog, and its
 * playback, navigator, files and loader helpers come from the host.
 */
final class HealthPanel {
    private final MainActivity host;

    HealthPanel(MainActivity host) {
        this.host = host;
    }

    /**
     * A stored time of 0 means nothing was recorded, so it gets the placeholder text instead of a
     * formatted date. A missing "last_check" key reads as 0 and takes this path.
     */
    static String date(long value) {
        return value == 0 ? "尚无记录"
                : DateFormat.getDateTimeInstance().format(new Date(value));
    }

    /**
     * Recomputes every value on each call and caches nothing, so the status dialog has to call
     * this again to show fresh values.
     */
    String summary() {
        SharedPreferences prefs = SystemIntegration.prefs(host);
        // ADB_ENABLED counts as on only when it equals 1, and a missing setting falls back to 0,
        // which reads as off.
        boolean adb = Settings.Global.getInt(host.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) == 1;
        return "检查时间：" + date(System.currentTimeMillis())
                + "\n默认桌面：" + (SystemIntegration.homeIsOurs(host)
                        ? "Marco TV" : "厂商或其他桌面")
                + "\n系统设置授权：" + (SystemIntegration.authorized(host)
                        ? "已授权" : "未授权")
                + "\nHome 兼容：" + (prefs.getBoolean("home_compat", false)
                        ? "已开启" : "未开启")
                + " / 服务" + (HomeKeyService.connected ? "已连接" : "未连接")
                + "\n开机打开：" + (prefs.getBoolean("boot_home", false)
                        ? "已开启（下次开机后验证）" : "未开启")
                + "\nADB 恢复：" + (prefs.getBoolean("adb_restore", false)
                        ? "已开启" : "未开启")
                + " / 调试开关" + (adb ? "已打开" : "已关闭")
                + "\n恢复服务：" + (RecoveryService.running
                        ? "运行中" : "未运行")
                + "\n最近恢复检查：" + date(prefs.getLong("last_check", 0))
                + "\n最近开机记录：" + date(prefs.getLong("last_boot_time", 0))
                + "\n恢复结果：" + (prefs.contains("last_error")
                        ? "需要处理，请打开开机设置查看" : "未记录错误")
                + "\n播放授权：" + (host.playback.authorized() ? "已允许" : "未允许")
                + "\n播放卡片：" + (host.playback.enabled() ? "已开启" : "已关闭")
                + " / 可用会话 " + host.playback.availableCount() + " 个"
                + "\n可用存储：" + (host.getFilesDir().getUsableSpace() / 1024 / 1024)
                + " MB"
                + "\n\n这是当前状态检查。网络 ADB 端口、实体 Home、重启和断电恢复需实际操作验证。";
    }

    void status() {
        host.showDialog(new TvDialog.Builder(host).setTitle("设置状态与检查")
                .setMessage(summary())
                .setItems(new String[]{"重新检查", "处理默认桌面 / Home / ADB",
                        "处理播放卡片权限", "查看本地诊断", "重新查看首次引导"}, (dialog, index) -> {
                    // Playback is refreshed before status() calls summary() again, so the reopened
                    // dialog shows the new session count.
                    if (index == 0) {
                        host.playback.refresh();
                        status();
                    } else if (index == 1) {
                        host.navigator.systemPanel();
                    } else if (index == 2) {
                        host.playback.settings();
                    } else if (index == 3) {
                        diagnostics();
                    } else {
                        // The final else catches index 4 and restarts the guide at its first step.
                        guide(0);
                    }
                })
                .setNegativeButton("返回", null)
                .create());
    }

    /**
     * The step must be 0 to 4 because it indexes both arrays. The title shows step + 1, so step 2
     * displays "3 / 5".
     */
    void guide(int step) {
        String[] titles = {"先试用桌面", "默认桌面与 Home",
                "开机与调试恢复", "正在播放与本地诊断", "完成检查"};
        String[] messages = {"方向键选择卡片，确定打开，长按编辑。菜单键进入设置；从设置首页按返回可回桌面。你可以跳过引导，以后从状态页重新打开。",
                "需要按 Home 回到 Marco TV 时，先设为默认桌面。厂商限制时再启用 Home 兼容。开关与授权分开显示；请用实体遥控器实际验证。",
                "按需开启开机打开与 ADB 自动恢复。恢复调试开关需要一次电脑授权，不保证所有电视保留网络端口。无需这些功能可以直接下一步。",
                "正在播放卡片需要可选通知使用权，仅使用媒体会话。本地诊断默认记录自身异常，不记录节目、密码和通知内容，不上传；可以随时关闭与清除。",
                "可以查看当前状态、检查需要补齐的授权，再开始使用。备份与恢复可导出配置到 U 盘或电脑；权限不能随备份迁移。"};
        TvDialog.Builder builder = new TvDialog.Builder(host)
                .setTitle("首次使用 · " + (step + 1) + " / 5 · " + titles[step])
                .setMessage(messages[step]);
        if (step == 0) {
            builder.setItems(new String[]{"下一步"}, (dialog, index) -> guide(1));
        } else if (step == 1 || step == 2) {
            // Steps 1 and 2 share this item list, and the lambda captures step so that "next"
            // moves to step + 1.
            builder.setItems(new String[]{"打开相关设置", "下一步"}, (dialog, index) -> {
                if (index == 0) host.navigator.systemPanel();
                else guide(step + 1);
            });
        } else if (step == 3) {
            builder.setItems(new String[]{"设置播放卡片", "设置本地诊断", "下一步"}, (dialog, index) -> {
                if (index == 0) host.playback.settings();
                else if (index == 1) diagnostics();
                else guide(4);
            });
        } else {
            // On the last step, finishing records completion first and then leaves the menus.
            builder.setItems(new String[]{"查看状态", "完成引导"}, (dialog, index) -> {
                if (index == 0) status();
                else {
                    finishGuide();
                    host.exitMenus();
                }
            });
        }
        builder.setNegativeButton("返回", null)
                .setNeutralButton("跳过引导", (dialog, which) -> {
                    finishGuide();
                    host.exitMenus();
                });
        host.showDialog(builder.create());
    }

    void finishGuide() {
        // Stores done=true in the "onboarding" preferences, and apply() writes it in the
        // background.
        host.getSharedPreferences("onboarding", Context.MODE_PRIVATE).edit().putBoolean("done", true).apply();
    }

    void diagnostics() {
        host.showDialog(new TvDialog.Builder(host).setTitle("本地诊断")
                .setMessage("自动记录：" + (Diagnostics.enabled(host) ? "开启" : "关闭")
                        + "\n仅留电视本地，不上传。最多保留 7 天、5 MB。关闭不删除已有记录，可单独清除。\n\n突然断电或系统结束进程可能无法记录原因；无响应仅是线索，不等于已确认崩溃。")
                .setItems(new String[]{"一键检查", "预览诊断报告", "导出诊断报告",
                        "自动记录：" + (Diagnostics.enabled(host) ? "关闭" : "开启"), "清除所有记录"}, (dialog, index) -> {
                    if (index == 0) status();
                    else if (index == 1) report(false);
                    else if (index == 2) report(true);
                    else if (index == 3) {
                        // The menu is reopened after the flip so that its message and toggle label
                        // match the new state.
                        Diagnostics.setEnabled(host, !Diagnostics.enabled(host));
                        diagnostics();
                    } else host.showDialog(new TvDialog.Builder(host)
                            .setTitle("清除本地诊断？").setMessage("删除电视内部异常记录。已导出的文件需要在保存位置另行删除。")
                            .setPositiveButton("清除", (confirmed, ignored) -> {
                                Diagnostics.clear(host);
                                host.toast("记录正在清除");
                            }).setNegativeButton("返回", null).create());
                })
                .setNegativeButton("返回", null).create());
    }

    /**
     * Reads recent events on the calling thread, while report() reads them on the loader.
     */
    String reportText() {
        return reportHeader() + Diagnostics.recent(host);
    }

    String reportHeader() {
        return "Marco TV · Galnelix\n版本：" + ProjectInfo.VERSION + "\n设备："
                + Build.MANUFACTURER + " / " + Build.MODEL
                + "\nAndroid：" + Build.VERSION.RELEASE
                + "\n\n" + summary()
                + "\n\n事件说明：CRASH = 本应用异常；UI_UNRESPONSIVE_SUSPECTED = 前台疑似无响应；PREVIOUS_RUN_INTERRUPTED_UNKNOWN = 上次前台运行中断，原因未确定。"
                + "\n不含网络名称、IP、设备序列号、应用清单、节目标题、图片或密码。\n\n近期事件\n";
    }

    /**
     * Builds the header on the calling thread and reads events on the loader. It then drops the
     * result if the menu epoch changed or the activity was destroyed while it loaded. The share
     * flag only changes the button label, because both choices write the file and export it.
     */
    private void report(boolean share) {
        int epoch = host.menuEpoch;
        String header = reportHeader();
        host.loader.execute(() -> {
            String body = header + Diagnostics.recent(host);
            host.handler.post(() -> {
                if (epoch != host.menuEpoch || host.isDestroyed()) return;
                host.showDialog(new TvDialog.Builder(host).setTitle("诊断报告预览")
                        .setMessage(body)
                        .setPositiveButton(share ? "选择保存位置" : "导出这份报告", (dialog, which) -> {
                            try {
                                File dir = new File(host.getCacheDir(), "exports");
                                // The result of mkdirs() is ignored, and a directory that already
                                // exists does no harm.
                                dir.mkdirs();
                                // The millisecond timestamp gives each export its own file name.
                                File report = new File(dir, "MarcoTV-diagnostic-" + System.currentTimeMillis() + ".txt");
                                // The writer closes before export, so the whole report is on disk
                                // first. UTF-8 keeps the Chinese text intact.
                                try (Writer writer = new OutputStreamWriter(new FileOutputStream(report), "UTF-8")) {
                                    writer.write(body);
                                }
                                host.files.export(report, "text/plain");
                            } catch (IOException e) {
                                // Only an IOException is reported, as a toast, and other
                                // exceptions are not caught here.
                                host.toast("报告保存失败");
                            }
                        }).setNegativeButton("返回", null).create());
            });
        });
    }
}
