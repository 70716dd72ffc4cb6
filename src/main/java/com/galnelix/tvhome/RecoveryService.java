/*
 * A foreground service that keeps calling SystemIntegration.recover for as long as
 * SystemIntegration.needsRecovery reports true. Each start command runs a check at once and
 * repeats it every 10 seconds, up to 12 times, and the service stops itself as soon as no recovery
 * is needed. While it runs, changes to the ADB-enabled and accessibility settings trigger a
 * debounced recover call. All callbacks are posted to one main-looper handler, so retries and the
 * queued runnables are only touched on that thread.
 */
package com.galnelix.tvhome;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

public final class RecoveryService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so the observer can cancel a pending run with removeCallbacks
     * before posting it again.
     */
    private final Runnable recover = () -> SystemIntegration.recover(this);
    private int retries;
    private final Runnable startupCheck = new Runnable() {
        @Override
        public void run() {
            if (!SystemIntegration.needsRecovery(RecoveryService.this)) {
                stopSelf();
                return;
            }
            SystemIntegration.recover(RecoveryService.this);
            // With a limit of 12, the runs happen at 0, 10 and so on up to 110 s, so recover is
            // called 12 times at most. After that no further checks are queued, but the service
            // and its observer stay alive.
            if (++retries < 12)
                handler.postDelayed(this, 10_000);
        }
    };
    private final ContentObserver observer = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            // Debounces the observer: a burst of changes, such as several of the three watched
            // settings changing together, collapses into one recover call 250 ms after the last
            // change.
            handler.removeCallbacks(recover);
            handler.postDelayed(recover, 250);
        }
    };

    /**
     * Volatile so that reads on other threads see the value set in onCreate and cleared in
     * onDestroy.
     */
    static volatile boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        Diagnostics.event("RECOVERY_SERVICE_STARTED");
        NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and the builder below uses the channel id
        // only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            n.createNotificationChannel(new NotificationChannel("system_recovery", "开机恢复",
                    NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens SystemIntegration.homeIntent.
        PendingIntent content = PendingIntent.getActivity(this, 0, SystemIntegration.homeIntent(this),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "system_recovery")
                : new Notification.Builder(this);
        // The ongoing notification keeps the service in the foreground, which makes the system
        // less likely to kill it while recovery is pending.
        startForeground(31, b.setSmallIcon(android.R.drawable.ic_menu_manage)
                .setContentTitle("Marco TV 自动恢复已开启")
                .setContentText("管理已启用的 ADB 或 Home 键兼容功能，可在桌面设置中关闭。")
                .setContentIntent(content).setOngoing(true).build());
        // notifyForDescendants is false, so only the exact setting URI triggers the observer.
        getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED),
                false, observer);
        getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                false, observer);
        getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ACCESSIBILITY_ENABLED), false, observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With nothing to recover it stops at once, and START_NOT_STICKY keeps the system from
        // recreating it.
        if (!SystemIntegration.needsRecovery(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Cancelling any queued check and resetting the counter gives each start command a fresh
        // budget of 12 attempts, and prevents two check loops from running side by side.
        handler.removeCallbacks(startupCheck);
        retries = 0;
        handler.post(startupCheck);
        Log.i("MarcoTVSystem", "Recovery service started");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // A null token removes every pending callback, both startupCheck and the debounced
        // recover, so neither runs after destruction.
        handler.removeCallbacksAndMessages(null);
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
