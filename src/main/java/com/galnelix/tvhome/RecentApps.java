/*
 * Shows a full-screen carousel of recent system tasks over the home screen and lets the user
 * switch to, remove or browse them with remote keys or touch. Everything is drawn straight onto a
 * Canvas in a fixed 1920×1080 coordinate space. Listing, switching and removing tasks go through
 * TaskBridgeClient on the host's loader thread. Each result is posted back to the host handler,
 * where a generation counter throws away results that a later load, removal or close has made
 * stale. Four ValueAnimators drive the scroll position, entrance reveal, backdrop fade and removal
 * slide, and stop() resets all four together. Every tunable is read from host preferences under a
 * "recent_" prefix each time it is used, so a slider change shows on the next redraw.
 */
package com.galnelix.tvhome;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background lambdas build only local values and change the shared fields only inside callbacks
 * posted to host.handler.
 */
final class RecentApps {
    /**
     * Each entry stands for one system task, so several entries may share a package id while each
     * keeps its own task id.
     */
    static final class Entry {
        int taskId;
        String id;
        String name;
        Bitmap icon;
        Bitmap artwork;
        Bitmap snapshot;
        /**
         * Fill color for the image area when there is neither a snapshot nor card artwork; load
         * replaces it with a color that ArtworkStyle derives from the icon.
         */
        int background = 0xff243541;
        boolean removable;
        /**
         * card() builds this shader once, from whichever bitmap it draws first, and reuses it on
         * later frames; artworkMatrix is rewritten every frame to fit the current card size.
         */
        BitmapShader artworkShader;
        final Matrix artworkMatrix = new Matrix();
    }

    private final MainActivity host;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);
    private final Typeface normal = Typeface.create("sans-serif", Typeface.NORMAL);
    private final RectF rect = new RectF();
    /**
     * The full loaded list holds up to 20 items; only the first count() of them are drawn or
     * selectable.
     */
    final ArrayList<Entry> entries = new ArrayList<>();

    boolean visible;
    /**
     * Index of the focused entry. position is a float animated toward it, so a frame drawn
     * mid-scroll can sit between two cards.
     */
    int selected;

    private ValueAnimator animation;
    private ValueAnimator removalAnimation;
    private ValueAnimator entranceAnimation;
    private ValueAnimator backdropAnimation;
    /**
     * load, remove and close each advance this counter. Async callbacks capture it when they start
     * and do nothing if it has changed by the time they run.
     */
    private int generation;
    private boolean loading;
    private boolean removing;
    /**
     * Task id of the card being slid away, or -1 when none is; card() keeps that card shifted by
     * dragY.
     */
    private int removingTask = -1;
    private float position;
    private boolean dragging;
    private float touchX;
    private float touchY;
    /**
     * Vertical drag offset, zero or negative, applied to the card being dragged or removed.
     */
    private float dragY;
    /**
     * reveal (0 to 1) drives the cards' entrance and backdrop (0 to 1) scales the dim layer's
     * alpha; both rest at 1 when no animation is running.
     */
    private float reveal = 1f;
    private float backdrop = 1f;
    private String bridgeStatus = "辅助服务尚未连接";
    private boolean canRemove;

    RecentApps(MainActivity host) {
        this.host = host;
    }

    boolean enabled() {
        return host.preferences.getBoolean("recent_enabled", false);
    }

    int value(String key, int fallback) {
        // Reads an int tunable stored under "recent_" plus the key; for example, value("limit",
        // 10) reads "recent_limit" and falls back to 10.
        return host.preferences.getInt("recent_" + key, fallback);
    }

    private int count() {
        // Number of cards shown: 15 entries with the fallback limit of 10 give 10, while 3 entries
        // give 3.
        return Math.min(entries.size(), value("limit", 10));
    }

    void show() {
        host.exitMenus();
        selected = 0;
        // stop() must run before reveal, backdrop and entrancePending are set, because it forces
        // them back to their resting values; in the other order the fade and the entrance would
        // both be skipped.
        stop();
        visible = true;
        host.home.setIdle(false);
        reveal = 0f;
        backdrop = 0f;
        entrancePending = true;
        backdropAnimation = ValueAnimator.ofFloat(0f, 1f);
        // The backdrop fade uses the configured duration but never more than 240 ms, so 280 gives
        // 240 and 150 gives 150.
        backdropAnimation.setDuration(Math.min(240, value("duration", 280)));
        backdropAnimation.addUpdateListener(value -> {
            backdrop = (Float) value.getAnimatedValue();
            host.home.invalidate();
        });
        backdropAnimation.start();
        // Entries cached from an earlier load animate in at once. Otherwise entrancePending lets
        // the load callback start the entrance when the list arrives. A fresh load runs in both
        // cases and replaces the cached list.
        if (!entries.isEmpty()) enter();
        load();
        describe();
        host.home.invalidate();
    }

    void close() {
        visible = false;
        // Advancing generation makes any load, switch or removal callback still in flight drop its
        // result.
        generation++;
        loading = false;
        stop();
        host.home.describeFocus();
        host.home.invalidate();
        host.armIdle();
    }

    void stop() {
        if (animation != null) animation.cancel();
        if (removalAnimation != null) removalAnimation.cancel();
        if (entranceAnimation != null) entranceAnimation.cancel();
        if (backdropAnimation != null) backdropAnimation.cancel();
        entrancePending = false;
        reveal = 1f;
        backdrop = 1f;
        removing = false;
        removingTask = -1;
        dragY = 0f;
        // Snaps the scroll position to the selection, so a cancelled scroll never leaves the
        // carousel between slots.
        position = selected;
    }

    /**
     * True from show() until the first enter(), so the entrance plays exactly once, either right
     * away or when load delivers entries.
     */
    private boolean entrancePending;

    private void enter() {
        entrancePending = false;
        if (entranceAnimation != null) entranceAnimation.cancel();
        entranceAnimation = ValueAnimator.ofFloat(0f, 1f);
        entranceAnimation.setDuration(value("duration", 280));
        entranceAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
        entranceAnimation.addUpdateListener(value -> {
            reveal = (Float) value.getAnimatedValue();
            host.home.invalidate();
        });
        entranceAnimation.start();
    }

    void load() {
        // Each load takes a new token. An older load still running is not cancelled, but its
        // result is ignored when it is posted.
        final int token = ++generation;
        loading = true;
        host.loader.execute(() -> {
            final ArrayList<Entry> result = new ArrayList<>();
            PackageManager manager = host.getPackageManager();
            String status;
            boolean removable = false;
            try {
                // configure returns the health report that supplies the removal flag and the
                // status line, and request("list") then returns the task array. An exception from
                // either one jumps to the failure status below.
                JSONObject health = TaskBridgeClient.configure(host);
                removable = health.optBoolean("canRemove", false);
                JSONObject response = TaskBridgeClient.request("list");
                JSONArray tasks = response.getJSONArray("tasks");
                status = "已连接系统任务服务 · " + health.optString("lastWake");
                // The loop stops after 20 accepted entries whatever the display limit is, so
                // raising the limit to 20 later needs no reload.
                for (int item = 0; item < tasks.length() && result.size() < 20; item++) {
                    JSONObject task = tasks.getJSONObject(item);
                    String packageName = task.getString("package");
                    try {
                        // Disabled or uninstalled packages are skipped without ending the loop;
                        // the NameNotFoundException catch below swallows only that case.
                        ApplicationInfo application = manager.getApplicationInfo(packageName, 0);
                        if (!application.enabled) continue;
                        Entry entry = new Entry();
                        entry.taskId = task.getInt("id");
                        entry.id = packageName;
                        entry.removable = task.optBoolean("removable", false);
                        entry.name = String.valueOf(application.loadLabel(manager));
                        Drawable icon = application.loadIcon(manager);
                        // The icon is drawn into a 128×128 bitmap, which also feeds the background
                        // color.
                        entry.icon = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
                        icon.setBounds(0, 0, 128, 128);
                        icon.draw(new Canvas(entry.icon));
                        entry.artwork = ArtworkStyle.card(icon);
                        entry.background = ArtworkStyle.background(entry.icon);
                        try {
                            // A missing or undecodable snapshot is ignored and leaves snapshot
                            // null, so the card falls back to the generated artwork.
                            JSONObject snapshot = TaskBridgeClient.task("snapshot", entry.taskId);
                            if (snapshot.optBoolean("available")) {
                                byte[] bytes = Base64.decode(
                                        snapshot.getString("image"), Base64.DEFAULT);
                                entry.snapshot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            }
                        } catch (Exception ignored) {
                        }
                        result.add(entry);
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
            } catch (Exception error) {
                // Entries accepted before the failure stay in result and are still delivered,
                // shown with the failure status.
                Diagnostics.event("TASK_BRIDGE_UNAVAILABLE");
                status = "辅助服务未连接，请用电脑运行安装说明中的任务服务启动工具";
            }
            final String finalStatus = status;
            boolean finalRemovable = removable;
            host.handler.post(() -> {
                // Drops the result if the activity is gone, or if a later load, removal or close
                // has advanced generation since this load began.
                if (host.isDestroyed() || generation != token) return;
                entries.clear();
                entries.addAll(result);
                bridgeStatus = finalStatus;
                canRemove = finalRemovable;
                // Every delivery resets focus to the first card.
                selected = 0;
                position = 0f;
                loading = false;
                // Plays the deferred entrance only if the overlay is still open and the entrance
                // has not yet run.
                if (visible && entrancePending) enter();
                describe();
                host.home.invalidate();
            });
        });
    }

    void describe() {
        // The spoken text is set only while the overlay is shown; with selected 0 and 10 visible
        // cards, the position part reads "1 / 10".
        if (!visible) return;
        String current = entries.isEmpty() ? (loading ? "正在读取" : "暂无任务")
                : entries.get(selected).name + "，" + (selected + 1) + " / " + count();
        host.home.setContentDescription("最近任务，" + current + "，左右切换，确定返回任务，菜单键设置，返回桌面");
    }

    void move(int delta) {
        if (entries.isEmpty() || removing) return;
        // The selection is clamped to the visible range, so at selected 9 with count 10, move(1)
        // stays at 9.
        selected = Math.max(0, Math.min(count() - 1, selected + delta));
        if (animation != null) animation.cancel();
        // The animation starts from the current float position rather than the old index, so a key
        // pressed mid-scroll carries on smoothly from where the carousel is drawn.
        animation = ValueAnimator.ofFloat(position, selected);
        animation.setDuration(value("duration", 280));
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addUpdateListener(value -> {
            position = (Float) value.getAnimatedValue();
            host.home.invalidate();
        });
        animation.start();
        describe();
    }

    void open() {
        if (entries.isEmpty() || removing) return;
        Entry entry = entries.get(selected);
        // The switch request is sent whatever happens later; the token only decides whether the
        // callback may still close the overlay or reload.
        final int token = generation;
        host.loader.execute(() -> {
            try {
                TaskBridgeClient.task("switch", entry.taskId);
                host.handler.post(() -> {
                    if (generation == token && !host.isDestroyed()) close();
                });
            } catch (Exception error) {
                Diagnostics.event("TASK_SWITCH_FAILED");
                host.handler.post(() -> {
                    if (generation != token || host.isDestroyed()) return;
                    host.toast("任务已结束或系统不支持切换，请刷新");
                    // After a failed switch the list is reloaded, because the stored task id no
                    // longer switches.
                    load();
                });
            }
        });
    }

    void remove() {
        if (entries.isEmpty() || removing) return;
        Entry entry = entries.get(selected);
        if (!entry.removable) {
            // Snaps a partly dragged card back before telling the user this task cannot be
            // cleared.
            dragY = 0f;
            host.home.invalidate();
            host.toast("此任务暂不支持单独清除");
            return;
        }
        // Advancing generation abandons any load in flight, which is why loading is cleared as
        // well. removing blocks move, open, touch and further removals until one of the callbacks
        // below clears it.
        final int token = ++generation;
        loading = false;
        removing = true;
        removingTask = entry.taskId;
        host.loader.execute(() -> {
            try {
                TaskBridgeClient.task("remove", entry.taskId);
                host.handler.post(() -> {
                    if (generation != token || host.isDestroyed()) return;
                    // Slides the card from its current drag offset up to -900 in 220 ms and then
                    // drops it from the list, so a card dragged to -150 carries on from there
                    // instead of jumping.
                    removalAnimation = ValueAnimator.ofFloat(dragY, -900f);
                    removalAnimation.setDuration(220);
                    removalAnimation.setInterpolator(new AccelerateInterpolator());
                    removalAnimation.addUpdateListener(value -> {
                        dragY = (Float) value.getAnimatedValue();
                        host.home.invalidate();
                    });
                    removalAnimation.addListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            if (generation != token || host.isDestroyed()) return;
                            // Removes entries by task id rather than by index, dropping every
                            // entry with that id.
                            java.util.Iterator<Entry> it = entries.iterator();
                            while (it.hasNext()) {
                                if (it.next().taskId == entry.taskId) it.remove();
                            }
                            // Keeps the selection inside the shorter list: removing from 5 cards
                            // with selected 4 leaves selected 3, and an emptied list gives 0.
                            selected = Math.max(0, Math.min(selected, count() - 1));
                            position = selected;
                            dragY = 0f;
                            removing = false;
                            removingTask = -1;
                            describe();
                            host.home.invalidate();
                            host.toast("已清除任务");
                        }
                    });
                    removalAnimation.start();
                });
            } catch (Exception error) {
                host.handler.post(() -> {
                    if (generation != token || host.isDestroyed()) return;
                    // On failure the card stays in place and the controls unlock.
                    removing = false;
                    removingTask = -1;
                    dragY = 0f;
                    host.home.invalidate();
                    host.toast("系统未允许清除此任务，已保留卡片");
                });
            }
        });
    }

    boolean key(int code, KeyEvent event) {
        // While the overlay is visible, every key is consumed, including keys it does not handle.
        if (!visible) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Left and right act on every key-down, auto-repeats included, so holding a direction
            // keeps scrolling; back, menu and up act only on the first press.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) move(-1);
            else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) move(1);
            else if (event.getRepeatCount() == 0) {
                if (code == KeyEvent.KEYCODE_BACK) close();
                else if (code == KeyEvent.KEYCODE_MENU) settings();
                else if (code == KeyEvent.KEYCODE_DPAD_UP) remove();
            }
        } else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            // Select and enter act on events other than key-down, so a task opens when the key is
            // released.
            open();
        }
        return true;
    }

    void touch(int action, float x, float y) {
        // All touches are ignored while a removal is in flight.
        if (removing) return;
        if (action == MotionEvent.ACTION_DOWN) {
            touchX = x;
            touchY = y;
            // A vertical drag counts only if it begins over the centre card area, 580–1340 across
            // and 230–850 down in layout coordinates.
            dragging = x > 580f && x < 1340f && y > 230f && y < 850f;
            dragY = 0f;
            return;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            dragY = 0f;
            host.home.invalidate();
            return;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                // Only upward movement is shown: dragging 80 down gives 0, and 80 up gives -80.
                dragY = Math.min(0f, y - touchY);
                host.home.invalidate();
            }
            return;
        }
        if (action != MotionEvent.ACTION_UP) return;
        float dx = x - touchX;
        float dy = y - touchY;
        // A removal swipe must start on the centre card, rise more than 110 and be mostly
        // vertical. dy -150 with dx 100 passes because 150 > 120, while dx 130 fails because 150 <
        // 156.
        boolean remove = dragging && dy < -110f && -dy > Math.abs(dx) * 1.2f;
        dragging = false;
        if (remove) {
            remove();
            return;
        }
        dragY = 0f;
        host.home.invalidate();
        // A horizontal swipe over 110 moves the opposite way to the finger, so dragging left by
        // 200 brings in the next card. Taps use screen zones: the top strip closes, the left and
        // right edges step, and the centre opens the task.
        if (Math.abs(dx) > 110f && Math.abs(dx) > Math.abs(dy)) move(dx < 0 ? 1 : -1);
        else if (Math.abs(dx) > 35f || Math.abs(dy) > 35f) {
            // Movement longer than a tap but shorter than a swipe does nothing.
        } else if (y < 200f) close();
        else if (x < 650f) move(-1);
        else if (x > 1270f) move(1);
        else open();
    }

    void draw(Canvas canvas, boolean previewCenter) {
        paint.setShader(null);
        // The dim percentage becomes alpha, so 65 gives round(165.75) = 166 at full backdrop. The
        // preview skips the fade and always shows the final darkness.
        paint.setColor(Color.argb(Math.round(value("dim", 65) * 2.55f
                        * (previewCenter ? 1f : backdrop)), 0, 0, 0));
        canvas.drawRect(0, 0, 1920, 1080, paint);
        text(canvas, "最近任务", 112, 120, 46, bold, 0xfff5f7fa, Paint.Align.LEFT);
        text(canvas, "系统任务 · 返回上次停留的页面", 112, 168, 24, normal, 0xbbdce3ec,
                Paint.Align.LEFT);

        if (entries.isEmpty()) {
            text(canvas, loading ? "正在读取系统任务…" : "暂无可显示任务", 960,
                    previewCenter ? 360 : 485, 32, normal, 0xffd8e1ea, Paint.Align.CENTER);
            text(canvas, bridgeStatus, 960, previewCenter ? 410 : 545,
                    23, normal, 0xbbc7d5e4, Paint.Align.CENTER);
        } else {
            // Cards within 4 slots of the scroll position are drawn; at position 2.3 that means
            // indices 0 to 6.
            ArrayList<Integer> visible = new ArrayList<>();
            for (int item = 0; item < count(); item++) {
                if (Math.abs(item - position) < 4f) visible.add(item);
            }
            // Sorted farthest first, so nearer cards paint over farther ones and the focused card
            // ends up on top.
            Collections.sort(visible, (left, right) -> Float.compare(
                    Math.abs(right - position), Math.abs(left - position)));
            for (int item : visible) card(canvas, entries.get(item), item - position, previewCenter);
        }
        if (!previewCenter) {
            // The removal hint follows whether the focused task can be removed.
            text(canvas, "左右切换  ·  确定返回任务  ·  "
                            + (!entries.isEmpty() && entries.get(selected).removable ? "上滑 / 上键清除" : "此任务暂不支持清除")
                            + "  ·  菜单键自定义  ·  返回桌面",
                    960, 976, 25, normal, 0xffe2e8ef, Paint.Align.CENTER);
            text(canvas, "Sample TV  ·  Example Studio", 1808, 1030, 19, normal,
                    0x99dce3ec, Paint.Align.RIGHT);
        }
    }

    private void card(Canvas canvas, Entry entry, float offset, boolean preview) {
        // Previews ignore the entrance animation and draw cards at their settled layout.
        float reveal = preview ? 1f : this.reveal;
        float distance = Math.abs(offset);
        float width = 570f;
        float height = 550f;
        float size = value("size", 100) / 100f * (preview ? 0.68f : 1f);
        // Scale shrinks 10% per slot away from the centre, capped at 28%, and grows from 78% to
        // full as reveal goes from 0 to 1. With size 1 and full reveal, one slot away gives 0.9
        // and three slots give 0.72.
        float scale = size * (1f - Math.min(0.28f, distance * 0.1f))
                * (0.78f + 0.22f * reveal);
        // The horizontal spread starts at 12% during the entrance. At full reveal, with the
        // default spacing of 210 and an offset of 1, the card centre sits at x 1170.
        float x = 960f + offset * value("spacing", 210) * size
                * (0.12f + 0.88f * reveal);
        // Side cards sit up to 42 units lower, and unrevealed cards start 165 units below their
        // final place; an offset of 1 at size 1 gives y 570.
        float y = (preview ? 400f : 555f) + Math.min(42f, distance * 15f) * size
                + 165f * size * (1f - reveal);
        boolean focused = distance < 0.5f;
        float cardWidth = width * scale;
        float cardHeight = height * scale;

        int save = canvas.save();
        // The save and restore pair keeps this translation and the rotation local to this card.
        if (entry.taskId == removingTask || (dragging && focused)) canvas.translate(0, dragY);
        float tilt = Math.max(-1f, Math.min(1f, offset));
        // Tilt is the offset clamped to ±1, times the configured degrees: an offset of -0.5 at the
        // default 7 gives -3.5°, and any card two or more slots away gets the full ±7°.
        canvas.rotate(tilt * value("tilt", 7) * reveal, x, y);
        float radius = value("radius", 36) * scale;
        // The shadow is the same rounded rectangle shifted 10 right and 16 down beneath the card.
        rect.set(x - cardWidth / 2f + 10f, y - cardHeight / 2f + 16f,
                x + cardWidth / 2f + 10f, y + cardHeight / 2f + 16f);
        paint.setColor(0x66000000);
        canvas.drawRoundRect(rect, radius, radius, paint);

        rect.set(x - cardWidth / 2f, y - cardHeight / 2f,
                x + cardWidth / 2f, y + cardHeight / 2f);
        paint.setColor(0xffffffff);
        paint.setShader(new LinearGradient(x, rect.top, x, rect.bottom,
                new int[]{0xff34485e, 0xff172331}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);
        // Only a card within half a slot of position is focused, so during a scroll the outline
        // jumps to the next card halfway through.
        if (focused) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            paint.setColor(0xdde0edfa);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        paint.setColor(0xffffffff);
        paint.setAlpha(255);
        float inset = 20f * scale;
        // The image area spans the card width less the inset on each side, from the inset below
        // the top down to 72 units below the centre; at scale 1 that is 530 by 327.
        RectF previewRect = new RectF(x - cardWidth / 2f + inset,
                y - cardHeight / 2f + inset, x + cardWidth / 2f - inset,
                y + 72f * scale);
        // A live snapshot is used in preference to the generated artwork.
        Bitmap artwork = entry.snapshot != null ? entry.snapshot : entry.artwork;
        if (artwork != null) {
            if (entry.artworkShader == null) {
                entry.artworkShader = new BitmapShader(artwork, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }
            float scaleX = previewRect.width() / artwork.getWidth();
            float scaleY = previewRect.height() / artwork.getHeight();
            // The smaller ratio makes the whole image fit and sit centred, and CLAMP tiling
            // stretches the edge pixels into any margin left over. For example, a 1280×720 image
            // in a 530×327 area scales by 0.414.
            float imageScale = Math.min(scaleX, scaleY);
            entry.artworkMatrix.setScale(imageScale, imageScale);
            entry.artworkMatrix.postTranslate(previewRect.centerX() - artwork.getWidth() * imageScale / 2f,
                    previewRect.centerY() - artwork.getHeight() * imageScale / 2f);
            entry.artworkShader.setLocalMatrix(entry.artworkMatrix);
            paint.setColor(0xffffffff);
            paint.setShader(entry.artworkShader);
        } else {
            paint.setColor(entry.background);
        }
        // The inner corner radius follows the card radius minus 12 scaled units, but never drops
        // below 8.
        float artRadius = Math.max(8f, radius - 12f * scale);
        canvas.drawRoundRect(previewRect, artRadius, artRadius, paint);
        paint.setShader(null);

        // The title is clipped to the card width less 64 scaled units, measured with the same bold
        // face and size it is drawn with.
        String label = fit(entry.name, cardWidth - 64f * scale, 34f * scale);
        text(canvas, label, x, y + 140f * scale, 34f * scale, bold, 0xfff4f7fa,
                Paint.Align.CENTER);
        text(canvas, entry.snapshot == null ? "应用 Logo · 确定返回任务" : "确定返回此任务", x, y + 190f * scale,
                21f * scale, normal, 0xffced8e4, Paint.Align.CENTER);
        canvas.restoreToCount(save);
    }

    private String fit(String value, float width, float size) {
        // This changes the shared paint's face and size; text() sets both again before drawing.
        paint.setTypeface(bold);
        paint.setTextSize(size);
        if (paint.measureText(value) <= width) return value;
        int end = value.length();
        // Trims one code point at a time from the end until the text plus an ellipsis fits, so
        // surrogate pairs are never split; if nothing fits, only the ellipsis remains.
        while (end > 0 && paint.measureText(value.substring(0, end) + "…") > width) {
            end = value.offsetByCodePoints(end, -1);
        }
        return value.substring(0, end) + "…";
    }

    private void text(Canvas canvas, String value, float x, float y, float size,
                      Typeface face, int color, Paint.Align align) {
        // Clears any shader left over from drawing a card, otherwise the text would be filled with
        // the gradient or artwork.
        paint.setShader(null);
        paint.setColor(color);
        paint.setTypeface(face);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        canvas.drawText(value, x, y, paint);
    }

    void settings() {
        // Starts a load when nothing is cached, so the slider previews have cards to show.
        if (entries.isEmpty()) load();
        String[] items = {
                "双击 Home：" + (enabled() ? "开启" : "关闭"),
                "立即打开最近任务",
                "唤醒后恢复桌面：" + (host.preferences.getBoolean("recent_wake", true) ? "开启" : "关闭"),
                "卡片大小", "卡片间距", "卡片倾斜", "卡片圆角", "背景暗度",
                "展开与切换动画时长", "双击间隔", "显示数量", "检查任务服务"
        };
        host.showDialog(new TvDialog.Builder(host)
                .setTitle("最近任务与双击 Home")
                .setMessage("单击立即回桌面，双击打开系统最近任务。需要默认桌面或 Home 兼容及已启动的任务辅助服务。\n"
                        + "使用真实任务编号，保留同一应用的多个任务；系统没有缩略图时显示 Logo。"
                        + "上滑或上键清除所选任务，未保存的页面可能丢失。唤醒恢复只处理原厂桌面，不打断其他应用。")
                .setItems(items, (dialog, which) -> {
                    switch (which) {
                        // Toggles the setting, then reopens settings so the item label shows the
                        // new state.
                        case 0: host.preferences.edit().putBoolean("recent_enabled", !enabled()).apply(); settings(); break;
                        case 1: show(); break;
                        // Toggles wake restore, re-runs configure on the loader thread while
                        // ignoring failures, and then reopens settings.
                        case 2: host.preferences.edit().putBoolean("recent_wake", !host.preferences.getBoolean("recent_wake", true)).apply(); host.loader.execute(() -> {
                            try { TaskBridgeClient.configure(host); } catch (Exception ignored) {}
                        }); settings(); break;
                        case 3: slider("卡片大小", "size", 60, 120, 100, "%"); break;
                        case 4: slider("卡片间距", "spacing", 80, 360, 210, ""); break;
                        case 5: slider("卡片倾斜", "tilt", 0, 18, 7, "°"); break;
                        case 6: slider("卡片圆角", "radius", 8, 80, 36, ""); break;
                        case 7: slider("背景暗度", "dim", 0, 90, 65, "%"); break;
                        case 8: slider("展开与切换动画时长", "duration", 120, 700, 280, " 毫秒"); break;
                        // The ranges and defaults here must match the fallbacks passed to value()
                        // elsewhere, such as limit 10 in count() and spacing 210 in card().
                        case 9: slider("双击间隔", "double_ms", 200, 700, 400, " 毫秒"); break;
                        case 10: slider("显示数量", "limit", 3, 20, 10, " 个"); break;
                        case 11: status(); break;
                    }
                })
                .setNegativeButton("返回", null).create());
    }

    private void status() {
        // Uses the host's menu epoch rather than generation, so the report is dropped if the menus
        // changed while the check ran.
        final int token = host.menuEpoch;
        host.loader.execute(() -> {
            String message;
            try {
                JSONObject health = TaskBridgeClient.configure(host);
                // Removal support is reported as one of three states, built from canRemove and
                // removeMode.
                message = "任务服务已连接\n版本：" + health.optString("version")
                        + "\n唤醒恢复：" + (health.optBoolean("wake") ? "开启" : "关闭")
                        + "\n移除单个任务：" + (health.optBoolean("canRemove")
                        ? ("task".equals(health.optString("removeMode")) ? "已授权" : "仅独立任务可清除") : "系统未开放")
                        + "\n最近结果：" + health.optString("lastWake");
            } catch (Exception error) {
                message = "任务服务未连接。请在电脑上按安装说明运行任务服务启动工具；电视真正重启后需重新启动。";
            }
            final String text = message;
            host.handler.post(() -> {
                if (token != host.menuEpoch || host.isDestroyed()) return;
                host.showDialog(new TvDialog.Builder(host)
                        .setTitle("任务服务状态").setMessage(text)
                        .setPositiveButton("返回", null).create());
            });
        });
    }

    private void slider(String label, String key, int minimum, int maximum, int defaultValue,
                        String unit) {
        ContinuousSlider slider = new ContinuousSlider(host, label, unit, minimum, maximum,
                value(key, defaultValue), selected -> {
            // Each slider change is saved at once and triggers a redraw, so the preview updates
            // live.
            host.preferences.edit().putInt("recent_" + key, selected).apply();
            // Lowering the limit can leave selected past the end, so it is clamped and stop()
            // snaps position to it.
            if (key.equals("limit")) {
                this.selected = Math.max(0, Math.min(count() - 1, this.selected));
                stop();
            }
            host.home.invalidate();
        });
        slider.compact();
        host.showDialog(new TvDialog.Builder(host).setTitle(label)
                .setPreview("recent_" + key).setView(slider)
                .setPositiveButton("返回上一级", null)
                .setNeutralButton("试播切换", (dialog, which) -> {
                    // Steps the preview forward one card, or back one when already on the last
                    // visible card, and then reopens this slider dialog.
                    move(selected == count() - 1 ? -1 : 1);
                    slider(label, key, minimum, maximum, defaultValue, unit);
                }).create());
    }
}
