/*
 * Runs as a separate process under the shell uid and answers JSON requests from one app uid over a
 * Binder: list recent tasks, return scaled task snapshots, switch to or remove a task, report
 * status, and set wake options. main takes a file lock so one instance runs, and the constructor
 * resolves the task and power services by reflection. publish then hands the Binder to the app
 * through a provider call, watchWake starts the polling thread, and the main Looper keeps the
 * process alive. Values set by configure are read both by the task filter and by the wake thread,
 * and the wake thread writes the status fields that status reports.
 */
package com.galnelix.tvhome;

import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaskBridgeServer {

    /**
     * Written in reply to interface queries and enforced on every call, so the client must send
     * exactly this string.
     */
    static final String DESCRIPTOR = "com.galnelix.tvhome.TaskBridge.v1";

    /**
     * appUid is the only calling uid the binder accepts; user is the Android user whose recent
     * tasks are listed and matched.
     */
    private final int appUid, user;
    /**
     * On API 29 and later these are the task service and its interface, and before that the
     * activity service; the power handle is used only to read whether the screen is interactive.
     */
    private final Object manager, power;
    private final Class<?> api, powerApi;
    /**
     * Set true once the provider returns a lifetime binder, and cleared when that binder dies or
     * publish fails; while false, the wake thread calls publish again.
     */
    private volatile boolean connected;
    private volatile boolean wakeRecovery;
    /**
     * An empty originalHome means no home is configured, which disables wake recovery.
     */
    private volatile String originalHome = "", lastWake = "尚无唤醒记录";
    /**
     * Wall-clock milliseconds of the last lastWake update, or 0 before any update.
     */
    private volatile long lastWakeTime;

    /**
     * Any reflection failure here propagates to main and stops startup before anything is
     * published.
     */
    private TaskBridgeServer(int appUid, int user) throws Exception {
        this.appUid = appUid; this.user = user;
        manager = Class.forName(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? "android.app.ActivityTaskManager" : "android.app.ActivityManager")
                .getDeclaredMethod("getService").invoke(null);
        api = Class.forName(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? "android.app.IActivityTaskManager" : "android.app.IActivityManager");
        Object serviceBinder = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "power");
        power = Class.forName("android.os.IPowerManager$Stub").getMethod("asInterface", IBinder.class)
                .invoke(null, serviceBinder);
        powerApi = Class.forName("android.os.IPowerManager");
    }

    /**
     * A reflection failure counts as screen off, so switch is refused and the wake thread sees no
     * wake-up.
     */
    private boolean interactive() {
        try { return (Boolean) powerApi.getMethod("isInteractive").invoke(power); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Asks ActivityManager whether this process holds the task-removal permission, whose name
     * changed at API 31. Any reflection failure counts as not granted.
     */
    private boolean canRemove() {
        try {
            Object activityManager = Class.forName("android.app.ActivityManager")
                    .getDeclaredMethod("getService").invoke(null);
            Class<?> activityApi = Class.forName("android.app.IActivityManager");
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? "android.permission.MANAGE_ACTIVITY_TASKS"
                    : "android.permission.REMOVE_TASKS";
            return (Integer) activityApi.getMethod("checkPermission", String.class, int.class, int.class)
                    .invoke(activityManager, permission, android.os.Process.myPid(), android.os.Process.myUid())
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) { return false; }
    }

    /**
     * The stack-level removal fallback exists only on API 28, where the task service is asked
     * about MANAGE_ACTIVITY_STACKS.
     */
    private boolean canRemoveSingleStack() {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P) return false;
        try {
            return (Integer) api.getMethod("checkPermission", String.class, int.class, int.class)
                    .invoke(manager, "android.permission.MANAGE_ACTIVITY_STACKS",
                            android.os.Process.myPid(), android.os.Process.myUid())
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) { return false; }
    }

    /** On API 28, finds a standard fullscreen stack holding only this task so it can be removed as a whole. */
    private int singleTaskStack(int taskId) throws Exception {
        if (!canRemoveSingleStack()) return -1;
        // A stack matches only when taskIds is exactly one entry equal to taskId and it belongs to
        // the configured user; for taskId 42, {42} matches while {42, 43} is skipped.
        for (Object stack : (List<?>) api.getMethod("getAllStackInfos").invoke(manager)) {
            Object ids = field(stack, "taskIds");
            if (ids instanceof int[] && ((int[]) ids).length == 1 && ((int[]) ids)[0] == taskId
                    && number(stack, "userId", -1) == user) {
                Object configuration = field(stack, "configuration");
                Object window = field(configuration, "windowConfiguration");
                // A stack without a readable window configuration is skipped rather than failing
                // the whole lookup.
                if (window == null) continue;
                int activity = (Integer) window.getClass().getMethod("getActivityType").invoke(window);
                int mode = (Integer) window.getClass().getMethod("getWindowingMode").invoke(window);
                if (activity == 1 && mode == 1) return number(stack, "stackId", -1);
            }
        }
        return -1;
    }

    /**
     * Asks for at most 60 recent tasks of the configured user with flags 0, then unwraps the
     * parceled list through getList.
     */
    private List<?> tasks() throws Exception {
        Object list = api.getMethod("getRecentTasks", int.class, int.class, int.class)
                .invoke(manager, 60, 0, user);
        return (List<?>) list.getClass().getMethod("getList").invoke(list);
    }

    /**
     * Reads a public field reflectively; a missing field or an access error yields null, so
     * callers treat the field as absent.
     */
    private static Object field(Object object, String name) {
        try { return object.getClass().getField(name).get(object); }
        catch (Exception ignored) { return null; }
    }

    /**
     * A missing or non-numeric field returns fallback.
     */
    private static int number(Object object, String name, int fallback) {
        Object value = field(object, name);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * Hides tasks with no package name, this app, system UI, the framework, the configured
     * original home, one fixed extra package, and any task whose base intent has the home
     * category. task() applies the same filter, so these are never listed, snapshotted, switched
     * or removed.
     */
    private boolean excluded(Object task) {
        Intent base = (Intent) field(task, "baseIntent");
        String packageName = packageName(task);
        return packageName.isEmpty() || packageName.equals("com.galnelix.tvhome")
                || packageName.equals("com.android.systemui") || packageName.equals("android")
                || packageName.equals(originalHome)
                || packageName.equals("com.xiaomi.eetv.litehome")
                || (base != null && base.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Prefers the top activity, then the base activity, then the component of the base intent, and
     * returns an empty string when none is set.
     */
    private String packageName(Object task) {
        Object component = field(task, "topActivity");
        if (!(component instanceof ComponentName)) component = field(task, "baseActivity");
        if (component instanceof ComponentName) return ((ComponentName) component).getPackageName();
        Intent base = (Intent) field(task, "baseIntent");
        return base != null && base.getComponent() != null ? base.getComponent().getPackageName() : "";
    }

    /**
     * Serves as the guard for snapshot, switch and remove: the id must match persistentId (or
     * taskId when that is absent), the task must pass the filter, and a task with no userId counts
     * as the configured user. Otherwise it throws before any action is taken.
     */
    private Object task(int taskId) throws Exception {
        for (Object task : tasks()) {
            if (number(task, "persistentId", number(task, "taskId", -1)) == taskId
                    && !excluded(task) && number(task, "userId", user) == user) return task;
        }
        throw new IOException("task unavailable");
    }

    private JSONObject list() throws Exception {
        JSONArray result = new JSONArray();
        for (Object task : tasks()) {
            if (excluded(task) || number(task, "userId", user) != user) continue;
            int id = number(task, "persistentId", number(task, "taskId", -1));
            // A task with neither id field gets -1 and is left out.
            if (id >= 0) {
                // The permission is checked again for each task, and the single-stack lookup runs
                // only when that check fails.
                result.put(new JSONObject()
                        .put("id", id)
                        .put("package", packageName(task))
                        .put("removable", canRemove() || singleTaskStack(id) >= 0));
            }
        }
        return new JSONObject().put("tasks", result);
    }

    private JSONObject snapshot(int taskId) throws Exception {
        // Used only as a validation step, so the call throws for a hidden or unknown task.
        task(taskId);
        Object value = null;
        // The snapshot method takes (int, boolean) or (int, boolean, boolean) depending on
        // platform, and false is passed for each flag; if neither overload exists, value stays
        // null and the snapshot is reported unavailable.
        for (Method method : api.getMethods()) {
            if (!method.getName().equals("getTaskSnapshot")) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length == 2 && parameters[0] == int.class && parameters[1] == boolean.class) {
                value = method.invoke(manager, taskId, false);
                break;
            }
            if (parameters.length == 3 && parameters[0] == int.class
                    && parameters[1] == boolean.class && parameters[2] == boolean.class) {
                value = method.invoke(manager, taskId, false, false);
                break;
            }
        }
        if (value == null) return new JSONObject().put("available", false);
        // Only on API 28 is the returned snapshot converted to an image.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P) return new JSONObject().put("available", false);

        // The snapshot holds a graphic buffer that is wrapped by the hidden one-argument
        // Bitmap.createHardwareBitmap, which is found by name and made accessible.
        Object buffer = value.getClass().getMethod("getSnapshot").invoke(value);
        Bitmap hardware = null, copy = null, scaled = null;
        try {
            Method create = null;
            for (Method method : Bitmap.class.getDeclaredMethods()) {
                if (method.getName().equals("createHardwareBitmap") && method.getParameterTypes().length == 1) {
                    create = method;
                    break;
                }
            }
            if (create == null) return new JSONObject().put("available", false);
            create.setAccessible(true);
            hardware = (Bitmap) create.invoke(null, buffer);
            if (hardware == null) return new JSONObject().put("available", false);
            // The hardware bitmap is copied into a software ARGB_8888 bitmap before it is scaled
            // and encoded.
            copy = hardware.copy(Bitmap.Config.ARGB_8888, false);
            // Caps the width at 640 and never upscales: 1920x1080 gives factor 1/3 and so 640x360,
            // while a 480-wide image keeps factor 1. Math.max keeps each side at least 1 pixel.
            float factor = Math.min(1f, 640f / copy.getWidth());
            scaled = Bitmap.createScaledBitmap(copy,
                    Math.max(1, (int) (copy.getWidth() * factor)),
                    Math.max(1, (int) (copy.getHeight() * factor)), true);
            // When scaling produced a new bitmap, the copy is freed now and nulled so the finally
            // block skips it.
            if (scaled != copy) { copy.recycle(); copy = null; }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 78, out);
            // Encodes as JPEG at quality 78, and any result over 300000 bytes is reported
            // unavailable, which keeps the Base64 reply bounded.
            if (out.size() > 300_000) return new JSONObject().put("available", false);
            return new JSONObject().put("available", true)
                    .put("image", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        } finally {
            // Runs on every path, including the early returns, so no bitmap outlives the call.
            if (scaled != null) scaled.recycle();
            if (copy != null) copy.recycle();
            if (hardware != null) hardware.recycle();
        }
    }

    /**
     * Dispatches on the action field, and unknown actions throw. Each successful reply gets ok
     * true, and exceptions pass up to onTransact, which turns them into an error reply.
     */
    private JSONObject handle(JSONObject request) throws Exception {
        String action = request.getString("action");
        JSONObject out;
        if (action.equals("status")) {
            boolean taskRemoval = canRemove();
            // Single-stack mode is reported only when task removal is not granted, the same order
            // remove uses to pick its branch.
            boolean singleStackRemoval = !taskRemoval && canRemoveSingleStack();
            out = new JSONObject()
                    .put("version", ProjectInfo.VERSION)
                    .put("wake", wakeRecovery)
                    .put("canRemove", taskRemoval || singleStackRemoval)
                    .put("removeMode", taskRemoval ? "task"
                            : singleStackRemoval ? "single_task_stack" : "unavailable")
                    .put("lastWake", lastWake)
                    .put("lastWakeTime", lastWakeTime);
        } else if (action.equals("configure")) {
            wakeRecovery = request.optBoolean("wake", false);
            String home = request.optString("home", "");
            // Keeps the home only if it is 1 to 200 letters, digits, underscores or dots;
            // "com.example.home" is kept, while "a b" clears it to an empty string and so turns
            // wake recovery off.
            originalHome = home.matches("[A-Za-z0-9_.]{1,200}") ? home : "";
            out = new JSONObject();
        } else if (action.equals("list")) {
            out = list();
        } else if (action.equals("snapshot")) {
            out = snapshot(request.getInt("id"));
        } else if (action.equals("switch")) {
            int id = request.getInt("id");
            task(id);
            // Switching is refused while the screen is off.
            if (!interactive()) throw new IOException("screen off");
            api.getMethod("startActivityFromRecents", int.class, Bundle.class).invoke(manager, id, null);
            out = new JSONObject();
        } else if (action.equals("remove")) {
            int id = request.getInt("id");
            task(id);
            if (canRemove()) {
                // A false result from removeTask is turned into an error reply.
                if (!(Boolean) api.getMethod("removeTask", int.class).invoke(manager, id))
                    throw new IOException("remove rejected");
            } else {
                int stack = singleTaskStack(id);
                // The stack is looked up twice and both lookups must agree before the stack is
                // removed; -1 means no eligible stack.
                if (stack < 0 || singleTaskStack(id) != stack) throw new SecurityException("single task stack unavailable");
                api.getMethod("removeStack", int.class).invoke(manager, stack);
            }
            out = new JSONObject();
        } else {
            throw new IOException("unsupported operation");
        }
        return out.put("ok", true);
    }

    /**
     * Acquires the app's provider as an external client, with the nonce as the token, and calls
     * its connect method with this Binder in the extras while presenting as the shell package. A
     * lifetime binder in the reply marks the link as up, and its death clears connected.
     */
    private void publish() {
        Binder nonce = new Binder();
        Object startedManager = null;
        Class<?> startedApi = null;
        try {
            startedManager = Class.forName("android.app.ActivityManager")
                    .getDeclaredMethod("getService").invoke(null);
            startedApi = Class.forName("android.app.IActivityManager");
            Object holder = null;
            // getContentProviderExternal takes three or four parameters depending on platform;
            // each variant is tried until one returns a holder.
            for (Method method : startedApi.getMethods()) {
                if (!method.getName().equals("getContentProviderExternal")) continue;
                if (method.getParameterTypes().length == 3)
                    holder = method.invoke(startedManager, "com.galnelix.tvhome.taskbridge", user, nonce);
                else if (method.getParameterTypes().length == 4)
                    holder = method.invoke(startedManager, "com.galnelix.tvhome.taskbridge", user, nonce, "MarcoTV");
                if (holder != null) break;
            }
            if (holder == null) throw new IOException("provider unavailable");
            Object provider = holder.getClass().getField("provider").get(holder);
            Class<?> iProvider = Class.forName("android.content.IContentProvider");
            Bundle extras = new Bundle();
            extras.putBinder("service", binder);
            Bundle result = null;
            for (Method method : iProvider.getMethods()) {
                // From API 31 the four-argument call is a default method that sends the authority
                // "unknown", which the provider refuses, so default methods are skipped.
                if (!method.getName().equals("call") || method.isDefault()) continue;
                Class<?>[] types = method.getParameterTypes();
                // call takes four or five arguments depending on platform; the five-argument forms
                // also carry the authority, and from API 31 they start with an AttributionSource.
                if (types.length == 4 && types[0] == String.class)
                    result = (Bundle) method.invoke(provider, "com.android.shell", "connect", null, extras);
                else if (types.length == 5 && types[0] == String.class)
                    result = (Bundle) method.invoke(provider, "com.android.shell",
                            "com.galnelix.tvhome.taskbridge", "connect", null, extras);
                else if (types.length == 5 && types[0].getName().equals("android.content.AttributionSource"))
                    result = (Bundle) method.invoke(provider,
                            new AttributionSource.Builder(2000).setPackageName("com.android.shell").build(),
                            "com.galnelix.tvhome.taskbridge", "connect", null, extras);
                if (result != null) break;
            }
            // With no lifetime binder, connected stays false, so the wake thread retries later.
            IBinder lifetime = result == null ? null : result.getBinder("lifetime");
            if (lifetime != null) {
                connected = true;
                lifetime.linkToDeath(() -> connected = false, 0);
            }
        } catch (Exception e) {
            connected = false;
            Log.w("MarcoTVBridge", "Binder handoff unavailable", e);
        } finally {
            // The provider reference is released with the same nonce whether or not the call
            // worked; startedApi is set whenever startedManager is.
            if (startedManager != null) {
                try {
                    startedApi.getMethod("removeContentProviderExternal", String.class, IBinder.class)
                            .invoke(startedManager, "com.galnelix.tvhome.taskbridge", nonce);
                } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Tries each getTasks overload whose parameters are all int or boolean, passing 1 for the
     * first int, -1 for later ints and false for booleans. It returns the package of the first
     * task from the first non-empty result, or an empty string.
     */
    private String foregroundPackage() throws Exception {
        for (Method method : api.getMethods()) {
            if (!method.getName().equals("getTasks")) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] arguments = new Object[types.length];
            for (int index = 0; index < types.length; index++) {
                if (types[index] == int.class) arguments[index] = index == 0 ? 1 : -1;
                else if (types[index] == boolean.class) arguments[index] = false;
                else { arguments = null; break; }
            }
            if (arguments == null) continue;
            Object result = method.invoke(manager, arguments);
            if (result instanceof List<?> tasks && !tasks.isEmpty()) return packageName(tasks.get(0));
        }
        return "";
    }

    /**
     * Polls every 500 ms and calls publish at most every 5 s while disconnected. A change from
     * screen off to on schedules a check 1200 ms later, and screen off cancels it. If recovery is
     * enabled and the foreground app is the original home (or the fixed alternate for one home
     * package), it starts MainActivity through am with wake_recovery set, and records the outcome
     * from the exit code.
     */
    private void watchWake() {
        Thread thread = new Thread(() -> {
            boolean previous = interactive();
            long recoverAt = 0, lastPublish = 0;
            while (true) {
                boolean current;
                long now;
                try {
                    Thread.sleep(500);
                    current = interactive();
                    now = SystemClock.elapsedRealtime();
                    if (!connected && now - lastPublish > 5000) {
                        publish();
                        lastPublish = now;
                    }
                } catch (Exception ignored) {
                    lastWake = "恢复检查失败";
                    lastWakeTime = System.currentTimeMillis();
                    continue;
                }
                // A wake seen at now = 10000 sets recoverAt to 11200, so the poll near 11500 acts
                // on it.
                if (current && !previous) recoverAt = now + 1200;
                if (!current) recoverAt = 0;
                try {
                    if (recoverAt > 0 && SystemClock.elapsedRealtime() >= recoverAt) {
                        // The timer is cleared before acting, so each wake-up leads to at most one
                        // attempt even if that attempt fails.
                        recoverAt = 0;
                        if (wakeRecovery && !originalHome.isEmpty()) {
                            String foreground = foregroundPackage();
                            if (foreground.equals(originalHome)
                                    || (originalHome.equals("com.mitv.tvhome")
                                    && foreground.equals("com.xiaomi.eetv.litehome"))) {
                                Process process = new ProcessBuilder("/system/bin/am", "start",
                                        "-n", "com.galnelix.tvhome/.MainActivity",
                                        "--ez", "wake_recovery", "true").redirectErrorStream(true).start();
                                // Drains the merged output so the child process cannot block on a
                                // full pipe before waitFor.
                                try (InputStream output = process.getInputStream()) {
                                    while (output.read(new byte[1024]) != -1) { }
                                }
                                lastWake = process.waitFor() == 0 ? "已从原桌面恢复" : "系统未允许恢复";
                            } else {
                                lastWake = "保留当前应用";
                            }
                            lastWakeTime = System.currentTimeMillis();
                        }
                    }
                } catch (Exception ignored) {
                    // previous is still updated on failure, so the same transition is not
                    // processed twice.
                    previous = current;
                    lastWake = "恢复检查失败";
                    lastWakeTime = System.currentTimeMillis();
                    continue;
                }
                previous = current;
            }
        }, "MarcoTV-wake");
        // A daemon thread does not keep the process alive; the main thread's Looper.loop does
        // that.
        thread.setDaemon(true);
        thread.start();
    }

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only the interface query and FIRST_CALL_TRANSACTION are handled here; other codes go
            // to the default Binder handling.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
            // The uid is checked before any data is read, so other callers get a
            // SecurityException.
            if (Binder.getCallingUid() != appUid) throw new SecurityException("Marco TV only");
            data.enforceInterface(DESCRIPTOR);
            String requestText = data.readString();
            // Requests that are null or longer than 4096 characters are rejected before parsing.
            if (requestText == null || requestText.length() > 4096) throw new SecurityException("request limit");
            // Clears the caller identity so the service calls inside handle run as this process;
            // the finally block restores it.
            long token = Binder.clearCallingIdentity();
            JSONObject response;
            try {
                response = handle(new JSONObject(requestText));
            } catch (Exception ignored) {
                response = new JSONObject();
                try { response.put("ok", false).put("error", "系统暂不支持此操作或任务已结束"); }
                catch (JSONException ignored2) { }
            } finally {
                Binder.restoreCallingIdentity(token);
            }
            reply.writeNoException();
            reply.writeString(response.toString());
            return true;
        }
    };

    /**
     * The arguments are the app uid and the user id, and the process uid must be 2000. tryLock
     * returns null while another instance holds the lock, and this instance then exits quietly.
     */
    public static void main(String[] arguments) throws Exception {
        if (android.os.Process.myUid() != 2000 || arguments.length != 2)
            throw new SecurityException("requires shell setup");
        Looper.prepareMainLooper();
        try (RandomAccessFile lockFile = new RandomAccessFile(
                "/data/local/tmp/marcotv-task-bridge.lock", "rw");
             FileLock lock = lockFile.getChannel().tryLock()) {
            if (lock == null) return;
            TaskBridgeServer service = new TaskBridgeServer(
                    Integer.parseInt(arguments[0]), Integer.parseInt(arguments[1]));
            service.publish();
            service.watchWake();
            // Blocks for the life of the process, which holds the lock and the open file until the
            // loop ends.
            Looper.loop();
        }
    }
}
