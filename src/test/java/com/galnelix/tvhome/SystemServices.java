/*
 * Replaces the activity-task, activity and power services with dynamic proxies that answer a few
 * calls from test-controlled static state and forward every other call to Robolectric's own
 * service object. A test calls install() first, then task() to seed recent tasks, then start(), or
 * server() followed by publish(), to build TaskBridgeServer through its private constructor and
 * run its handoff under a chosen calling uid. The static fields recent, done and removal are
 * shared between the proxy answers and the test, and install() resets them so each test begins
 * with no tasks, no recorded actions and removal granted.
 */
package com.galnelix.tvhome;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.content.ComponentName;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.os.IPowerManager;
import android.os.Process;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityTaskManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-ins for the three system services that TaskBridgeServer reaches by reflection as the shell
 * on a TV, which Robolectric lacks: the task service (recent tasks, switch, remove), the activity
 * manager (the permission check and the app's provider opened from outside) and the power service.
 * Whatever else the app asks of the first two goes on to Robolectric's own answers.
 */
final class SystemServices {
    /**
     * Recent tasks the task service reports; getRecentTasks hands out a copy, so a later
     * removeTask does not change a list the caller already holds.
     */
    static final ArrayList<ActivityManager.RecentTaskInfo> recent = new ArrayList<>();
    /** What the task service was asked to do, such as "switch 9". */
    static final ArrayList<String> done = new ArrayList<>();
    /** Whether the shell holds the permission to remove tasks. */
    static boolean removal;
    /**
     * Both are set by install(); until it runs, the shadow getters below return null.
     */
    private static IActivityTaskManager tasks;
    private static IActivityManager activities;
    /** An answer that passes the call on to Robolectric's own service. */
    private static final Object PASS = new Object();

    /**
     * getService returns the proxy built by install() instead of Robolectric's service, while
     * robolectric() still reaches Robolectric's service so the proxy can forward to it.
     */
    @Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
    public static class Tasks extends ShadowActivityTaskManager {
        @Implementation protected static IActivityTaskManager getService() { return tasks; }
        /**
         * Names the superclass's static method explicitly; static methods are hidden rather than
         * overridden, so this still yields Robolectric's service and not the proxy.
         */
        static Object robolectric() { return ShadowActivityTaskManager.getService(); }
    }

    @Implements(ActivityManager.class)
    public static class Activities extends ShadowActivityManager {
        @Implementation protected static IActivityManager getService() { return activities; }
        static Object robolectric() { return ShadowActivityManager.getService(); }
    }

    /** Puts the stand-ins in place, with no tasks, removal granted and the screen on. */
    static void install() {
        recent.clear();
        done.clear();
        removal = true;
        // Answers by method name alone, whatever the argument types; any name not listed returns
        // PASS and goes on to Robolectric's service.
        tasks = service(IActivityTaskManager.class, Tasks.robolectric(), (method, args) -> {
            switch (method.getName()) {
                case "getRecentTasks": return new ParceledListSlice<>(new ArrayList<>(recent));
                // args[0] is the task id, recorded as "switch 9" for task 9; the switch always
                // reports success and leaves recent untouched.
                case "startActivityFromRecents": done.add("switch " + args[0]); return ActivityManager.START_SUCCESS;
                case "removeTask":
                    done.add("remove " + args[0]);
                    // Removes every task with that persistentId and returns whether any matched,
                    // so after task(9, ...) the first removeTask(9) records "remove 9" and returns
                    // true, and a second one returns false.
                    return recent.removeIf(task -> task.persistentId == (Integer) args[0]);
                case "getTaskSnapshot": return null;
                default: return PASS;
            }
        });
        activities = service(IActivityManager.class, Activities.robolectric(), (method, args) -> {
            switch (method.getName()) {
                case "checkPermission":
                    // Tests set removal to false to deny every permission check, whatever
                    // permission, pid or uid is asked about.
                    return removal ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                // args[0] is the provider authority, looked up through the app's own content
                // resolver.
                case "getContentProviderExternal": {
                    // The system hands out the binder of the provider that the app's manifest declares.
                    IContentProvider provider = Tv.context().getContentResolver().acquireProvider((String) args[0]);
                    // An authority the app does not declare yields no holder at all.
                    if (provider == null) return null;
                    // Only the provider binder is filled in; the holder's provider info stays
                    // null.
                    ContentProviderHolder holder = new ContentProviderHolder(null);
                    holder.provider = provider;
                    return holder;
                }
                case "removeContentProviderExternal": return null;
                default: return PASS;
            }
        });
        // The power proxy has nothing to forward to: isInteractive reports true so the screen
        // counts as on, and every other method answers null.
        ShadowServiceManager.addBinderService("power", IPowerManager.class,
                service(IPowerManager.class, null, (method, args) -> method.getName().equals("isInteractive") ? true : null));
    }

    /** Adds a recent task of that package for that user. */
    static void task(int id, String packageName, int user) {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        // Both ids get the same value so lookups by either match, and removeTask compares
        // persistentId.
        task.persistentId = task.taskId = id;
        task.userId = user;
        // The same packageName + ".Main" name Tv.install gives its activity, so a task points at
        // an installed app.
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(task.topActivity);
        recent.add(task);
    }

    /**
     * May throw checked exceptions; the invocation handler lets them pass to the caller of the
     * proxy.
     */
    private interface Answer { Object answer(Method method, Object[] args) throws Exception; }

    /** A service whose answers come first; PASS hands the call on to the other service. */
    @SuppressWarnings("unchecked")
    private static <T> T service(Class<T> type, Object others, Answer answer) {
        // PASS is compared by identity, so only that exact object forwards the call to others;
        // null and every other value are returned as the answer.
        InvocationHandler handler = (proxy, method, args) -> {
            Object result = answer.answer(method, args);
            return result == PASS ? method.invoke(others, args) : result;
        };
        // The proxy implements only the one interface, defined through that interface's own class
        // loader.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** Builds the server for this app and user 0 as main() does; the app forgets any bridge from an earlier test. */
    static TaskBridgeServer server() throws Exception {
        // Clears TaskBridgeClient's static service field so the app cannot reuse a binder left
        // over from an earlier test in the same JVM.
        Field service = TaskBridgeClient.class.getDeclaredField("service");
        service.setAccessible(true);
        service.set(null, null);
        Constructor<TaskBridgeServer> create = TaskBridgeServer.class.getDeclaredConstructor(int.class, int.class);
        create.setAccessible(true);
        // The app's own uid goes in the first constructor argument and user 0 in the second.
        return create.newInstance(Process.myUid(), 0);
    }

    /** Builds the server and hands its binder to the app as the shell, as main() does on the TV. */
    static TaskBridgeServer start() throws Exception {
        TaskBridgeServer server = server();
        // 2000 is the shell's uid, so the handoff sees the call come from the shell.
        publish(server, 2000);
        return server;
    }

    /** Runs the server's handoff on this thread as the given caller; the server's own threads stay the app's. */
    static void publish(TaskBridgeServer server, int uid) throws Exception {
        Method publish = TaskBridgeServer.class.getDeclaredMethod("publish");
        publish.setAccessible(true);
        // Sets the calling uid that Binder reports for this thread only.
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder().setUid(uid).build());
        try {
            publish.invoke(server);
        } finally {
            // Runs in finally so later binder calls on this thread see the default identity again,
            // even if publish throws.
            ShadowBinder.setCallingIdentityForCurrentThread(null);
        }
    }
}
