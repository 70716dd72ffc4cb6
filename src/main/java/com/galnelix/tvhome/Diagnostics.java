/*
 * Keeps a small local log of event codes and trimmed crash stacks, one text file per day under
 * files/diagnostics. init runs once, after the user is unlocked. It installs a crash hook and
 * starts a watchdog, and it records whether the previous process ended while in the foreground.
 * foreground() drives a one-second main-thread heartbeat that the watchdog checks. event() queues
 * writes onto one writer thread. append, prune, recent and the body of clear all lock the class,
 * so file work never interleaves. Logging is on unless the "enabled" preference is false, and
 * nothing is written while context is null.
 */
package com.galnelix.tvhome;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class Diagnostics {
    /**
     * Cap on the whole folder; a single day's file stops growing once it passes a tenth of this
     * (about 512 KiB).
     */
    static final long MAX_BYTES = 5L * 1024 * 1024;
    static final long RETENTION = 7L * 24 * 60 * 60 * 1000;
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Context context;
    /**
     * Used to drop repeats: the same code within 60 seconds of the last written one is skipped.
     */
    private static String lastCode = "";
    private static long lastEvent;
    private static volatile boolean foreground;
    private static volatile long heartbeat;
    /**
     * Reposts itself every second while in the foreground, so heartbeat stays fresh only while the
     * main looper is running.
     */
    private static final Runnable beat = new Runnable() {
        @Override public void run() {
            heartbeat = SystemClock.uptimeMillis();
            if (foreground) main.postDelayed(this, 1000);
        }
    };

    static boolean enabled(Context c) {
        return c.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).getBoolean("enabled", true);
    }

    static synchronized void init(Context c) {
        if (context != null) return;
        // On API 24+ a locked user has no credential-protected storage. Returning leaves context
        // null, so a later call can retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && !((UserManager) c.getSystemService(Context.USER_SERVICE)).isUserUnlocked()) return;
        context = c.getApplicationContext();
        // A "foreground" flag still true at startup means the last process ended without
        // foreground(false), so that is logged before the flag is reset.
        if (enabled(c) && c.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).getBoolean("foreground", false))
            event("PREVIOUS_RUN_INTERRUPTED_UNKNOWN");
        c.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit().putBoolean("foreground", false).apply();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                // Writes directly instead of through the writer thread because the process is
                // about to end; then defers to the previous handler or kills the process.
                if (enabled(context)) append("CRASH\n" + safeStack(error));
            } catch (Throwable ignored) { }
            if (previous != null) previous.uncaughtException(thread, error);
            else { Process.killProcess(Process.myPid()); System.exit(10); }
        });
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread worker = new Thread(runnable, "MarcoTV-health");
            // A daemon thread so it never keeps the process alive; the check runs every 10
            // seconds, starting 10 seconds in.
            worker.setDaemon(true);
            return worker;
        }).scheduleWithFixedDelay(() -> {
            // A heartbeat older than 8 seconds while in the foreground means beat has not run on
            // the main thread for that long.
            if (foreground && enabled(context) && SystemClock.uptimeMillis() - heartbeat > 8000)
                event("UI_UNRESPONSIVE_SUSPECTED");
        }, 10, 10, TimeUnit.SECONDS);
        event("PROCESS_STARTED");
    }

    static void foreground(boolean value) {
        foreground = value; heartbeat = SystemClock.uptimeMillis();
        // Removing first keeps a single beat loop, even if foreground(true) is called twice.
        main.removeCallbacks(beat); if (value) main.post(beat);
        if (context != null) context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit()
                .putBoolean("foreground", value && enabled(context)).apply();
    }

    /**
     * Walks at most 4 throwables down the cause chain. For each it records the class name and up
     * to 16 frames from the app's own package, and never messages. Other frames are skipped and do
     * not count toward the 16.
     */
    static String safeStack(Throwable error) {
        StringBuilder builder = new StringBuilder();
        Throwable current = error; int depth = 0;
        while (current != null && depth++ < 4) {
            builder.append(current.getClass().getName()).append('\n'); int frames = 0;
            for (StackTraceElement frame : current.getStackTrace()) {
                if (frame.getClassName().startsWith("com.galnelix.tvhome.") && frames++ < 16)
                    builder.append(frame.getClassName()).append('.')
                            .append(frame.getMethodName()).append(':').append(frame.getLineNumber()).append('\n');
            }
            current = current.getCause();
        }
        return builder.toString();
    }

    static void event(String code) {
        // Accepts only 1 to 60 uppercase letters or underscores; any other code is ignored.
        if (context == null || !enabled(context) || !code.matches("[A-Z_]{1,60}")) return;
        writer.execute(() -> { try { append(code); } catch (Exception ignored) { } });
    }

    static File folder(Context c) {
        File dir = new File(c.getFilesDir(), "diagnostics"); dir.mkdirs(); return dir;
    }

    synchronized private static void append(String code) throws IOException {
        if (context == null || !enabled(context)) return;
        long now = System.currentTimeMillis();
        if (code.equals(lastCode) && now - lastEvent < 60000) return;
        // lastCode is updated even when the day's file turns out to be full below, so a repeat is
        // still suppressed.
        prune(context, now); lastCode = code; lastEvent = now;
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(now));
        File file = new File(folder(context), date + ".txt");
        if (file.length() > MAX_BYTES / 10) return;
        try (OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
            output.write(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(now)) + " " + code + "\n");
        }
        // Pruning again after the write keeps the folder within MAX_BYTES.
        prune(context, now);
    }

    synchronized static void prune(Context c, long now) {
        File[] files = folder(c).listFiles(); if (files == null) return;
        // Date names sort oldest first, so the size pass below deletes the oldest files first.
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName())); long total = 0;
        for (File file : files) {
            long stamp = file.lastModified();
            try {
                // Age comes from the date in the name (midnight local time) when it has that form,
                // otherwise from lastModified. For example, a file dated 8 days back exceeds
                // RETENTION and is deleted.
                if (file.getName().matches("[0-9]{4}-[0-9]{2}-[0-9]{2}\\.txt"))
                    stamp = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(file.getName().substring(0, 10)).getTime();
            } catch (Exception ignored) {}
            if (now - stamp > RETENTION) { file.delete(); continue; }
            total += file.length();
        }
        for (File file : files) {
            // Deletes from the oldest until the total is at most MAX_BYTES; files already deleted
            // above are skipped.
            if (total <= MAX_BYTES || !file.exists()) continue;
            long length = file.length(); if (file.delete()) total -= length;
        }
    }

    /**
     * Joins all files oldest first, each under its name. Only the last 60000 characters are kept,
     * trimmed from the front as lines are added.
     */
    synchronized static String recent(Context c) {
        prune(c, System.currentTimeMillis());
        File[] files = folder(c).listFiles(); if (files == null || files.length == 0) return "暂无记录。";
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        StringBuilder result = new StringBuilder();
        for (File file : files) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                result.append(file.getName()).append('\n'); String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append('\n');
                    if (result.length() > 60000) result.delete(0, result.length() - 60000);
                }
            } catch (IOException ignored) { }
        }
        return result.toString();
    }

    static void clear(Context context) {
        // Running on the writer thread orders the wipe after any queued events. Resetting lastCode
        // lets the next code be written even if it repeats.
        writer.execute(() -> { synchronized (Diagnostics.class) {
            File[] files = folder(context).listFiles(); if (files != null) for (File file : files) file.delete();
            lastCode = ""; }
        });
    }

    static void setEnabled(Context c, boolean value) {
        // Also rewrites the foreground flag, so disabling logging stops the next init from
        // reporting an interrupted run.
        c.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit().putBoolean("enabled", value)
                .putBoolean("foreground", value && foreground).apply();
    }
}
