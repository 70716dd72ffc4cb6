/*
 * Tests how the home screen builds its rows and answers input: sorting apps into rows, opening
 * cards by D-pad and by touch, idle dimming, moving a picked-up card, reloading after an install,
 * and a row for HDMI inputs. The rows helper turns the whole layout into strings so one assertion
 * checks it all. The launched helper reads the package of the next started activity.
 * wallpaperBrightness draws the home view offscreen and samples one wallpaper pixel.
 */
package com.galnelix.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.hardware.hdmi.HdmiDeviceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {
    private static ArrayList<String> rows(MainActivity activity) {
        ArrayList<String> rows = new ArrayList<>();
        for (Row row : activity.home.rows) {
            StringBuilder line = new StringBuilder(row.title + ":");
            // A TV row holding Live and Video becomes its title, a colon, then " Live Video"; an
            // empty row keeps only the title and colon.
            for (Tile tile : row.tiles) line.append(' ').append(tile.label);
            rows.add(line.toString());
        }
        return rows;
    }

    private static String launched(MainActivity activity) {
        // getNextStartedActivity consumes the intent, so each call sees the following start.
        return shadowOf(activity).getNextStartedActivity().getComponent().getPackageName();
    }

    /** Brightness of a patch of bare wallpaper, right of the cards. */
    private static int wallpaperBrightness(MainActivity activity) {
        Bitmap screen = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        activity.home.draw(new Canvas(screen));
        // The point at x 1900 lies right of every card. The sum of the three channels runs from 0
        // for black to 765 for white.
        int pixel = screen.getPixel(1900, 600);
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
    }

    @Test public void homeScreenSortsAppsIntoRows() {
        // Video declares the leanback launcher category, and the test expects the Live package in
        // the TV row too although it declares only the plain launcher category; Notes lands among
        // the other apps.
        Tv.install("com.example.video", "Video", Intent.CATEGORY_LEANBACK_LAUNCHER);
        Tv.install("com.xiaomi.mitv.tvplayer", "Live", Intent.CATEGORY_LAUNCHER);
        Tv.install("com.example.notes", "Notes", Intent.CATEGORY_LAUNCHER);
        // Gives Notes an icon so its card is drawn around that icon.
        shadowOf(Tv.context().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.notes",
                "com.example.notes.Main")).icon = android.R.drawable.sym_def_app_icon;
        // The favourite puts Notes in a favourites row as well, so it appears twice in the
        // expected layout.
        new CardStore(Tv.context()).toggle("favorites", "com.example.notes", true);
        new CardStore(Tv.context()).cover("com.example.video", "green");
        MainActivity activity = Tv.start();
        // Sorting by label makes the TV row compare the same whatever order the loader used.
        Collections.sort(activity.home.rows.get(0).tiles, (a, b) -> a.label.compareTo(b.label));
        assertEquals("[TV 应用: Live Video, 收藏: Notes, 其他应用: Notes]", rows(activity).toString());
        // After sorting, index 1 is Video, and this is the tint its green cover gives.
        assertEquals(0xFF194A43, activity.home.rows.get(0).tiles.get(1).tint);
        // An app with only an icon gets a 16:9 card drawn around it.
        Bitmap notes = activity.home.rows.get(1).tiles.get(0).artwork;
        assertEquals(480, notes.getWidth());
        assertEquals(270, notes.getHeight());
        assertNotNull(activity.home.wallpaper);
        assertTrue(wallpaperBrightness(activity) > 0);
    }

    @Test public void dpadAndTouchOpenAppsAndRecordTheOrder() {
        MainActivity activity = Tv.twoTvApps();
        // Right moves focus from Alpha to Beta; center opens Beta and records an opened: time for
        // it.
        Tv.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Tv.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("com.example.beta", launched(activity));
        assertTrue(activity.preferences.getLong("opened:com.example.beta", 0) > 0);
        // After the open is recorded, re-sorting puts Beta ahead of Alpha.
        activity.sortCurrentApps();
        assertEquals("[TV 应用: Beta Alpha]", rows(activity).toString());
        // A first tap on a card selects it, a second tap opens it.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 622, 660, 0);
        activity.home.dispatchTouchEvent(tap);
        activity.home.dispatchTouchEvent(tap);
        assertEquals("com.example.alpha", launched(activity));
    }

    @Test public void idleClockDimsTheWallpaperUntilAKeyWakesIt() {
        MainActivity activity = Tv.twoTvApps();
        activity.preferences.edit().putInt("idle_seconds", 5).apply();
        activity.armIdle();
        int awake = wallpaperBrightness(activity);
        // Nine seconds of looper time passes the five-second delay, and the dimmed patch must be
        // under half its awake brightness.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        int idle = wallpaperBrightness(activity);
        assertTrue(idle < awake / 2);
        Tv.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second after a key, the patch is back to exactly the awake value.
        assertEquals(awake, wallpaperBrightness(activity));
        // Back on the first row starts the clock mode at once.
        Tv.press(activity, KeyEvent.KEYCODE_BACK);
        // Four seconds is short of the five-second delay, so here the dimming must come from Back
        // and not from the timer.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(idle, wallpaperBrightness(activity));
    }

    @Test public void aPickedUpCardMovesAndItsRowOrderIsSaved() {
        MainActivity activity = Tv.twoTvApps();
        // Holding opens the options of the focused card, Alpha.
        Tv.hold(activity);
        Tv.click(activity, "拿起并移动卡片");
        // After pickup, Right moves the card and center drops it. The drop saves order_tv and
        // switches the TV row's sort to custom.
        Tv.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Tv.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("com.example.beta|com.example.alpha", activity.preferences.getString("order_tv", ""));
        assertEquals("custom", activity.preferences.getString("tv_sort", ""));
        // A full reload reads the saved order back, so the order lasts beyond the move on screen.
        activity.loadApplications();
        Tv.idle(activity.loader);
        assertEquals("[TV 应用: Beta Alpha]", rows(activity).toString());
    }

    @Test public void installingAPackageReloadsTheRowsEvenWithAnEmptyTvRow() {
        MainActivity activity = Tv.start();
        // Gamma is installed after start, so only the broadcast can bring it in; the TV row is
        // still listed although it is empty.
        Tv.install("com.example.gamma", "Gamma", Intent.CATEGORY_LAUNCHER);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.gamma")));
        Tv.idle(activity.loader);
        assertEquals("[TV 应用:, 其他应用: Gamma]", rows(activity).toString());
    }

    @Test public void passthroughInputsGetTheirOwnRow() throws Exception {
        // Robolectric has no TV input service: this one answers the input list as a TV with one
        // HDMI input does.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.hdmi";
        service.serviceInfo.name = "com.example.hdmi.Input";
        // The parameter list must match the hidden constructor exactly, or getDeclaredConstructor
        // throws NoSuchMethodException.
        Constructor<TvInputInfo> create = TvInputInfo.class.getDeclaredConstructor(ResolveInfo.class, String.class,
                int.class, boolean.class, CharSequence.class, int.class, Icon.class, Icon.class, Icon.class, String.class,
                boolean.class, boolean.class, int.class, HdmiDeviceInfo.class, boolean.class, int.class, String.class, Bundle.class);
        create.setAccessible(true);
        // Sets the service, the input id, TYPE_HDMI, the flag after it and the label that becomes
        // the card label; every other argument is zero, false or null.
        TvInputInfo hdmi = create.newInstance(service, "com.example.hdmi/.Input/HW1", TvInputInfo.TYPE_HDMI, true, "HDMI 1",
                0, null, null, null, null, false, false, 0, null, false, 0, null, null);
        // Robolectric keeps an added service for the whole run, so the list is emptied afterwards.
        ArrayList<TvInputInfo> list = new ArrayList<>(Collections.singletonList(hdmi));
        // getTvInputList returns the list. Calls that return int or boolean get 0 or false, since
        // a null for a primitive return would throw.
        Object inputs = Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(), new Class<?>[]{ITvInputManager.class},
                (proxy, method, args) -> method.getName().equals("getTvInputList") ? list
                        : method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, (IInterface) inputs);
        try {
            MainActivity activity = Tv.start();
            // The input gets its own row below the empty TV row.
            assertEquals("[TV 应用:, 输入源: HDMI 1]", rows(activity).toString());
            Tv.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
            Tv.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
            // Down moves to the input row, and center starts the passthrough channel URI built
            // from the input id.
            assertEquals(TvContract.buildChannelUriForPassthroughInput("com.example.hdmi/.Input/HW1"),
                    shadowOf(activity).getNextStartedActivity().getData());
        } finally {
            // Emptied even when an assertion fails.
            list.clear();
        }
    }
}
