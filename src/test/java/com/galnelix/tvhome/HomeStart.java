/*
 * Renders the home screen once for a look at it and asserts nothing. The activity starts from the
 * Home intent, its loader is drained, and the whole decor view is drawn into a bitmap of the
 * window's size. The bitmap is then saved as a lossless PNG.
 */
package com.galnelix.tvhome;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens MainActivity as the system opens a Home screen, on a 1920x1080 TV, and saves
 * what the screen shows to target/home.png. Run with: mvn -q test -Dtest=HomeStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStart {
    @Test public void start() throws Exception {
        // setup runs create, start and resume through to a visible window, so the decor view has a
        // size before it is drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Tv.homeIntent()).setup().get();
        // The wallpaper and the rows load on the activity's own thread, then post back.
        Tv.idle(activity.loader);
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory; FileOutputStream does not create a
        // missing target folder.
        try (FileOutputStream out = new FileOutputStream(new File("target", "home.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
