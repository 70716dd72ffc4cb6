/*
 * Runs a non-interactive, full-screen, low-brightness dream that draws a clock over the wallpaper.
 * Attaching creates the view and loads the wallpaper on a single background thread, then hands it
 * to the main thread. Dreaming start begins a fade animation and a once-per-second redraw; stop or
 * detach cancels both. The view draws a 1920×1080 scene scaled to fit the screen, with the
 * wallpaper cropped to cover and a dim layer whose alpha follows the fade progress.
 */
package com.galnelix.tvhome;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Clock screensaver shown as a system dream. */
public final class MarcoDreamService extends DreamService {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private AmbientView view;
    /**
     * Redraws once per second while a view exists and reposts itself; removing all handler
     * messages on stop or detach ends the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (view == null) return;
            view.invalidate();
            handler.postDelayed(this, 1000);
        }
    };

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(false);
        view = new AmbientView();
        setContentView(view);
        loader.execute(() -> {
            Bitmap wallpaper = WallpaperSource.load(this);
            // The bitmap is set on the main thread, and dropped if the view was detached while it
            // loaded.
            handler.post(() -> {
                if (this.view == null) return;
                this.view.wallpaper = wallpaper;
                this.view.invalidate();
            });
        });
    }

    @Override public void onDreamingStarted() {
        super.onDreamingStarted();
        if (view != null) view.start();
        handler.post(tick);
    }

    @Override public void onDreamingStopped() {
        handler.removeCallbacksAndMessages(null);
        if (view != null) view.stop();
        super.onDreamingStopped();
    }

    @Override public void onDetachedFromWindow() {
        if (view != null) view.stop();
        // With the view nulled, a late wallpaper post or pending tick returns without touching it.
        view = null;
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override public void onDestroy() {
        // Stops the loader thread, interrupting a wallpaper load still in progress.
        loader.shutdownNow();
        super.onDestroy();
    }

    private final class AmbientView extends View {
        final ClockScene clock = new ClockScene();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF rect = new RectF();
        final SharedPreferences prefs;
        Bitmap wallpaper;
        ValueAnimator animator;
        /**
         * Fade progress from 0 to 1, set by the animator and passed to the dim and clock drawing.
         */
        float ambient;

        AmbientView() {
            super(MarcoDreamService.this);
            prefs = getSharedPreferences("home", MODE_PRIVATE);
            setContentDescription("Marco TV 时钟屏保");
        }

        void start() {
            animator = ValueAnimator.ofFloat(0f, 1f);
            // ambient_transition is in seconds, default 3, giving a 3000 ms fade.
            animator.setDuration(prefs.getInt("ambient_transition", 3) * 1000L);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator value) {
                    ambient = (float)value.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }

        void stop() {
            if (animator != null) animator.cancel();
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.BLACK);
            // Uniform scale fitting the 1920×1080 design into the view: a 1280×720 view gives
            // 0.667, and a 1920×1200 view gives 1.0 with the scene shifted down 60 px to centre
            // it.
            float scale = Math.min(getWidth() / 1920f, getHeight() / 1080f);
            if (wallpaper != null) {
                // The larger ratio makes the wallpaper cover the view, with overflow cropped
                // equally on both sides: a 1000×1000 bitmap on 1920×1080 scales by 1.92 to
                // 1920×1920 and starts at y = -420.
                float coverScale = Math.max(getWidth() / (float)wallpaper.getWidth(),
                        getHeight() / (float)wallpaper.getHeight());
                float width = wallpaper.getWidth() * coverScale, height = wallpaper.getHeight() * coverScale;
                rect.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                        (getWidth() + width) / 2f, (getHeight() + height) / 2f);
                // Full alpha so the bitmap draws opaque.
                paint.setColor(0xffffffff);
                canvas.drawBitmap(wallpaper, null, rect, paint);
            }
            // The dim layer sits between wallpaper and clock, so only the background darkens.
            canvas.drawColor(Color.argb(ClockScene.dim(prefs, ambient), 0, 0, 0));
            canvas.save();
            // Centres the scaled scene; save and restore keep this transform from reaching later
            // drawing.
            canvas.translate((getWidth() - 1920f * scale) / 2f, (getHeight() - 1080f * scale) / 2f);
            canvas.scale(scale, scale);
            clock.draw(canvas, prefs, ambient);
            canvas.restore();
        }
    }
}
