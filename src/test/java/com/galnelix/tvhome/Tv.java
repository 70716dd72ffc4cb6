/*
 * Drives the home screen under Robolectric: it registers packages and intent handlers with the
 * shadow package manager, builds MainActivity from the HOME intent, feeds it remote key events,
 * and reads or clicks the latest TvDialog by walking its view tree. Every action that can start
 * background work ends in idle(activity.loader), which alternates between draining the activity's
 * executor and the main looper, so results posted back to the main thread are applied before the
 * test asserts.
 */
package com.galnelix.tvhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Test helper: installs apps, starts the home screen as the system does and works its dialogs. */
final class Tv {
    static Application context() { return RuntimeEnvironment.getApplication(); }

    /** Installs a package with one exported activity in the given launcher category. */
    static void install(String packageName, String label, String category) {
        ShadowPackageManager packages = shadowOf(context().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // Returns the existing activity info if the component is already known, so installing
        // twice updates the label and adds another filter rather than a second activity.
        ActivityInfo activity = packages.addActivityIfNotPresent(component);
        activity.exported = true;
        // A non-localized label lets the label load without any string resources.
        activity.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        packages.addIntentFilterForActivity(component, filter);
    }

    /**
     * Diagnostics starts once per process, but the tests share one JVM: this forgets the previous
     * test's context so the next init takes the current one.
     */
    static void forgetDiagnostics() {
        try {
            // A renamed or missing field ends the test as an AssertionError instead of a checked
            // exception.
            Field context = Diagnostics.class.getDeclaredField("context");
            context.setAccessible(true);
            context.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The one-time ADB grant that lets the app write secure settings. */
    static void authorize() {
        shadowOf(context()).grantPermissions(android.Manifest.permission.WRITE_SECURE_SETTINGS);
    }

    /** Installs an activity that handles the intent, such as a TV's file manager or settings page. */
    static void handles(Intent intent) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        // No package with this name is installed; the entry only answers queries for this exact
        // intent.
        handler.activityInfo.packageName = "com.example.system";
        handler.activityInfo.name = "com.example.system.Page";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    /** Answers the page the activity opened last for a result with the file. */
    static void answer(MainActivity activity, File file) {
        // Takes the next recorded request-for-result off the shadow's queue, so each call answers
        // a different request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(activity.loader);
    }

    static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    /** Starts MainActivity through the HOME intent, with the first-run guide already done. */
    static MainActivity start() {
        // commit() writes synchronously, so the flag is stored before the activity reads it during
        // creation.
        context().getSharedPreferences("onboarding", 0).edit().putBoolean("done", true).commit();
        // setup() takes the activity through create, start and resume, as launching it from HOME
        // would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, homeIntent()).setup().get();
        idle(activity.loader);
        return activity;
    }

    /** Starts the home screen with two TV apps, Alpha and Beta, installed. */
    static MainActivity twoTvApps() {
        install("com.example.alpha", "Alpha", Intent.CATEGORY_LEANBACK_LAUNCHER);
        install("com.example.beta", "Beta", Intent.CATEGORY_LEANBACK_LAUNCHER);
        return start();
    }

    /** Lets queued background work finish, then runs what it posted to the main thread. */
    static void idle(ExecutorService worker) {
        // Three rounds cover chains in which background work posts to the main thread, which
        // queues more background work; each empty task waits for the work queued before it when
        // the executor runs one task at a time, and longer chains stay unfinished.
        for (int pass = 0; pass < 3; pass++) {
            try { worker.submit(() -> { }).get(); } catch (Exception e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A short press of a remote key on the home screen. */
    static void press(MainActivity activity, int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        idle(activity.loader);
    }

    /** Holds OK until the system reports a long press, then lets go. */
    static void hold(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // A repeat with count 1 and FLAG_LONG_PRESS is what the system sends while a key is held.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
                1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle(activity.loader);
    }

    /** Presses Back on the shown dialog. */
    static void back(MainActivity activity) {
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(activity.loader);
    }

    /**
     * Casts the most recent dialog, so a dialog of another type fails the test with a
     * ClassCastException.
     */
    static TvDialog dialog() { return (TvDialog) ShadowDialog.getLatestDialog(); }

    /** Clicks the row or button of the shown dialog whose text starts with the label. */
    static void click(MainActivity activity, String label) {
        row(label).performClick();
        idle(activity.loader);
    }

    /** The row or button of the shown dialog whose text starts with the label. */
    static View row(String label) {
        View view = find(dialog().getWindow().getDecorView(), label);
        // The message lists every text the dialog shows, to make a missing label easy to diagnose.
        if (view == null) throw new AssertionError("no \"" + label + "\" in " + text(dialog()));
        return view;
    }

    /** Every text the dialog shows, one per line. */
    static String text(TvDialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Buttons are TextViews too, so their labels appear; views are visited depth-first in
        // child order.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The first view of that type in the shown dialog, such as its slider or text field. */
    static <T extends View> T view(Class<T> type) {
        // Casting null gives null, so this returns null when the dialog has no view of that type.
        return type.cast(first(dialog().getWindow().getDecorView(), type::isInstance));
    }

    private static View find(View root, String label) {
        // Matches only clickable TextViews by prefix, so "Remove" also finds "Remove Alpha", and
        // the first match in depth-first order wins.
        return first(root, view -> view instanceof TextView && view.isClickable()
                && ((TextView) view).getText().toString().startsWith(label));
    }

    private static View first(View view, Predicate<View> wanted) {
        // Tests the parent before its children, so an outer matching view is preferred over an
        // inner one.
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }
}
