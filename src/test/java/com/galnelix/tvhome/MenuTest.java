/*
 * Tests the menus and dialogs: card options and per-card settings, the app library, every settings
 * page with Back walking the history, menu reordering, screensaver and clock settings, wallpapers,
 * card covers, the about page, appearance sliders, and restoring hidden cards. Items are clicked
 * by their visible text through Tv. Results are checked in the preferences, in the TV row as tvRow
 * reads it, or in the current dialog's page key. pick answers a picker with a one-colour 800x450
 * PNG, after Tv.handles has made the image-open intent resolvable.
 */
package com.galnelix.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    private static String tvRow(MainActivity activity) {
        StringBuilder row = new StringBuilder();
        for (Tile tile : activity.home.rows.get(0).tiles) row.append(tile.label).append(' ');
        // Labels of the first row, separated by single spaces; an empty row gives an empty string.
        return row.toString().trim();
    }

    /** Answers the picker the activity opened last with a PNG of one colour. */
    private static void pick(MainActivity activity, int color) throws Exception {
        File image = new File(activity.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Written to the cache folder and given as the picker's result.
        try (FileOutputStream out = new FileOutputStream(image)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        Tv.answer(activity, image);
    }

    @Test public void cardOptionsMoveRenameRecolourAndFavourite() {
        // A third TV app, so the card can still move right in the options shown after 加入收藏.
        Tv.install("com.example.gamma", "Gamma", Intent.CATEGORY_LEANBACK_LAUNCHER);
        MainActivity activity = Tv.twoTvApps();
        Tv.hold(activity);
        // Holding the focused card opens an options page keyed by the card's label.
        assertEquals("Alpha", Tv.dialog().pageKey());
        Tv.click(activity, "向右移动");
        // Moving right swaps Alpha and Beta and saves the whole row order, Gamma included.
        assertEquals("com.example.beta|com.example.alpha|com.example.gamma", activity.preferences.getString("order_tv", ""));
        assertEquals("Beta Alpha Gamma", tvRow(activity));
        Tv.hold(activity);
        Tv.click(activity, "重命名");
        Tv.view(EditText.class).setText("影视");
        Tv.click(activity, "保存");
        assertEquals("Beta 影视 Gamma", tvRow(activity));
        Tv.hold(activity);
        Tv.click(activity, "更换封面");
        Tv.click(activity, "暖琥珀");
        // The warm cover colour sets the tint of the card at index 1, which is Alpha under its new
        // name.
        assertEquals(0xFF63432C, activity.home.rows.get(0).tiles.get(1).tint);
        Tv.hold(activity);
        Tv.click(activity, "加入收藏");
        // A favourite adds a favourites row as the second row.
        assertEquals("收藏", activity.home.rows.get(1).title);
        // After the reload, a 200 ms wait brings the options page back, now offering to remove the
        // favourite.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(Tv.dialog().isShowing());
        assertTrue(Tv.text(Tv.dialog()).contains("取消收藏"));
        // The options shown again after the reload move the card in the row on screen.
        Tv.click(activity, "向右移动");
        // The move acts on the reloaded row, so Alpha passes Gamma and ends last.
        assertEquals("Beta Gamma 影视", tvRow(activity));
        assertEquals("com.example.beta|com.example.gamma|com.example.alpha", activity.preferences.getString("order_tv", ""));
        Tv.hold(activity);
        Tv.click(activity, "恢复默认外观");
        // Resetting the look drops the custom name and tint but keeps the saved order.
        assertEquals("Beta Gamma Alpha", tvRow(activity));
        assertEquals(0, activity.home.rows.get(0).tiles.get(2).tint);
    }

    @Test public void cardSettingsPinHideSortAndUninstall() {
        MainActivity activity = Tv.twoTvApps();
        // Beta is focused before the hold, so every per-card action below applies to Beta.
        Tv.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Tv.hold(activity);
        Tv.click(activity, "单独卡片设置");
        Tv.click(activity, "置顶卡片");
        assertEquals("Beta Alpha", tvRow(activity));
        // Hiding asks for confirmation first.
        Tv.click(activity, "隐藏卡片");
        Tv.click(activity, "隐藏");
        assertEquals("Alpha", tvRow(activity));
        // Undoing the hide puts Beta back in its pinned place at the front.
        Tv.click(activity, "撤销隐藏");
        assertEquals("Beta Alpha", tvRow(activity));
        Tv.hold(activity);
        Tv.click(activity, "单独卡片设置");
        Tv.click(activity, "TV 应用排序方式");
        Tv.click(activity, "首字母排序");
        assertEquals("alpha", activity.preferences.getString("tv_sort", ""));
        Tv.hold(activity);
        Tv.click(activity, "单独卡片设置");
        Tv.click(activity, "卸载应用");
        Tv.click(activity, "继续卸载");
        // Uninstalling hands off to the system with ACTION_DELETE and a package: URI.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.beta", uninstall.getDataString());
    }

    @Test public void appLibraryAddsAnExportedEntryAsATvCard() {
        Tv.install("com.example.tools", "Tools", Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Tv.twoTvApps();
        activity.library.show();
        // The library builds its list on the loader thread, so the loader is drained before
        // searching.
        Tv.idle(activity.loader);
        Tv.click(activity, "搜索名称或包名");
        Tv.view(EditText.class).setText("tool");
        Tv.click(activity, "搜索");
        assertTrue(Tv.text(Tv.dialog()).contains("搜索结果：tool"));
        // Tools is a plain launcher app outside the TV row. The advanced pages pick the app and
        // then one of its exported activities, which is stored as a manual package/class entry.
        Tv.click(activity, "高级：系统组件与其他入口");
        Tv.click(activity, "Tools");
        Tv.click(activity, "高级：选择其他页面");
        Tv.click(activity, "Tools");
        assertEquals("com.example.tools/com.example.tools.Main", activity.cards.manual("com.example.tools"));
        // Tools joins the TV row and no other row appears.
        assertEquals("Alpha Beta Tools", tvRow(activity));
        assertEquals(1, activity.home.rows.size());
    }

    @Test public void everySettingsPageOpensAndBackWalksTheHistory() {
        MainActivity activity = Tv.twoTvApps();
        // Each pair is a main-menu label and the page key its dialog must report.
        String[][] pages = {{"时钟与屏保", "clock"}, {"壁纸图库", "壁纸图库"}, {"设备设置", "device"},
                {"关于 Marco TV", "Marco TV"}, {"开机与默认桌面", "startup"}, {"卡片外观", "cards"},
                {"备份与恢复", "备份与恢复"}, {"设置状态与引导", "设置状态与检查"}, {"本地诊断", "本地诊断"},
                {"最近任务与双击 Home", "最近任务与双击 Home"}};
        for (String[] page : pages) {
            activity.settings();
            Tv.click(activity, page[0]);
            assertEquals(page[1], Tv.dialog().pageKey());
        }
        // Goes one level inside the last page, so Back must return to that page, then to main, and
        // then close the menus.
        Tv.click(activity, "卡片大小");
        Tv.back(activity);
        assertEquals("最近任务与双击 Home", Tv.dialog().pageKey());
        Tv.back(activity);
        assertEquals("main", Tv.dialog().pageKey());
        TvDialog main = Tv.dialog();
        Tv.back(activity);
        assertFalse(main.isShowing());
    }

    @Test public void longOkReordersAMenuAndTheOrderIsKept() {
        MainActivity activity = Tv.twoTvApps();
        activity.settings();
        TvDialog menu = Tv.dialog();
        // A DPAD_CENTER down with repeat count 1 starts moving the first item, and Down moves it
        // one place. The saved main order then begins "wallpapers|clock|", so clock went down one
        // place.
        menu.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(activity.getSharedPreferences("menu_order", 0).getString("main", "").startsWith("wallpapers|clock|"));
        activity.exitMenus();
        activity.settings();
        // Closing and reopening the menus shows the saved order in the page text.
        assertTrue(Tv.text(Tv.dialog()).contains("桌面设置\n壁纸图库\n时钟与屏保\n"));
    }

    @Test public void clockSettingsToggleSlideAndPreview() {
        Tv.authorize();
        // Another screensaver is the current one before the page opens.
        Settings.Secure.putString(Tv.context().getContentResolver(), "screensaver_components", "com.example.dream/.Dream");
        MainActivity activity = Tv.twoTvApps();
        activity.ambientSettings();
        // The switch starts on; turning it off leaves the other screensaver in place.
        Tv.click(activity, "Marco TV 屏保：已开启");
        assertFalse(AmbientIntegration.enabled(activity));
        assertEquals("com.example.dream/.Dream", screensaver(activity));
        // The user picks another screensaver in system settings; on and off again gives that one back.
        Settings.Secure.putString(activity.getContentResolver(), "screensaver_components", "com.example.other/.Dream");
        Tv.click(activity, "Marco TV 屏保：未开启");
        // Turning on installs the app's own dream service; turning off again restores the one
        // picked in between, not the first.
        assertEquals("com.galnelix.tvhome/.MarcoDreamService", screensaver(activity));
        Tv.click(activity, "Marco TV 屏保：已开启");
        assertEquals("com.example.other/.Dream", screensaver(activity));
        Tv.click(activity, "进入屏保等待");
        ContinuousSlider slider = Tv.view(ContinuousSlider.class);
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // One Right press on the wait slider stores 31 seconds.
        assertEquals(31, activity.preferences.getInt("idle_seconds", 0));
        activity.ambientSettings();
        Tv.click(activity, "立即预览屏保");
        assertEquals("屏保预览", Tv.dialog().pageKey());
        assertEquals("ambient_transition", Tv.dialog().previewKey());
        TextView button = (TextView) Tv.row("返回上一级");
        // The back button must be at least one line of text tall inside its padding, so its label
        // is not clipped.
        assertTrue(button.getHeight() - button.getPaddingTop() - button.getPaddingBottom() >= button.getLineHeight());
    }

    private static String screensaver(MainActivity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), "screensaver_components");
    }

    @Test public void wallpaperGalleryDimAndLocalImage() throws Exception {
        MainActivity activity = Tv.twoTvApps();
        activity.settings();
        Tv.click(activity, "壁纸图库");
        Tv.click(activity, "极夜山脊");
        // Choosing a gallery wallpaper redraws it, and the top-left pixel shows its colour.
        assertEquals(0xFF1E4A40, activity.home.wallpaper.getPixel(0, 0));
        Tv.click(activity, "壁纸亮度");
        Tv.view(ContinuousSlider.class).onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // One Left press on the brightness slider stores 9.
        assertEquals(9, activity.preferences.getInt("wallpaper_dim", 0));
        Tv.handles(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE));
        activity.settings();
        Tv.click(activity, "更换本地壁纸");
        pick(activity, Color.RED);
        // The preference points at a file named wallpaper-image rather than at the picked file.
        assertTrue(activity.preferences.getString("wallpaper", "").endsWith("/wallpaper-image"));
        assertEquals(Color.RED, activity.home.wallpaper.getPixel(0, 0));
    }

    @Test public void aLocalImageBecomesACardCover() throws Exception {
        MainActivity activity = Tv.twoTvApps();
        Tv.handles(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE));
        Tv.hold(activity);
        Tv.click(activity, "更换封面");
        Tv.click(activity, "本地图片");
        pick(activity, Color.BLUE);
        Tile alpha = activity.home.rows.get(0).tiles.get(0);
        assertEquals("image", activity.cards.cover("com.example.alpha"));
        // The 800x450 pick becomes a 640-wide cover, and its centre pixel at 320,180 stays blue.
        assertEquals(640, alpha.artwork.getWidth());
        assertEquals(Color.BLUE, alpha.artwork.getPixel(320, 180));
    }

    @Test public void aboutShowsTheVersionAndTheLicences() {
        MainActivity activity = Tv.twoTvApps();
        activity.navigator.about();
        assertTrue(Tv.text(Tv.dialog()).contains("版本 0.11.1"));
        Tv.click(activity, "开源许可");
        assertEquals("开源许可", Tv.dialog().pageKey());
        String licences = Tv.text(Tv.dialog());
        // The licence page must include the icon font's entry and both licence texts.
        assertTrue(licences.contains("fonts-material-design-icons-iconfont"));
        assertTrue(licences.contains("GNU GENERAL PUBLIC LICENSE"));
        assertTrue(licences.contains("Version 2.0, January 2004"));
        // Down scrolls the text to its end before focus reaches the buttons.
        ScrollView text = Tv.view(ScrollView.class);
        // Keys go through the window as the system sends them, once it has given the dialog focus.
        ViewRootImpl window = Tv.dialog().getWindow().getDecorView().getViewRootImpl();
        ((ShadowViewRootImpl) Shadow.extract(window)).callWindowFocusChanged(true);
        int presses = 0;
        // Down goes through the view root until focus leaves the ScrollView. The loop stops at
        // 2000 presses so a stuck focus cannot spin forever.
        while (text.hasFocus() && presses++ < 2000) {
            window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
            // Robolectric draws no frames, so the scroll animation is stepped as a frame would.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            text.computeScroll();
        }
        // More than 10 presses means the text scrolled before focus moved. The text must be at its
        // end, and focus must land on the back button.
        assertTrue(presses > 10);
        assertFalse(text.canScrollVertically(1));
        assertEquals("返回上一级", ((TextView) Tv.dialog().getCurrentFocus()).getText().toString());
    }

    @Test public void cardAppearanceSlidersAndReset() {
        MainActivity activity = Tv.twoTvApps();
        activity.appearanceSettings();
        Tv.click(activity, "卡片圆角");
        Tv.view(ContinuousSlider.class).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // One Right press on the radius slider stores 33.
        assertEquals(33, activity.preferences.getInt("card_radius", 0));
        activity.appearanceSettings();
        Tv.click(activity, "恢复默认外观设置");
        // Resetting removes the key instead of writing a default value.
        assertFalse(activity.preferences.contains("card_radius"));
        // The same page links to adding apps, whose list loads on the loader thread.
        Tv.click(activity, "添加应用");
        Tv.idle(activity.loader);
        assertEquals("添加应用", Tv.dialog().pageKey());
    }

    @Test public void hiddenCardsAreRestoredFromSettings() {
        MainActivity activity = Tv.twoTvApps();
        activity.cards.toggle("hidden", "com.example.alpha", true);
        activity.cards.toggle("hidden", "com.example.beta", true);
        activity.loadApplications();
        Tv.idle(activity.loader);
        // Hiding both cards directly and reloading leaves the TV row empty.
        assertEquals("", tvRow(activity));
        activity.settings();
        Tv.click(activity, "恢复隐藏的卡片");
        Tv.click(activity, "Beta");
        assertEquals("Beta", tvRow(activity));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Restoring Beta updates the row at once, and after 200 ms the page no longer lists Beta.
        assertFalse(Tv.text(Tv.dialog()).contains("Beta"));
        Tv.click(activity, "Alpha");
        assertEquals("Alpha Beta", tvRow(activity));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Once the last hidden card is restored, the dialog returns to the main page and stays
        // open.
        assertEquals("main", Tv.dialog().pageKey());
        assertTrue(Tv.dialog().isShowing());
    }
}
