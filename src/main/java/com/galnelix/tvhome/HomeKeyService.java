/*
 * Redirects Home-key presses to this app's home activity along three paths that share timing
 * state. The first is key events filtered in onKeyEvent. The second is the close-system-dialogs
 * broadcast whose reason is homekey. The third is a delayed fallback, posted when a window-state
 * event shows the stored original home package in front. Every path first asks canRedirect, which
 * combines the device's interactive state with the input gate, while power-key and screen on/off
 * events feed that gate and clear any press in progress. lastDirect lets the broadcast path skip a
 * press the key path already handled.
 */
package com.galnelix.tvhome;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/** Accessibility service that intercepts the physical Home button. */
public final class HomeKeyService extends AccessibilityService {
    /**
     * Set in onServiceConnected and cleared in onDestroy; static and volatile so any thread
     * reading it sees the latest value.
     */
    static volatile boolean connected;
    /**
     * Keeps a repeated onServiceConnected from registering the receiver twice, and lets onDestroy
     * unregister only a receiver that was registered.
     */
    private boolean receiverRegistered;
    private final BroadcastReceiver homeBroadcast =
            new BroadcastReceiver() {
                /** Uses the system Home broadcast as a second interception path. */
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Screen on/off is handled before any redirect check: it updates the gate and
                    // drops the in-progress press, double-press state and pending fallback, so a
                    // press begun before the change cannot complete after it.
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                            || Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                        boolean on = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                        inputGate.screen(on, SystemClock.elapsedRealtime());
                        handlingHome = false;
                        homePressTracker.reset();
                        handler.removeCallbacks(fallback);
                        Diagnostics.event(on ? "SCREEN_ON_HOME_SETTLING" : "SCREEN_OFF_HOME_SUSPENDED");
                        return;
                    }
                    if (!canRedirect()) return;
                    if (!SystemIntegration.prefs(context).getBoolean("home_compat", false)) return;
                    // Only the Home-key reason is redirected; other close-dialog broadcasts are
                    // ignored.
                    if (!"homekey".equals(intent.getStringExtra("reason"))) return;
                    // Skip the broadcast when the key event already opened the menu.
                    if (SystemClock.elapsedRealtime() - lastDirect < 200) return;
                    // Cancels a window fallback that would otherwise launch the home activity a
                    // second time for the same press.
                    handler.removeCallbacks(fallback);
                    try {
                        startActivity(homePressIntent());
                        Diagnostics.event("HOME_BROADCAST_HANDLED");
                        Log.i("MarcoTVSystem", "HOME broadcast handled");
                    } catch (RuntimeException ex) {
                        Log.w("MarcoTVSystem", "Home broadcast unavailable", ex);
                    }
                }
            };
    /**
     * Main-looper handler that runs the fallback; each path that handles or abandons a press
     * removes the pending fallback from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from a consumed Home key-down until its key-up, so the key-up is consumed the same way.
     */
    private boolean handlingHome;
    private long lastOpen;
    /**
     * Starts 10 s in the past so the receiver's 200 ms suppression check cannot match before the
     * first direct press, even when elapsedRealtime is still small.
     */
    private long lastDirect = -10_000;
    private final HomePressTracker homePressTracker = new HomePressTracker();
    private final HomeInputGate inputGate = new HomeInputGate();
    /**
     * Runs 60 ms after the original home window comes to front. It rechecks the gate and the
     * compat preference because either may change during the delay, and launches the home intent
     * without the press extras.
     */
    private final Runnable fallback =
            () -> {
                if (!canRedirect()) return;
                if (SystemIntegration.prefs(this).getBoolean("home_compat", false)) {
                    try {
                        startActivity(SystemIntegration.homeIntent(this));
                        Diagnostics.event("HOME_WINDOW_FALLBACK");
                        Log.i("MarcoTVSystem", "HOME window fallback");
                    } catch (RuntimeException e) {
                        Log.w("MarcoTVSystem", "Home redirection failed", e);
                    }
                }
            };

    /** Allows redirection only while the device is interactive and the input gate permits it. */
    private boolean canRedirect() {
        // A missing PowerManager is passed to the gate as non-interactive.
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        return inputGate.allow(
                power != null && power.isInteractive(), SystemClock.elapsedRealtime());
    }

    /**
     * Records the press time and builds the launch intent. With recent_enabled set, the tracker
     * reports whether this press is the second within recent_double_ms (default 400): presses at
     * 1000 and 1300 ms give recent_apps true on the second. With it off, the tracker is reset so a
     * later enable starts fresh.
     */
    private Intent homePressIntent() {
        lastOpen = SystemClock.elapsedRealtime();
        boolean recent = false;
        SharedPreferences preferences = getSharedPreferences("home", MODE_PRIVATE);
        if (preferences.getBoolean("recent_enabled", false)) {
            recent =
                    homePressTracker.press(
                            lastOpen, preferences.getInt("recent_double_ms", 400));
        } else {
            homePressTracker.reset();
        }
        return SystemIntegration.homeIntent(this)
                .putExtra("home_press_handled", true)
                .putExtra("recent_apps", recent);
    }

    @Override
    protected void onServiceConnected() {
        connected = true;
        AccessibilityServiceInfo info = getServiceInfo();
        // Key events reach onKeyEvent only with this filter flag, so it is OR-ed into the existing
        // flags and written back.
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(info);
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(homeBroadcast, filter);
            receiverRegistered = true;
        }
        Diagnostics.event("HOME_SERVICE_CONNECTED");
        Log.i(
                "MarcoTVSystem",
                "HOME key filter ready"
                        + "; capabilities="
                        + info.getCapabilities()
                        + "; flags="
                        + info.flags);
    }

    /** Handles the Home key before the launcher receives it. */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
            inputGate.power(SystemClock.elapsedRealtime());
            handlingHome = false;
            homePressTracker.reset();
            handler.removeCallbacks(fallback);
            return false;
        }
        if (event.getKeyCode() != KeyEvent.KEYCODE_HOME) return false;
        // When redirection is refused the key goes to the system, and clearing handlingHome lets
        // the matching key-up go through too.
        if (!canRedirect()) {
            handlingHome = false;
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the first key-down opens the menu; repeats are just consumed.
            if (event.getRepeatCount() == 0)
                handlingHome = SystemIntegration.prefs(this).getBoolean("home_compat", false);
            // Repeats reuse the value set by the first key-down. A failed launch clears it, so the
            // key-down returns false and reaches the system.
            if (handlingHome && event.getRepeatCount() == 0) {
                handler.removeCallbacks(fallback);
                // Recorded before launching so the broadcast for the same press, arriving within
                // 200 ms, is skipped.
                lastDirect = SystemClock.elapsedRealtime();
                try {
                    startActivity(homePressIntent());
                    Diagnostics.event("HOME_DIRECT_HANDLED");
                    Log.i("MarcoTVSystem", "HOME intercepted before launcher");
                } catch (RuntimeException e) {
                    handlingHome = false;
                    Log.w("MarcoTVSystem", "Direct HOME failed", e);
                }
            }
            return handlingHome;
        }
        // Key-up is consumed only when its key-down was, so a key-down passed through reaches the
        // system with its release. handlingHome is then cleared for the next press.
        boolean consume = handlingHome;
        handlingHome = false;
        return consume;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes that carry a package name are considered. The package decides
        // between the vendor screensaver, the original home and any other window.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getPackageName() == null) return;
        String packageName = event.getPackageName().toString();
        // While redirection is refused, a pending fallback is cancelled so it cannot fire once the
        // gate reopens.
        if (!canRedirect()) {
            handler.removeCallbacks(fallback);
            return;
        }
        // With ambient enabled, the vendor screensaver's render activity is replaced by the home
        // activity with the ambient extra. This check comes before home_compat, so it applies
        // without Home compatibility.
        if (AmbientIntegration.enabled(this)
                && packageName.equals("com.mitv.screensaver")
                && event.getClassName() != null
                && event.getClassName().toString().equals("com.mitv.screensaver.RenderActivity")) {
            try {
                startActivity(
                        SystemIntegration.homeIntent(this).putExtra("ambient", true));
                Log.i("MarcoTVSystem", "Vendor screensaver replaced");
            } catch (RuntimeException e) {
                Log.w("MarcoTVSystem", "Vendor ambient unavailable", e);
            }
            return;
        }

        if (!SystemIntegration.prefs(this).getBoolean("home_compat", false)) return;
        // original_home holds a flattened component name; an empty or malformed value unflattens
        // to null and stops here, as does an original home in this app's own package.
        ComponentName original =
                ComponentName.unflattenFromString(
                        SystemIntegration.prefs(this).getString("original_home", ""));
        if (original == null
                || event.getPackageName() == null
                || getPackageName().equals(original.getPackageName())) return;
        // The lite home package also counts as the original Home when it is com.mitv.tvhome.
        boolean originalHome =
                original.getPackageName().equals(packageName)
                        || (original.getPackageName().equals("com.mitv.tvhome")
                                && packageName.equals("com.xiaomi.eetv.litehome"));
        // Any other window coming to front cancels a pending fallback, so only the original home
        // staying in front past the delay triggers it.
        if (!originalHome) {
            handler.removeCallbacks(fallback);
            return;
        }
        // Removing before posting restarts the 60 ms delay, so events at 0 and 40 ms give a single
        // fallback at 100 ms.
        handler.removeCallbacks(fallback);
        handler.postDelayed(fallback, 60L);
    }

    @Override
    public void onInterrupt() {}

    @Override
    public void onDestroy() {
        connected = false;
        // Clears every pending callback, including a posted fallback, so nothing launches after
        // the service is gone.
        handler.removeCallbacksAndMessages(null);
        if (receiverRegistered) unregisterReceiver(homeBroadcast);
        super.onDestroy();
    }
}
