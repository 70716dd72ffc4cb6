/*
 * Ignores every broadcast except boot completed, locked boot completed and own-package replaced;
 * for those it records the action and time, logs an event and starts recovery, and configures
 * ambient mode except on locked boot.
 */
package com.galnelix.tvhome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        String action = i.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        SystemIntegration.prefs(c).edit().putString("last_boot_action", action)
                .putLong("last_boot_time", System.currentTimeMillis()).apply();
        Diagnostics.event("BOOT_RECOVERY_REQUESTED");
        SystemIntegration.startRecovery(c);
        if (!Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) AmbientIntegration.configure(c);

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            SystemIntegration.refreshHomeService(c);
        }
        // Launches the home activity only on a full boot with the boot_home preference set; if no
        // activity can start, the exception is logged so the receiver does not crash.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) && SystemIntegration.prefs(c).getBoolean("boot_home", false)) {
            try { c.startActivity(SystemIntegration.homeIntent(c)); }
            catch (RuntimeException e) { Log.w("MarcoTVSystem", "Boot activity unavailable", e); }
        }
    }
}
