/*
 * Keeps the home screen's media card in step with other apps' active media sessions, read through
 * the notification listener component. refresh() checks the foreground, preference and
 * listener-access gates, subscribes to session-list changes and hands the list to replace(), which
 * rebinds per-controller callbacks and prunes state. Every callback ends in publish(), which picks
 * the best eligible session and rebuilds item. The hidden set, pausedSince timestamps and
 * preferred token are shared by eligible(), publish(), replace() and the dialogs, all keyed by
 * session token. stop() undoes the subscription and callbacks, and a 20-second expire loop
 * re-publishes while the host is in the foreground.
 */
package com.galnelix.tvhome;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 首页左上角的媒体卡片。它只读取其他应用提供的 MediaSession，不读取普通通知。
 */
final class NowPlaying {
    /**
     * Snapshot of one session built by describe(); it does not follow later changes, so publish()
     * builds a new one on each change.
     */
    static final class Item {
        MediaController controller;
        String packageName;
        String source;
        String title;
        Bitmap artwork;
        boolean playing;
    }

    private final MainActivity host;
    private final MediaSessionManager manager;
    private final ComponentName listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<MediaController> controllers = new ArrayList<>();
    /**
     * Tokens the user hid; entries survive only while that session stays in the active list, and
     * restoreHidden() clears them all.
     */
    private final Set<MediaSession.Token> hidden = new HashSet<>();
    /**
     * Elapsed-realtime milliseconds when eligible() first saw each session paused; the entry is
     * dropped once that session plays, buffers or connects again.
     */
    private final Map<MediaSession.Token, Long> pausedSince = new HashMap<>();
    /**
     * Token chosen in sources(); null means automatic choice, and replace() resets it to null when
     * that session leaves the active list.
     */
    private MediaSession.Token preferred;
    /**
     * True while the sessions listener is registered, so refresh() adds it only once and stop()
     * removes it only if it was added.
     */
    private boolean observing;
    Item item;

    /**
     * Counts sessions in a paused or playing-type state, without applying the hidden set or the
     * 30-minute pause limit.
     */
    int availableCount() {
        int count = 0;
        for (MediaController controller : controllers) if (priority(controller.getPlaybackState()) > 0) count++;
        return count;
    }

    /**
     * With no card shown, nothing is hidden but publish() still runs.
     */
    void hideCurrent() { if (item != null) hidden.add(item.controller.getSessionToken()); publish(); }

    void restoreHidden() { hidden.clear(); pausedSince.clear(); publish(); }

    /**
     * Also updates pausedSince: a playing-type state drops the timer and a pause with no timer
     * starts one, so the clock runs from first observation, not from the real pause. Example:
     * first seen paused at 1,000,000 ms, it stays eligible until elapsed time reaches 2,800,000 ms
     * (30 × 60 × 1000 later), then drops out unless it plays again.
     */
    private boolean eligible(MediaController controller) {
        int state = priority(controller.getPlaybackState());
        MediaSession.Token token = controller.getSessionToken();
        if (state == 2) pausedSince.remove(token); else if (state == 1 && !pausedSince.containsKey(token)) {
            pausedSince.put(token, SystemClock.elapsedRealtime());
        }
        return state > 0 && !hidden.contains(token) && !(state == 1 &&
                SystemClock.elapsedRealtime() - pausedSince.get(token) >= 30L * 60 * 1000);
    }

    /**
     * List changes arrive on handler's main looper and replace all tracked controllers.
     */
    private final MediaSessionManager.OnActiveSessionsChangedListener sessions = new MediaSessionManager.OnActiveSessionsChangedListener() {
        @Override public void onActiveSessionsChanged(List<MediaController> active) { replace(active); }
    };

    private final MediaController.Callback callback = new MediaController.Callback() {
        @Override public void onPlaybackStateChanged(PlaybackState state) { publish(); }
        @Override public void onMetadataChanged(MediaMetadata metadata) { publish(); }
        // Posts the refresh instead of running it inside the callback, so the controller list is
        // re-read on a later main-thread turn.
        @Override public void onSessionDestroyed() { handler.post(() -> refresh()); }
    };

    /**
     * Reposts itself only while the host is in the foreground; once the loop ends, only refresh()
     * starts it again.
     */
    private final Runnable expire = new Runnable() {
        @Override public void run() {
            // 定时重新评估，让暂停过久的会话从首页收起。
            if (host.foreground) { publish(); handler.postDelayed(this, 20_000); }
        }
    };

    NowPlaying(MainActivity host) {
        this.host = host;
        manager = (MediaSessionManager) host.getSystemService(Context.MEDIA_SESSION_SERVICE);
        listener = new ComponentName(host, PlaybackListenerService.class);
    }

    /**
     * Preference now_playing, on by default.
     */
    boolean enabled() { return host.preferences.getBoolean("now_playing", true); }

    /**
     * Access counts as granted when the secure setting's colon-separated list of flattened
     * components contains this app's listener; a missing setting means not granted.
     */
    boolean authorized() {
        String enabled = Settings.Secure.getString(host.getContentResolver(),
                "enabled_notification_listeners");
        if (enabled == null) return false;
        for (String value : enabled.split(":")) {
            ComponentName component = ComponentName.unflattenFromString(value);
            if (listener.equals(component)) return true;
        }
        return false;
    }

    /**
     * Any failed gate, or a SecurityException from the session manager, goes to stop() and clears
     * the card. The expire post is removed before reposting, so repeated refreshes leave one
     * pending timer.
     */
    void refresh() {
        if (!host.foreground || !enabled() || !authorized() || manager == null) { stop(); return; }
        try {
            if (!observing) {
                manager.addOnActiveSessionsChangedListener(sessions, listener, handler);
                observing = true;
            }
            replace(manager.getActiveSessions(listener));
            handler.removeCallbacks(expire);
            handler.postDelayed(expire, 20_000);
        } catch (SecurityException ignored) { stop(); }
    }

    /**
     * Old callbacks are unregistered first so a dropped controller stops triggering publish().
     * Hidden tokens, pause timers and the preferred token are then trimmed to sessions still
     * present; a null list empties everything.
     */
    private void replace(List<MediaController> active) {
        for (MediaController old : controllers) old.unregisterCallback(callback);
        controllers.clear();
        if (active != null) for (MediaController controller : active) {
            controllers.add(controller);
            controller.registerCallback(callback, handler);
        }
        Set<MediaSession.Token> present = new HashSet<>();
        for (MediaController controller : controllers) present.add(controller.getSessionToken());
        hidden.retainAll(present); pausedSince.keySet().retainAll(present);
        if (preferred != null && !present.contains(preferred)) preferred = null;
        publish();
    }

    /**
     * Ranks a state: 2 for playing, buffering or connecting, 1 for paused, 0 for null or any other
     * state; only 1 and 2 can be shown.
     */
    static int priority(PlaybackState state) {
        if (state == null) return 0;
        switch (state.getState()) {
            case PlaybackState.STATE_PAUSED: return 1;
            case PlaybackState.STATE_PLAYING:
            case PlaybackState.STATE_BUFFERING:
            case PlaybackState.STATE_CONNECTING: return 2;
            default: return 0;
        }
    }

    /**
     * Highest score wins and ties keep the earliest controller because the comparison is strict.
     * The preferred session adds 10, so an eligible preferred one always wins: preferred and
     * paused scores 11 against 2 for another playing session. When the home view's row is -2 and
     * no card remains, focus moves to row 0 before the focus text is redone.
     */
    private void publish() {
        MediaController match = null; int score = 0;
        for (MediaController controller : controllers) {
            if (!eligible(controller)) continue;
            int next = priority(controller.getPlaybackState()) +
                    (controller.getSessionToken().equals(preferred) ? 10 : 0);
            if (next > score) { score = next; match = controller; }
        }
        item = match == null ? null : describe(match);
        if (host.home != null) {
            if (host.home.row == -2) {
                if (item == null) { host.home.row = 0; host.home.ensureVisible(); host.home.animateFocus(); }
                host.home.describeFocus();
            }
            host.home.invalidate();
        }
    }

    /**
     * The source label falls back to the package name when app lookup fails, and the title falls
     * back to that label when metadata has none. Without cover art the app icon is drawn into a
     * 96x96 ARGB bitmap; if that also fails, artwork stays null.
     */
    private Item describe(MediaController source) {
        Item result = new Item();
        result.controller = source;
        result.packageName = source.getPackageName();
        try {
            PackageManager pm = host.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(result.packageName, 0);
            result.source = String.valueOf(pm.getApplicationLabel(info));
        } catch (Exception ignored) { result.source = result.packageName; }
        MediaMetadata metadata = source.getMetadata();
        result.title = result.source;
        if (metadata != null) {
            CharSequence title = metadata.getDescription().getTitle();
            if (title != null && title.length() > 0) result.title = title.toString();
            result.artwork = metadata.getDescription().getIconBitmap();
        }
        if (result.artwork == null) {
            try {
                Drawable icon = host.getPackageManager().getApplicationIcon(result.packageName);
                result.artwork = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result.artwork);
                icon.setBounds(0, 0, 96, 96); icon.draw(canvas);
            } catch (Exception ignored) { }
        }
        result.playing = priority(source.getPlaybackState()) == 2;
        return result;
    }

    /**
     * Removes every pending handler post, including expire and queued refreshes; observing guards
     * the listener removal, so a second call does not remove it again.
     */
    void stop() {
        handler.removeCallbacksAndMessages(null);
        if (observing && manager != null) manager.removeOnActiveSessionsChangedListener(sessions);
        observing = false;
        for (MediaController controller : controllers) controller.unregisterCallback(callback);
        controllers.clear();
        item = null;
        if (host.home != null) host.home.invalidate();
    }

    /**
     * Items in order are toggle, open listener access settings, choose source, restore hidden.
     * Toggle and restore reopen the dialog so it shows the new state; index 1 falls through to the
     * last branch.
     */
    void settings() {
        host.showDialog(new TvDialog.Builder(host).setTitle("正在播放卡片")
                .setMessage("在桌面左上显示其他应用提供的媒体标题、封面和状态。仅使用系统媒体会话，不读取或保存普通通知内容。\n\n" +
                        "通知使用权：" + (authorized() ? "已允许" : "未允许") +
                        "\n没有提供媒体会话的应用无法显示。暂停会话在观察 30 分钟后收起，可手动恢复。")
                .setItems(new String[]{"显示卡片：" + (enabled() ? "开启" : "关闭"),
                        "打开通知使用权设置", "选择播放来源", "恢复暂时隐藏的卡片"},
                (dialog, which) -> {
                    if (which == 0) {
                        host.preferences.edit().putBoolean("now_playing", !enabled()).apply();
                        refresh(); settings();
                    } else if (which == 2) sources();
                    else if (which == 3) { restoreHidden(); settings(); }
                    else try {
                        // Some systems lack this settings screen; the RuntimeException then shows
                        // a toast pointing to granting access over ADB.
                        host.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    } catch (RuntimeException error) {
                        host.toast("电视未提供此授权页面，请按安装说明使用 ADB 授权");
                    }
                }).setNegativeButton("返回", null).create());
    }

    void controls() {
        // Captures the current item so the dialog acts on this session even if publish() replaces
        // item while it is open.
        final Item card = item;
        if (card == null) { host.toast("当前没有可用的播放会话"); return; }
        PlaybackState state = card.controller.getPlaybackState();
        long actions = state == null ? 0 : state.getActions();
        // Play or pause is offered only when the session advertises a matching action bit; a null
        // state gives no actions at all.
        boolean canPause = card.playing && (actions & (PlaybackState.ACTION_PAUSE |
                PlaybackState.ACTION_PLAY_PAUSE)) != 0;
        boolean canPlay = !card.playing && (actions & (PlaybackState.ACTION_PLAY |
                PlaybackState.ACTION_PLAY_PAUSE)) != 0;
        final ArrayList<String> labels = new ArrayList<>();
        labels.add("返回播放应用");
        if (canPause || canPlay) labels.add(card.playing ? "暂停" : "继续播放");
        labels.add("选择播放来源");
        labels.add("暂时隐藏此卡片");
        host.showDialog(new TvDialog.Builder(host).setTitle(card.title)
                .setMessage(card.source + " · " + (card.playing ? "正在播放" : "已暂停"))
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    // The play/pause entry may be absent and shift the indices, so entries after
                    // the first are matched by label text, and the last branch is play/pause.
                    String label = labels.get(which);
                    if (which == 0) open(card);
                    else if (label.equals("选择播放来源")) sources();
                    else if (label.equals("暂时隐藏此卡片")) {
                        hidden.add(card.controller.getSessionToken()); publish();
                        host.exitMenus(); host.toast("卡片已隐藏，播放不受影响；可在播放卡片设置中恢复");
                    } else try {
                        // Checks the live state at click time rather than card.playing, so a
                        // change since the dialog opened still sends the right command.
                        if (priority(card.controller.getPlaybackState()) == 2)
                            card.controller.getTransportControls().pause();
                        else card.controller.getTransportControls().play();
                    } catch (RuntimeException error) {
                        Diagnostics.event("MEDIA_CONTROL_FAILED");
                        host.toast("播放应用未响应控制");
                    }
                }).setNegativeButton("返回", null).create());
    }

    /**
     * Lists every paused or playing session, hidden or long-paused ones included, after the
     * automatic entry at index 0, so label i+1 maps to available.get(i). Picking a session unhides
     * it and clears its pause timer so it is eligible at once.
     */
    void sources() {
        final ArrayList<MediaController> available = new ArrayList<>();
        for (MediaController controller : controllers) if (priority(controller.getPlaybackState()) > 0)
            available.add(controller);
        String[] labels = new String[available.size() + 1]; labels[0] = "自动选择 · 正在播放优先";
        for (int i = 0; i < available.size(); i++) {
            Item source = describe(available.get(i));
            labels[i + 1] = source.source + " · " + (source.playing ? "播放中" : "已暂停")
                    + "\n" + source.title;
        }
        host.showDialog(new TvDialog.Builder(host).setTitle("选择播放来源")
                .setMessage("选择来源只改变桌面展示，不会停止其他播放器。暂时隐藏仅在本次 Marco TV 进程中保留。")
                .setItems(labels, (dialog, which) -> {
                    preferred = which == 0 ? null : available.get(which - 1).getSessionToken();
                    if (preferred != null) {
                        hidden.remove(preferred);
                        pausedSince.remove(preferred);
                    }
                    publish();
                    host.exitMenus();
                }).setNegativeButton("返回", null).create());
    }

    /**
     * Tries the session's own activity, then the app's TV launch intent, then its regular launch
     * intent; the open is recorded in AppOrder only after one of these is sent, and failures end
     * in a toast.
     */
    private void open(Item source) {
        try {
            PendingIntent pending = source.controller.getSessionActivity();
            if (pending != null) pending.send();
            else {
                Intent launch = host.getPackageManager().getLeanbackLaunchIntentForPackage(source.packageName);
                if (launch == null) launch = host.getPackageManager().getLaunchIntentForPackage(source.packageName);
                if (launch == null) { host.toast("播放应用未提供打开入口"); return; }
                host.startActivity(launch);
            }
            AppOrder.opened(host.preferences, source.packageName);
        } catch (PendingIntent.CanceledException | RuntimeException ignored) {
            host.toast("暂时无法返回播放应用");
        }
    }
}
