/*
 * Runs the TV home screen. Rows of app and input tiles are built on a single background thread and
 * handed to HomeView on the main thread, and a generation counter makes sure only the newest load
 * is applied. The activity also keeps a back stack of TvDialog menus, an idle timer that puts the
 * view into idle mode, a redraw loop that fires once a second, and receivers for package and
 * playback changes. Lifecycle callbacks start and stop these timers. Permission and activity
 * results are passed on to the panels created in onCreate.
 */
package com.galnelix.tvhome;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Request code checked in onActivityResult, but only after the files, network and cover
     * handlers have each declined the result.
     */
    private static final int PICK_WALLPAPER = 100;
    HomeView home;
    SharedPreferences preferences;
    boolean foreground;
    NetworkPanel network;
    SettingsNavigator navigator;
    CoverManager cover;
    AppLibrary library;
    LocalFiles files;
    BackupPanel backups;
    HealthPanel health;
    RecentApps recents;
    NowPlaying playback;
    private boolean ambientRequested;
    /**
     * Registered in onCreate for PlaybackListenerService.CHANGED and unregistered in onDestroy
     * inside the same playback null check.
     */
    private final BroadcastReceiver playbackAccess = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (playback != null) playback.refresh();
        }
    };
    /**
     * Its press result decides whether a HOME intent opens the recent apps list, within the
     * "recent_double_ms" window (default 400 ms).
     */
    private final HomePressTracker homePressTracker = new HomePressTracker();
    /**
     * The dialog currently presented; presentDialog sets it and closeMenus clears it. onResume
     * shows it again if it was dismissed while the activity was paused.
     */
    private TvDialog activeDialog;
    /**
     * While true, armIdle posts nothing and the idle runnable does nothing, so a menu that is on
     * screen never lets the view go idle.
     */
    private boolean dialogOpen;
    /**
     * Back stack of menu pages, with the last entry being the page on screen. menuBack pops it and
     * showDialog cuts it back when a page is opened again.
     */
    private final ArrayList<TvDialog> dialogHistory = new ArrayList<>();
    /**
     * Incremented for each request. A background result whose captured number no longer matches
     * was overtaken by a newer request and is dropped.
     */
    private int wallpaperGeneration;
    private int loadGeneration;
    /**
     * Incremented by closeMenus every time the menus are torn down.
     */
    int menuEpoch;
    /**
     * Tile id to select in the "order_tv" row when the next load is published; the publish step
     * clears it every time.
     */
    String focusAfterLoad;
    CardStore cards;
    /**
     * Every tile from the last published load, including hidden tiles, because this list is filled
     * before hidden tiles are removed from the rows.
     */
    final ArrayList<Tile> allTiles = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so wallpaper and application loads run one after another in the order they
     * were submitted.
     */
    final ExecutorService loader = Executors.newSingleThreadExecutor();
    private boolean receiverRegistered;
    /**
     * Checks the conditions again when it fires, because a dialog, motion or the recents list may
     * have appeared since armIdle posted it.
     */
    private final Runnable idle = () -> {
        if (foreground && !dialogOpen && !home.isMoving() && !recents.visible) home.setIdle(true);
    };
    /**
     * Redraws the home view every 1000 ms. Once foreground is false it stops rescheduling itself,
     * and onPause also removes it.
     */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            if (foreground) {
                home.invalidate();
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Drops the cached artwork for the package named in the package: URI, then rebuilds every row
     * from scratch.
     */
    private final BroadcastReceiver packageChanges = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getData() != null) {
                ArtworkCache.invalidatePackage(intent.getData().getSchemeSpecificPart());
            }
            loadApplications();
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Diagnostics.init(this);
        // An interrupted restore is rolled back before any preferences are read. If the rollback
        // fails, only a diagnostics event is recorded.
        try { BackupStore.recoverInterrupted(this); } catch (Exception ignored) {
            Diagnostics.event("RESTORE_ROLLBACK_FAILED");
        }
        // Captured before the one-time defaults below write to the same "home" file, since those
        // writes would make it non-empty. It gates the onboarding guide at the end of onCreate.
        boolean freshHome = getSharedPreferences("home", MODE_PRIVATE).getAll().isEmpty();
        SystemIntegration.rememberHome(this);
        SystemIntegration.refreshHomeService(this);
        SystemIntegration.startRecovery(this);
        preferences = getSharedPreferences("home", MODE_PRIVATE);
        // The one-time defaults are guarded by their own flag, so values the user changes later
        // are never overwritten.
        if (!preferences.getBoolean("identity_v06", false)) {
            preferences.edit().putBoolean("identity_v06", true)
                    .putInt("card_radius", 32).putInt("focus_scale", 16).apply();
        }
        // Consumed in onResume, which cancels the idle timer and puts the view into idle mode
        // straight away.
        ambientRequested = getIntent().getBooleanExtra("ambient", false);
        if (!preferences.getBoolean("clock_style_v06", false)) {
            preferences.edit().putBoolean("clock_style_v06", true).putInt("clock_size", 96)
                    .putInt("ambient_transition", 3).apply();
        }
        AmbientIntegration.configure(this);
        cards = new CardStore(this);
        ArtworkCache.configure(this);
        network = new NetworkPanel(this, this::showDialog);
        navigator = new SettingsNavigator(this);
        cover = new CoverManager(this);
        library = new AppLibrary(this);
        files = new LocalFiles(this);
        backups = new BackupPanel(this);
        health = new HealthPanel(this);
        recents = new RecentApps(this);
        playback = new NowPlaying(this);
        registerReceiver(playbackAccess,
                new IntentFilter(PlaybackListenerService.CHANGED));
        // Restores the cover id stored by onSaveInstanceState so a cover pick survives the
        // activity being recreated.
        if (saved != null) cover.pendingId = saved.getString("pending_cover");
        fullscreen();
        // HomeView must exist before the two loads, because loadApplications reads home.rows
        // synchronously.
        home = new HomeView(this);
        setContentView(home);
        home.requestFocus();
        loadWallpaper();
        loadApplications();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, and a filter without this scheme would not
        // match them.
        filter.addDataScheme("package");
        registerReceiver(packageChanges, filter);
        receiverRegistered = true;
        // A launch that came through HOME counts as the first press, so a second press that
        // arrives in onNewIntent inside the window can open recents.
        if (getIntent().hasCategory(Intent.CATEGORY_HOME) && recents.enabled()) {
            homePressTracker.press(SystemClock.elapsedRealtime(),
                    preferences.getInt("recent_double_ms", 400));
        }
        // Posted so that it runs after onCreate has returned.
        if (getIntent().getBooleanExtra("recent_apps", false))
            handler.post(recents::show);
        // The guide is shown only on first run when onboarding is not yet done, and the foreground
        // check runs when the posted runnable executes.
        if (freshHome && !getSharedPreferences("onboarding", MODE_PRIVATE)
                .getBoolean("done", false))
            handler.post(() -> { if (foreground) health.guide(0); });
    }

    private void fullscreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        Diagnostics.foreground(true);
        fullscreen();
        TaskBridgeClient.sync(this);
        if (getIntent().getBooleanExtra("wake_recovery", false)) {
            getIntent().removeExtra("wake_recovery");
            Diagnostics.event("WAKE_HOME_RESTORED");
        }
        // Keep-screen-on follows the ambient setting on every resume; onPause clears it again.
        if (AmbientIntegration.enabled(this))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (home != null) {
            home.setIdle(false);
            home.requestFocus();
        }
        if (home != null) home.animateFocus();
        // The clock is removed before it is posted, so repeated resumes never leave two one-second
        // loops running.
        handler.removeCallbacks(clock);
        handler.post(clock);
        armIdle();
        // The ambient request overrides the idle timer that was just armed. The flag is cleared so
        // that later resumes behave normally.
        if (ambientRequested) {
            ambientRequested = false;
            handler.removeCallbacks(idle);
            home.setIdle(true);
        }
        // Shows again a dialog that was dismissed while the activity was paused, since its dismiss
        // listener returns early when not in the foreground.
        if (activeDialog != null && !activeDialog.isShowing()) presentDialog(activeDialog);
        if (playback != null) playback.refresh();
        // Re-sorts the TV row on return, because a launch may have changed the usage order kept by
        // AppOrder.
        if (home != null && !home.rows.isEmpty()) sortCurrentApps();
    }

    @Override protected void onPause() {
        // foreground is cleared first so that any runnable already queued bails out on its own
        // check.
        foreground = false;
        Diagnostics.foreground(false);
        if (playback != null) playback.stop();
        handler.removeCallbacks(idle);
        handler.removeCallbacks(clock);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (recents != null) recents.stop();
        if (home != null) {
            home.stopMotion();
            if (home.fade != null) home.fade.cancel();
            if (home.previewFade != null) home.previewFade.cancel();
        }
        super.onPause();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        Diagnostics.event("MEMORY_PRESSURE");
        ArtworkCache.clear();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Clears the artwork cache at TRIM_MEMORY_BACKGROUND and at any higher trim level.
        if (level >= TRIM_MEMORY_BACKGROUND) ArtworkCache.clear();
    }

    @Override protected void onDestroy() {
        // Drops every pending runnable, including queued load results. Results posted later still
        // stop at their isDestroyed check.
        handler.removeCallbacksAndMessages(null);
        if (network != null) network.close();
        if (playback != null) {
            playback.stop();
            unregisterReceiver(playbackAccess);
        }
        closeMenus();
        loader.shutdownNow();
        if (receiverRegistered) unregisterReceiver(packageChanges);
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that onResume reads the new extras, such as
        // "wake_recovery".
        setIntent(intent);
        boolean open = intent.getBooleanExtra("recent_apps", false);
        // A press already marked "home_press_handled" is not counted twice. An intent without the
        // HOME category resets the double-press tracking.
        if (!intent.getBooleanExtra("home_press_handled", false)
                && intent.hasCategory(Intent.CATEGORY_HOME) && recents.enabled()) {
            open = homePressTracker.press(SystemClock.elapsedRealtime(),
                    preferences.getInt("recent_double_ms", 400));
        } else if (!intent.hasCategory(Intent.CATEGORY_HOME)) {
            homePressTracker.reset();
        }
        recents.close();
        closeMenus();
        ambientRequested = intent.getBooleanExtra("ambient", false);
        if (home != null) {
            home.setIdle(false);
            home.resetToApps();
            // When already in the foreground the view goes idle now. Otherwise the flag is left
            // for onResume to consume.
            if (ambientRequested && foreground) {
                home.setIdle(true);
                ambientRequested = false;
            }
        }
        if (open) recents.show();
    }

    /**
     * The delay is idle_seconds times 1000 as a long, for example 30 gives 30000 ms. A value of 0
     * or less, or ambient being disabled, leaves no timer armed.
     */
    void armIdle() {
        handler.removeCallbacks(idle);
        int seconds = preferences.getInt("idle_seconds", 30);
        if (foreground && !dialogOpen && (recents == null || !recents.visible)
                && seconds > 0 && AmbientIntegration.enabled(this))
            handler.postDelayed(idle, seconds * 1000L);
    }

    void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    /**
     * Two quick calls take generations 1 and 2. If the first finishes after the second was issued,
     * its bitmap is ignored. The old bitmap is recycled only when it differs from the new one.
     */
    void loadWallpaper() {
        int generation = ++wallpaperGeneration;
        loader.execute(() -> {
            Bitmap wallpaper = WallpaperSource.load(this);
            handler.post(() -> {
                if (isDestroyed() || generation != wallpaperGeneration) return;
                Bitmap old = home.wallpaper;
                home.wallpaper = wallpaper;
                if (old != null && old != wallpaper && old != home.wallpaper) old.recycle();
                home.invalidate();
            });
        });
    }

    /**
     * Builds a launch intent for the resolved activity and looks up cached artwork under
     * "pkg:<id>:1" for banners and "pkg:<id>:0", trying the banner key first. On a miss it loads
     * the banner, or the icon when no banner exists.
     */
    private Tile applicationTile(ResolveInfo resolveInfo) {
        PackageManager manager = getPackageManager();
        Tile tile = new Tile();
        tile.id = resolveInfo.activityInfo.packageName;
        tile.label = resolveInfo.loadLabel(manager).toString();
        tile.intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(tile.id, resolveInfo.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        for (boolean wantsBanner : new boolean[] { true, false }) {
            Bitmap cached = ArtworkCache.get("pkg:" + tile.id + ":"
                    + (wantsBanner ? "1" : "0"));
            if (cached != null) {
                tile.artwork = cached;
                tile.banner = wantsBanner;
                return tile;
            }
        }
        Drawable drawable = null;
        try { drawable = resolveInfo.activityInfo.loadBanner(manager); } catch (Exception ignored) {}
        tile.banner = drawable != null;
        // The icon is loaded only when the activity or its application declares an icon resource;
        // otherwise the tile is left without artwork.
        if (drawable == null && (resolveInfo.activityInfo.icon != 0
                || resolveInfo.activityInfo.applicationInfo.icon != 0))
            try { drawable = resolveInfo.loadIcon(manager); } catch (Exception ignored) {}
        String key = "pkg:" + tile.id + ":" + (tile.banner ? "1" : "0");
        // Because the card is stored under the banner key, the next lookup for this package hits
        // on its first iteration.
        if (drawable != null && !tile.banner) {
            // An icon without a banner is wrapped in a card and cached as banner artwork.
            tile.artwork = ArtworkStyle.card(drawable);
            tile.banner = true;
            ArtworkCache.put("pkg:" + tile.id + ":1", tile.artwork);
            return tile;
        }
        // Renders the banner drawable into a 480 by 270 bitmap and caches it. When no drawable was
        // found, the tile has no artwork.
        if (drawable != null) {
            int width = tile.banner ? 480 : 192, height = tile.banner ? 270 : 192;
            tile.artwork = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tile.artwork);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            ArtworkCache.put(key, tile.artwork);
        }
        return tile;
    }

    void loadApplications() {
        int generation = ++loadGeneration;
        // The selected tile id and row key are read on the main thread before the background work
        // starts, so the publish step can restore the same focus.
        String selectedId = !home.rows.isEmpty() && home.row >= 0
                && !home.rows.get(home.row).tiles.isEmpty()
                ? home.rows.get(home.row).tiles.get(home.rows.get(home.row).selected).id
                : null;
        String selectedRowKey = !home.rows.isEmpty() && home.row >= 0
                ? home.rows.get(home.row).orderKey : null;
        loader.execute(() -> {
        ArrayList<Row> built = new ArrayList<>();
        Row tv = new Row("TV 应用", "\uE333");
        Row inputs = new Row("输入源", "\uE890");
        Row other = new Row("其他应用", "\uE5C3");
        PackageManager manager = getPackageManager();
        // Each package is shown only once, even if it appears in several launcher queries.
        HashSet<String> seenPackages = new HashSet<>();
        // Excludes this app and two other fixed launcher packages from every query.
        HashSet<String> hiddenPackages = new HashSet<>(Arrays.asList(getPackageName(),
                "com.spocky.projengmenu", "com.mitv.tvhome"));
        try {
            // Leanback entries come first; ordinary launcher entries follow, with the
            // MiTV player placed in the TV row and everything else in the other row.
            for (ResolveInfo app : manager.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0))
                if (!hiddenPackages.contains(app.activityInfo.packageName) && seenPackages.add(app.activityInfo.packageName))
                    tv.tiles.add(applicationTile(app));
            for (ResolveInfo app : manager.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                String packageName = app.activityInfo.packageName;
                if (!hiddenPackages.contains(packageName) && seenPackages.add(packageName)) {
                    Tile tile = applicationTile(app);
                    (packageName.equals("com.xiaomi.mitv.tvplayer")
                            || packageName.equals("com.mitv.tvplayer")
                            ? tv.tiles : other.tiles).add(tile);
                }
            }
            // When neither launcher query found the player package, the first exported activity
            // declared in that package is added to the TV row.
            if (!seenPackages.contains("com.xiaomi.mitv.tvplayer")) {
                Intent mitv = new Intent(Intent.ACTION_MAIN)
                        .setPackage("com.xiaomi.mitv.tvplayer");
                for (ResolveInfo app : manager.queryIntentActivities(mitv, 0))
                    if (app.activityInfo.exported && seenPackages.add("com.xiaomi.mitv.tvplayer")) {
                        tv.tiles.add(applicationTile(app));
                        break;
                    }
            }
            // Each manual entry is a flattened component that must belong to its own package and
            // must not be this app. Any tile for that package is first removed from the TV and
            // other rows, then one tile is added to the TV row.
            for (String packageName : cards.set("manual_apps")) {
                try {
                    ComponentName activity = ComponentName.unflattenFromString(cards.manual(packageName));
                    if (activity == null || !activity.getPackageName().equals(packageName)
                            || packageName.equals(getPackageName())) continue;
                    ActivityInfo activityInfo = manager.getActivityInfo(activity, 0);
                    if (!AppLibrary.launchable(this, activityInfo)) continue;
                    ResolveInfo resolved = new ResolveInfo();
                    resolved.activityInfo = activityInfo;
                    for (Iterator<Tile> existing = tv.tiles.iterator(); existing.hasNext();)
                        if (existing.next().id.equals(packageName)) existing.remove();
                    for (Iterator<Tile> existing = other.tiles.iterator(); existing.hasNext();)
                        if (existing.next().id.equals(packageName)) existing.remove();
                    tv.tiles.add(applicationTile(resolved));
                    seenPackages.add(packageName);
                } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {}
            }
            // The order is a pipe-separated list of ids, and ids missing from it rank 1000. For
            // example, with "a|b", tiles a, b and c sort as a (0), b (1), c (1000), and tiles that
            // tie are sorted by label ignoring case.
            List<String> otherOrder = Arrays.asList(preferences.getString("order_other", "").split("\\|"));
            Collections.sort(other.tiles, (a, b) -> {
                int ai = otherOrder.indexOf(a.id), bi = otherOrder.indexOf(b.id);
                if (ai < 0) ai = 1000; if (bi < 0) bi = 1000;
                return ai == bi ? a.label.compareToIgnoreCase(b.label) : ai - bi;
            });
        } catch (Exception e) { Log.e("TVHome", "Application discovery", e); }
        // Lists only passthrough inputs that are not hidden, with the custom label taking
        // precedence. kind 1 marks an input tile, which opens the passthrough channel URI.
        try {
            TvInputManager tvInputManager = (TvInputManager) getSystemService(TV_INPUT_SERVICE);
            if (tvInputManager != null) {
                for (TvInputInfo input : tvInputManager.getTvInputList()) {
                    if (!input.isPassthroughInput() || input.isHidden(this)) continue;
                    Tile tile = new Tile();
                    tile.kind = 1;
                    tile.id = input.getId();
                    CharSequence label = input.loadCustomLabel(this);
                    if (label == null) label = input.loadLabel(this);
                    tile.label = label.toString();
                    Uri uri = TvContract.buildChannelUriForPassthroughInput(tile.id);
                    tile.intent = new Intent(Intent.ACTION_VIEW, uri)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    inputs.tiles.add(tile);
                }
            }
        } catch (Exception e) { Log.i("TVHome", "Inputs not exposed by this device", e); }
        // Name, pin and cover customizations are applied to tiles from all three rows.
        ArrayList<Tile> currentTiles = new ArrayList<>();
        currentTiles.addAll(tv.tiles);
        currentTiles.addAll(inputs.tiles);
        currentTiles.addAll(other.tiles);
        Row favorites = new Row("收藏", "\uE838");
        for (Tile tile : currentTiles) {
            tile.label = cards.name(tile.id, tile.label);
            tile.pinned = cards.contains("pinned", tile.id);
            // "image" uses the stored image when it loads, and "original" keeps the artwork as it
            // is. Any other mode clears the artwork and picks a tint by name, with an unrecognized
            // name getting the last tint, plus a glyph chosen by kind.
            String mode = cards.cover(tile.id);
            if (mode.equals("image")) {
                Bitmap image = cards.loadImage(tile.id);
                if (image != null) {
                    tile.artwork = image;
                    tile.banner = true;
                }
            } else if (!mode.equals("original")) {
                tile.artwork = null;
                tile.banner = false;
                tile.tint = mode.equals("blue") ? 0xFF183857 : mode.equals("green")
                        ? 0xFF194A43 : mode.equals("amber") ? 0xFF63432C : 0xFF302D45;
                tile.glyph = tile.kind == 1 ? "\uE333" : "\uE5C3";
            }
            // Hidden tiles are left out of the favorites row.
            if (cards.contains("favorites", tile.id) && !cards.contains("hidden", tile.id))
                favorites.tiles.add(copyTile(tile));
        }
        // Hidden tiles are removed only after favorites and currentTiles were built from the full
        // lists.
        for (Row row : Arrays.asList(tv, inputs, other))
            for (Iterator<Tile> iterator = row.tiles.iterator(); iterator.hasNext();)
                if (cards.contains("hidden", iterator.next().id)) iterator.remove();
        sortSaved(inputs); sortSaved(favorites); sortSaved(other);
        AppOrder.sort(tv.tiles, preferences, cards);
        // The TV row is always added, even when it is empty; the other rows are added only when
        // they have tiles.
        built.add(tv);
        if (!favorites.tiles.isEmpty()) built.add(favorites);
        if (!inputs.tiles.isEmpty()) built.add(inputs);
        if (!other.tiles.isEmpty()) built.add(other);
        handler.post(() -> {
            // A load that a newer call has overtaken, or that finishes after destruction, is
            // discarded.
            if (isDestroyed() || generation != loadGeneration) return;
            allTiles.clear();
            allTiles.addAll(currentTiles);
            home.rows = built;
            home.resetToApps();
            // Looks for the previously selected tile by row key and id. If it is not found, the
            // position set by resetToApps stays.
            if (selectedId != null) for (int r = 0; r < built.size(); r++)
                if (built.get(r).orderKey.equals(selectedRowKey)) {
                    Row selected = built.get(r);
                    for (int i = 0; i < selected.tiles.size(); i++) if (selected.tiles.get(i).id.equals(selectedId)) { home.row = r; selected.selected = i; }
                }
            // A requested focus overrides the restored selection, but only within the "order_tv"
            // row.
            if (focusAfterLoad != null) for (int r = 0; r < built.size(); r++) if (built.get(r).orderKey.equals("order_tv"))
                    for (int i = 0; i < built.get(r).tiles.size(); i++) if (built.get(r).tiles.get(i).id.equals(focusAfterLoad)) { home.row = r; built.get(r).selected = i; }
            focusAfterLoad = null;
            home.ensureVisible(); home.animateFocus(); home.describeFocus();
            home.invalidate();
        });
        });
    }

    /**
     * A shallow copy: the artwork bitmap and the intent are shared with the source tile.
     */
    private Tile copyTile(Tile source) {
        Tile copy = new Tile(); copy.id = source.id; copy.label = source.label;
        copy.intent = source.intent; copy.pinned = source.pinned; copy.artwork = source.artwork;
        copy.banner = source.banner; copy.kind = source.kind; copy.tint = source.tint;
        copy.glyph = source.glyph; return copy;
    }

    /**
     * Pinned tiles come first, then saved position, then label. For example, an unlisted pinned
     * tile sorts ahead of a listed unpinned one.
     */
    private void sortSaved(Row row) {
        List<String> order = Arrays.asList(preferences.getString(row.orderKey, "").split("\\|"));
        Collections.sort(row.tiles, (a, b) -> {
            if (a.pinned != b.pinned) return a.pinned ? -1 : 1;
            int ai = order.indexOf(a.id), bi = order.indexOf(b.id);
            if (ai < 0) ai = 1000; if (bi < 0) bi = 1000;
            return ai == bi ? a.label.compareToIgnoreCase(b.label) : ai - bi;
        });
    }

    /**
     * After re-sorting, the selection follows the same tile id. This assumes row.selected is a
     * valid index.
     */
    void sortCurrentApps() {
        for (Row row : home.rows) if (row.orderKey.equals("order_tv") && !row.tiles.isEmpty()) {
            String id = row.tiles.get(row.selected).id;
            AppOrder.sort(row.tiles, preferences, cards);
            for (int i = 0; i < row.tiles.size(); i++) if (row.tiles.get(i).id.equals(id)) row.selected = i;
        }
        home.ensureVisible(); home.animateFocus(); home.describeFocus();
    }

    void launch(Tile tile) {
        try {
            // Usage is recorded only when startActivity did not throw, and only for kind 0 app
            // tiles, not for inputs.
            startActivity(tile.intent);
            if (tile.kind == 0) AppOrder.opened(preferences, tile.id);
        }
        catch (ActivityNotFoundException | SecurityException e) {
            Diagnostics.event("APP_OPEN_FAILED");
            toast("暂时无法打开「" + tile.label + "」");
        }
    }

    void settings() {
        // A backup snapshot is taken each time settings is opened.
        backups.autoSnapshot();
        Diagnostics.event("SETTINGS_OPENED");
        navigator.settings();
    }

    void exitMenus() {
        closeMenus(); home.requestFocus(); armIdle();
    }

    void tileOptions() { navigator.tileOptions(); }
    void appearanceSettings() { navigator.appearanceSettings(); }
    void ambientSettings() { navigator.ambientSettings(); }

    void showDialog(TvDialog dialog) {
        if (isDestroyed() || isFinishing()) return;
        // The listener is removed before dismissing, so this dismissal does not trigger menuBack.
        if (activeDialog != null) { activeDialog.setOnDismissListener(null); activeDialog.dismiss(); }
        // Opening a page already in the history cuts the history back to just before it. For
        // example, [main, A, B] and then showing A leaves [main], and A is appended to give [main,
        // A].
        for (int i = 0; i < dialogHistory.size(); i++) if (dialogHistory.get(i).pageKey()
                .equals(dialog.pageKey())) { while (dialogHistory.size() > i)
                dialogHistory.remove(dialogHistory.size() - 1); break; }
        // A first page that is reorderable, or one of the two named pages, gets the settings
        // dialog placed beneath it, so back returns to settings instead of closing.
        if (dialogHistory.isEmpty() && !dialog.pageKey().equals("main")
                && (dialog.reorderable()
                || dialog.pageKey().equals("网络与 Wi-Fi")
                || dialog.pageKey().equals("壁纸图库"))) {
            dialogHistory.add(navigator.settingsDialog());
        }
        dialogHistory.add(dialog);
        presentDialog(dialog);
    }

    /**
     * Leaves the history untouched and is shared by showDialog, menuBack and onResume.
     */
    private void presentDialog(TvDialog dialog) {
        activeDialog = dialog;
        dialogOpen = true;
        handler.removeCallbacks(idle);
        home.preview(dialog.previewKey());
        dialog.setBackAction(this::menuBack);
        // Runs 100 ms after dismissal and does nothing if another dialog became active, this one
        // is showing again, or the activity is paused or finishing. A forward dismiss presents the
        // same dialog again; any other dismiss counts as back.
        dialog.setOnDismissListener(ignored -> handler.postDelayed(() -> {
            if (activeDialog != dialog || dialog.isShowing() || !foreground || isFinishing()) return;
            if (dialog.isForwardDismiss()) presentDialog(dialog);
            else menuBack();
        }, 100));
        dialog.show();
    }

    private void menuBack() {
        if (dialogHistory.isEmpty()) return;
        // With one page left, back closes the menus and returns focus and the idle timer to the
        // home view.
        if (dialogHistory.size() == 1) { closeMenus(); home.requestFocus(); armIdle(); return; }
        if (activeDialog != null) { activeDialog.setOnDismissListener(null); activeDialog.dismiss(); }
        dialogHistory.remove(dialogHistory.size() - 1);
        presentDialog(dialogHistory.get(dialogHistory.size() - 1));
    }

    private void closeMenus() {
        if (backups != null) backups.cancel();
        if (network != null) network.cancelPending();
        // activeDialog is cleared, and the listener removed, before dismissing, so the dismissal
        // cannot present the dialog again or step back.
        menuEpoch++;
        TvDialog current = activeDialog;
        activeDialog = null; dialogHistory.clear(); dialogOpen = false;
        if (current != null) { current.setOnDismissListener(null); current.dismiss(); }
        if (home != null) home.preview(null);
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Results are routed by request code. An empty results array counts as not granted for the
        // network panel.
        if (code == NetworkPanel.PERMISSION) {
            network.permissionResult(results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED);
        } else if (code == LocalFiles.READ) {
            files.permission(results);
        } else if (code == CoverManager.READ_COVER) {
            cover.onPermissionResult(results);
        }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        out.putString("pending_cover", cover.pendingId);
        super.onSaveInstanceState(out);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The result goes to the files, network and cover handlers in turn, and the first one that
        // returns true consumes it.
        if (files.result(request, result, data)) return;
        if (network.onActivityResult(request)) return;
        if (cover.onActivityResult(request, result, data)) return;
        if (request == PICK_WALLPAPER && result == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // Keeps read access to the picked image across restarts. If that fails, the URI is
            // still saved and loaded.
            try { getContentResolver().takePersistableUriPermission(uri,
                    data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (Exception ignored) {}
            preferences.edit().putString("wallpaper", uri.toString()).apply();
            loadWallpaper();
        }
    }
}
