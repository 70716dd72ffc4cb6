/*
 * Robolectric tests for the app's background parts: the recent-tasks overlay, the now-playing
 * card, the boot receiver, RecoveryService, HomeKeyService, the task bridge and the clock dream.
 * System services that Robolectric lacks come from the SystemServices shadows and helper. The
 * helper installs the task and activity managers, records tasks, and keeps a done list of the
 * switch and remove calls it receives. Hidden interfaces are instead answered by dynamic proxies.
 * Tests advance the main looper by set amounts of time to reach delayed work, then read back
 * started or stopped intents and written system settings.
 */
package com.galnelix.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.IRemoteCallback;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest {
    /**
     * The next activity started from the application context, or null when there is none.
     */
    private static Intent started() { return shadowOf(Tv.context()).getNextStartedActivity(); }

    /**
     * Tasks 7 and 9 belong to the two installed apps. With recents enabled, a second Home intent
     * delivered to the running activity through newIntent opens the overlay with both tasks.
     */
    @Test @Config(shadows = {SystemServices.Tasks.class, SystemServices.Activities.class})
    public void doubleHomeOpensRecentTasksToSwitchAndRemove() throws Exception {
        Tv.install("com.example.alpha", "Alpha", Intent.CATEGORY_LEANBACK_LAUNCHER);
        Tv.install("com.example.beta", "Beta", Intent.CATEGORY_LEANBACK_LAUNCHER);
        SystemServices.install();
        SystemServices.task(7, "com.example.alpha", 0);
        SystemServices.task(9, "com.example.beta", 0);
        SystemServices.start();
        Tv.context().getSharedPreferences("home", 0).edit().putBoolean("recent_enabled", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Tv.homeIntent()).setup();
        MainActivity activity = controller.get();
        controller.newIntent(Tv.homeIntent());
        Tv.idle(activity.loader);
        assertTrue(activity.recents.visible);
        assertEquals(2, activity.recents.entries.size());
        // DPAD_UP on the first entry removes task 7. The test runs the looper for one second
        // before checking done, after which Beta is the first entry.
        Tv.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[remove 7]", SystemServices.done.toString());
        assertEquals("Beta", activity.recents.entries.get(0).name);
        // Center then switches to task 9 and hides the overlay.
        Tv.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("[remove 7, switch 9]", SystemServices.done.toString());
        assertFalse(activity.recents.visible);
        activity.recents.settings();
        // The task-service check in the overlay's settings reports the connection and the server's
        // version.
        Tv.click(activity, "检查任务服务");
        assertTrue(Tv.text(Tv.dialog()).contains("任务服务已连接\n版本：0.11.1"));
    }

    /** A player's media session in the given state, listed for an authorized listener. */
    private static void session(int state) {
        Tv.install("com.example.player", "Player", Intent.CATEGORY_LEANBACK_LAUNCHER);
        // Listing this app's PlaybackListenerService as an enabled notification listener lets it
        // read active sessions. The controller then reports the player's package, a play-pause
        // action and a title.
        Settings.Secure.putString(Tv.context().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(Tv.context(), PlaybackListenerService.class).flattenToString());
        MediaController controller = new MediaSession(Tv.context(), "player").getController();
        shadowOf(controller).setPackageName("com.example.player");
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY_PAUSE)
                .setState(state, 0, 1f).build());
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "新闻联播").build());
        MediaSessionManager sessions = (MediaSessionManager) Tv.context().getSystemService(Context.MEDIA_SESSION_SERVICE);
        shadowOf(sessions).addController(controller);
    }

    @Test public void nowPlayingCardPausesOpensChoosesAndHides() {
        session(PlaybackState.STATE_PLAYING);
        MainActivity activity = Tv.start();
        // The card takes its title from the session metadata and its source name from the
        // installed app's label.
        assertEquals("新闻联播", activity.playback.item.title);
        assertEquals("Player", activity.playback.item.source);
        activity.playback.controls();
        // Robolectric has no session service to carry the pause to the player; the call is made.
        Tv.click(activity, "暂停");
        // No toast means the pause call finished without an error message.
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.playback.controls();
        Tv.click(activity, "返回播放应用");
        // Returning to the player starts an activity in the player's package.
        assertEquals("com.example.player", started().getComponent().getPackageName());
        activity.playback.controls();
        Tv.click(activity, "选择播放来源");
        Tv.click(activity, "Player · 播放中");
        activity.playback.controls();
        Tv.click(activity, "暂时隐藏此卡片");
        // Hiding clears item until the hidden cards are restored; turning the card display switch
        // off then clears it again.
        assertNull(activity.playback.item);
        activity.playback.settings();
        Tv.click(activity, "恢复暂时隐藏的卡片");
        assertNotNull(activity.playback.item);
        Tv.click(activity, "显示卡片：开启");
        assertNull(activity.playback.item);
    }

    @Test public void aPausedSessionFoldsAwayAfterThirtyMinutes() {
        session(PlaybackState.STATE_PAUSED);
        MainActivity activity = Tv.start();
        // A paused session shows with playing false. At 29 minutes it is still there, at 30 it is
        // gone, and restoreHidden brings it back.
        assertFalse(activity.playback.item.playing);
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES);
        assertNotNull(activity.playback.item);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertNull(activity.playback.item);
        activity.playback.restoreHidden();
        assertNotNull(activity.playback.item);
    }

    @Test public void bootRecordsStartsRecoverySetsTheScreensaverAndOpensHome() {
        Tv.authorize();
        // With authorization and both boot_home and adb_restore on, a normal boot records its
        // action, starts RecoveryService, sets this app's dream as the screensaver component and
        // starts MainActivity as Home.
        SystemIntegration.prefs(Tv.context()).edit().putBoolean("boot_home", true).putBoolean("adb_restore", true).commit();
        new BootReceiver().onReceive(Tv.context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Intent.ACTION_BOOT_COMPLETED, SystemIntegration.prefs(Tv.context()).getString("last_boot_action", ""));
        assertEquals(RecoveryService.class.getName(),
                shadowOf(Tv.context()).getNextStartedService().getComponent().getClassName());
        assertEquals("com.galnelix.tvhome/.MarcoDreamService",
                Settings.Secure.getString(Tv.context().getContentResolver(), "screensaver_components"));
        Intent home = started();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test public void recoveryServiceKeepsAdbAndTheHomeKeyServiceOn() {
        Tv.authorize();
        SystemIntegration.prefs(Tv.context()).edit().putBoolean("adb_restore", true).putBoolean("home_compat", true).commit();
        // The first start command turns ADB on and lists HomeKeyService as the enabled
        // accessibility service.
        Robolectric.buildService(RecoveryService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        ContentResolver resolver = Tv.context().getContentResolver();
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0));
        assertEquals("com.galnelix.tvhome/com.galnelix.tvhome.HomeKeyService",
                Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        // ADB is switched off from outside; within ten seconds of looper time it is on again,
        // last_check is set and no error is stored.
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 0);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0));
        assertTrue(SystemIntegration.prefs(Tv.context()).getLong("last_check", 0) > 0);
        assertFalse(SystemIntegration.prefs(Tv.context()).contains("last_error"));
        // Once the startup checks have run out, switching the last of the two off stops the service.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        MainActivity activity = Tv.start();
        activity.navigator.systemPanel();
        Tv.click(activity, "ADB 恢复");
        // Home compat is still on at this point, so no stop request is made.
        assertNull(shadowOf(Tv.context()).getNextStoppedService());
        Tv.click(activity, "Home 兼容");
        assertEquals(RecoveryService.class.getName(),
                shadowOf(Tv.context()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void homeKeyServiceRedirectsHomeAndTheVendorWindows() throws Exception {
        // home_compat is on and the vendor's Home component is remembered, so windows from that
        // package are recognised below.
        SystemIntegration.prefs(Tv.context()).edit().putBoolean("home_compat", true)
                .putString("original_home", "com.mitv.tvhome/.Home").commit();
        Tv.context().getSharedPreferences("home", 0).edit().putBoolean("recent_enabled", true).commit();
        HomeKeyService service = Robolectric.buildService(HomeKeyService.class).create().get();
        // The system binds the service and hands it a connection; this one keeps the service's info.
        AccessibilityServiceInfo[] info = {new AccessibilityServiceInfo()};
        // The proxy handles only what the service needs: setServiceInfo stores the info,
        // getServiceInfo returns it, and asBinder gives a fresh Binder. Every other method returns
        // false, 0 or null according to its return type.
        Object connection = Proxy.newProxyInstance(IAccessibilityServiceConnection.class.getClassLoader(),
                new Class<?>[]{IAccessibilityServiceConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setServiceInfo")) info[0] = (AccessibilityServiceInfo) args[0];
                    if (method.getName().equals("asBinder")) return new Binder();
                    return method.getName().equals("getServiceInfo") ? info[0]
                            : method.getReturnType() == boolean.class ? false
                            : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null;
                });
        // onBind gives the client binder, and calling init on it as the system would connects the
        // service. After idling, the stored info must request key-event filtering.
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent()))
                .init((IAccessibilityServiceConnection) connection, 1, new Binder());
        ShadowLooper.idleMainLooper();
        assertEquals(AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS,
                info[0].flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS);
        // Both the down and up events of Home are consumed. The redirect starts MainActivity
        // marked as already handled and not as a recent-apps request.
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)));
        Intent first = started();
        assertTrue(first.getBooleanExtra("home_press_handled", false));
        assertFalse(first.getBooleanExtra("recent_apps", true));
        // A second Home down soon after counts as a double press and asks for recent apps.
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertTrue(started().getBooleanExtra("recent_apps", false));
        // A window from the vendor's screensaver is answered by starting the activity in ambient
        // mode.
        service.onAccessibilityEvent(window("com.mitv.screensaver", "com.mitv.screensaver.RenderActivity"));
        assertTrue(started().getBooleanExtra("ambient", false));
        // The vendor Home window starts nothing at once; MainActivity follows after 100 ms of
        // looper time.
        service.onAccessibilityEvent(window("com.mitv.tvhome", "com.mitv.tvhome.Home"));
        assertNull(started());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        // The system's Home broadcast is a second path; screen off stops all redirection.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The Home broadcast, with reason "homekey", again starts a Home intent marked as handled.
        service.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        ShadowLooper.idleMainLooper();
        assertTrue(started().getBooleanExtra("home_press_handled", false));
        // After ACTION_SCREEN_OFF, Home key events are passed on instead of consumed.
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
    }

    /**
     * A window-state change event naming the given package and class, like the one the service
     * receives when a window comes to the front.
     */
    private static AccessibilityEvent window(String packageName, String className) {
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }

    @Test @Config(shadows = {SystemServices.Tasks.class, SystemServices.Activities.class})
    public void onlyTheShellMayHandInTheBridgeBinder() throws Exception {
        // A binder published from uid 10001 is ignored, so the status request fails. The same
        // server published from 2000, the shell's uid, answers with its version.
        SystemServices.install();
        TaskBridgeServer server = SystemServices.server();
        SystemServices.publish(server, 10_001);
        try { TaskBridgeClient.request("status"); fail(); } catch (IOException expected) { }
        SystemServices.publish(server, 2000);
        assertEquals("0.11.1", TaskBridgeClient.request("status").getString("version"));
        TaskBridgeProvider provider = Robolectric.buildContentProvider(TaskBridgeProvider.class)
                .create("com.galnelix.tvhome.taskbridge").get();
        // Even when the caller is the shell uid, the provider's connect call with an empty bundle
        // is refused.
        ShadowBinder.setCallingUid(2000);
        try { provider.call("connect", null, new Bundle()); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test public void clockScreensaverRunsAsASystemDream() throws Exception {
        // Robolectric has no dream manager: this one takes the request to open the dream's window,
        // as the system does, and the test then opens that window.
        Intent[] request = new Intent[1];
        // IDreamManager is a hidden interface, so it is loaded by name and implemented as a proxy
        // registered under the "dreams" service name.
        Class<?> manager = Class.forName("android.service.dreams.IDreamManager");
        Object dreams = Proxy.newProxyInstance(manager.getClassLoader(), new Class<?>[]{manager},
                (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity")) request[0] = (Intent) args[0];
                    return method.getReturnType() == boolean.class ? false : null;
                });
        ShadowServiceManager.addBinderService("dreams", (Class) manager, (IInterface) dreams);
        ServiceController<MarcoDreamService> controller =
                Robolectric.buildService(MarcoDreamService.class).create();
        // Binding with the dream action and calling attach through reflection starts the dream,
        // which asks the manager to open its window. That captured intent then starts
        // DreamActivity.
        IBinder binder = controller.get().onBind(new Intent("android.service.dreams.DreamService"));
        Object dream = Class.forName("android.service.dreams.IDreamService$Stub").getMethod("asInterface", IBinder.class).invoke(null, binder);
        dream.getClass().getMethod("attach", IBinder.class, boolean.class, boolean.class, IRemoteCallback.class)
                .invoke(dream, new Binder(), false, false, new IRemoteCallback.Stub() {
                    @Override public void sendResult(Bundle data) { }
                });
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity((Class) Class.forName("android.service.dreams.DreamActivity"), request[0]).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After two seconds, the dream's first content view should be the clock, identified by its
        // content description.
        View clock = ((ViewGroup) controller.get().getWindow()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Marco TV 时钟屏保", clock.getContentDescription());
        // The clock is drawn into a 1920×1080 bitmap. More than 500 pixels with a blue channel
        // above 200 in the area x 1400–1799, y 72–219 show bright drawing there.
        Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        clock.draw(new Canvas(frame));
        int bright = 0;
        for (int x = 1400; x < 1800; x++) for (int y = 72; y < 220; y++) if ((frame.getPixel(x, y) & 0xff) > 200) bright++;
        assertTrue(bright > 500);
    }

    /**
     * TaskBridgeServer runs as the shell on a TV; main() needs the shell's uid and /data/local/tmp,
     * so the server is built and handed to the app as main() does, over stand-in system services.
     */
    @Test @Config(shadows = {SystemServices.Tasks.class, SystemServices.Activities.class})
    public void taskBridgeServerListsSwitchesAndRemovesOnlyWhatTheAppMay() throws Exception {
        // main refuses to run for uid 10001 with a SecurityException.
        try { TaskBridgeServer.main(new String[]{"10001", "0"}); fail(); } catch (SecurityException expected) { }
        SystemServices.install();
        SystemServices.removal = false;
        // Six tasks: system UI, this app, the remembered vendor Home, one from user 10, and the
        // ordinary tasks 7 and 9. removeMode reads "unavailable" while SystemServices.removal is
        // false.
        SystemServices.task(3, "com.android.systemui", 0);
        SystemServices.task(4, "com.galnelix.tvhome", 0);
        SystemServices.task(5, "com.mitv.tvhome", 0);
        SystemServices.task(6, "com.example.alpha", 10);
        SystemServices.task(7, "com.example.alpha", 0);
        SystemServices.task(9, "com.example.beta", 0);
        SystemIntegration.prefs(Tv.context()).edit().putBoolean("home_compat", true)
                .putString("original_home", "com.mitv.tvhome/.Home").commit();
        SystemServices.start();
        JSONObject status = TaskBridgeClient.configure(Tv.context());
        assertTrue(status.getBoolean("wake"));
        assertEquals("unavailable", status.getString("removeMode"));
        // Only tasks 7 and 9 are listed, in that order.
        JSONArray tasks = TaskBridgeClient.request("list").getJSONArray("tasks");
        assertEquals(2, tasks.length());
        assertEquals(7, tasks.getJSONObject(0).getInt("id"));
        assertEquals("com.example.beta", tasks.getJSONObject(1).getString("package"));
        // Switching to 9 works. Switching to task 5 of the vendor Home fails with IOException, and
        // so does removing 7 while removal is off.
        TaskBridgeClient.task("switch", 9);
        try { TaskBridgeClient.task("switch", 5); fail(); } catch (IOException expected) { }
        try { TaskBridgeClient.task("remove", 7); fail(); } catch (IOException expected) { }
        SystemServices.removal = true;
        // Once removal is allowed, removing 7 succeeds, and done shows both calls in order.
        TaskBridgeClient.task("remove", 7);
        assertEquals("[switch 9, remove 7]", SystemServices.done.toString());
        // An unknown action is refused.
        try { TaskBridgeClient.request("reboot"); fail(); } catch (IOException expected) { }
        StringBuilder large = new StringBuilder();
        while (large.length() <= 4096) large.append("0123456789");
        // A request padded past 4096 characters throws SecurityException instead of IOException.
        try { TaskBridgeClient.call(new JSONObject().put("action", "status").put("pad", large)); fail(); }
        catch (SecurityException expected) { }
        // A caller with another app's uid is refused as well.
        ShadowBinder.setCallingUid(10_002);
        try { TaskBridgeClient.request("status"); fail(); } catch (SecurityException expected) { }
    }
}
