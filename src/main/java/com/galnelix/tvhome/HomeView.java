/*
 * Draws a TV home screen on a fixed 1920x1080 design canvas that is scaled to fit the view, and
 * handles D-pad and touch input for it. The screen has a wallpaper, an ambient clock with dimming,
 * header icons, an optional now-playing card, a vertical stack of horizontal tile rows and a
 * slide-in category menu. Input handlers change the focus state (row, each row's selected index,
 * topSelected), then call ensureVisible, animateFocus, describeFocus and invalidate. animateFocus
 * retargets springs and drives Choreographer frames until every spring settles. Move mode, idle
 * fading and settings previews layer extra state over this focus model.
 */
package com.galnelix.tvhome;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

// Canvas renderer, horizontal focus carousel, focus/edit motion.
final class HomeView extends View {
    /**
     * Shared by text, icons and shapes. Each helper sets its own color, typeface, size and
     * alignment before drawing, so settings left by an earlier call do not carry over.
     */
    private final MainActivity host; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Typeface symbols, normal = Typeface.create("sans-serif", Typeface.NORMAL), bold = Typeface.create("sans-serif", Typeface.BOLD);
    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * row is -2 for the now-playing card, -1 for the header icons, and otherwise an index into
     * rows. topSelected picks the header icon: 0 is settings, 1 is network.
     */
    ArrayList<Row> rows = new ArrayList<>(); int row=0; private int topSelected=0;
    /**
     * movingRow is non-null only during move mode. moveOriginal is a copy of that row's tile list
     * taken when the move starts, so a cancel can put it back.
     */
    private ArrayList<Tile> moveOriginal; private Row movingRow; private int moveOriginalIndex; Bitmap wallpaper;
    private boolean idleMode, motionScheduled;
    private long lastFrameNanos;
    /**
     * ambientProgress runs from 0 to 1 and is driven by fade. scale and offsetY are computed in
     * onDraw and reused by onTouchEvent to map screen points back to design coordinates.
     */
    private float ambientProgress, uiAlpha=1f, scale=1f, offsetY;
    private final ClockScene clockScene=new ClockScene();
    private final RectF rect=new RectF(), iconBounds=new RectF();
    private final Matrix artworkMatrix=new Matrix();
    private final Paint artworkPaint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Follows the focused row index. Rows are drawn offset by their distance from section.value,
     * which makes vertical focus changes slide.
     */
    private final MotionSpring section=new MotionSpring(0f,20f,0.001f);
    private final Choreographer.FrameCallback motionFrame=this::advanceMotion;
    /**
     * Overwritten by refreshAppearance from preferences as soon as the constructor runs.
     */
    private float radius=70f, focusScale=0.24f, labelOpacity;
    /**
     * wakingKey makes onKeyUp ignore the release of the key that woke the screen from idle.
     */
    private boolean edgeOpen, wakingKey; private int edgeSelected;
    /**
     * edge runs from 0 (closed) to 1 (open). The order of edgeItems must match the index branches
     * in edgeAction.
     */
    private final MotionSpring edge=new MotionSpring(0f,20f,0.001f); private final String[]
        edgeItems={"添加应用","编辑当前卡片","卡片外观","时钟与屏保","桌面设置"}; ValueAnimator fade;
    /**
     * longPressed stops the Enter release from launching a tile after a long press has opened tile
     * options. swallowMoveKey likewise consumes the release of keys handled in move mode.
     */
    private boolean longPressed, swallowMoveKey; private String previewKey; private float previewAmbient;
    /**
     * The value -2 means no row is currently saved for a preview.
     */
    private int previewSavedRow=-2; ValueAnimator previewFade;

    /**
     * Focusable so the view receives D-pad keys. The icon font must be loaded before the first
     * draw.
     */
    HomeView(MainActivity activity) { super(activity); host=activity; symbols=Typeface.createFromAsset(activity.getAssets(),"MaterialIcons-Regular.ttf"); setFocusable(true); setFocusableInTouchMode(true); setContentDescription("Marco TV。方向键选择应用，确定键打开，菜单键设置。"); setLayerType(LAYER_TYPE_NONE,null); refreshAppearance(); }
    boolean isMoving() { return movingRow != null; }
    /**
     * Does nothing when focus is on the header or playback card, or when the focused row has no
     * tiles.
     */
    void beginMove() {
        if (row < 0 || rows.isEmpty() || rows.get(row).tiles.isEmpty()) return;
        movingRow=rows.get(row); moveOriginal=new ArrayList<>(movingRow.tiles); moveOriginalIndex=movingRow.selected;
        describeFocus(); host.toast("左右移动 · 确定放下 · 返回取消"); invalidate();
    }
    /**
     * On commit, the tile ids are joined with '|' (ids a, b, c become "a|b|c") and stored under
     * the row's orderKey. For the TV row, the sort mode is also switched to custom. On cancel, the
     * snapshot list and the original selection come back.
     */
    private void finishMove(boolean commit) {
        if (movingRow == null) return;
        if (commit) {
            StringBuilder b=new StringBuilder(); for (Tile tile:movingRow.tiles) { if (b.length()>0) b.append('|'); b.append(tile.id); }
            SharedPreferences.Editor editor=host.preferences.edit().putString(movingRow.orderKey,b.toString());
            if (movingRow.orderKey.equals("order_tv")) editor.putString("tv_sort","custom");
            editor.apply();
        } else { movingRow.tiles=moveOriginal; movingRow.selected=moveOriginalIndex; }
        // Move state is cleared before describeFocus, so the spoken description reports normal
        // focus rather than move mode.
        movingRow=null; moveOriginal=null; ensureVisible(); animateFocus(); describeFocus(); invalidate();
    }
    void edge(boolean open) { edgeOpen=open; edge.target(open?1f:0f); animateFocus(); describeFocus(); }
    /**
     * The selection is read before edge(false), because closing the menu runs describeFocus and
     * animations but must not change which action fires.
     */
    private void edgeAction() {
        int action=edgeSelected; edge(false);
        if (action == 0) host.library.show();
        else if (action == 1) host.tileOptions();
        else if (action == 2) host.appearanceSettings();
        else if (action == 3) host.ambientSettings();
        else host.settings();
    }

    // While a settings preview is shown the focused row is saved and restored when the preview ends.
    void preview(String key) {
        // Entering a preview saves the focused row and forces focus onto a tile row (the header
        // and playback become 0), so the previewed tiles show. Ending the preview restores the
        // saved row.
        if (key != null && previewSavedRow == -2) {
            previewSavedRow=row;
            row=Math.max(0,row);
            animateFocus();
        }
        else if (key == null&&previewSavedRow!=-2) { row=previewSavedRow; previewSavedRow=-2; animateFocus(); }
        previewKey=key;
        if (previewFade!=null) previewFade.cancel();
        // Previews of ambient_ keys show the clock scene fully, with no fade. The transition key
        // instead replays the fade from 0.
        previewAmbient=key!=null&&key.startsWith("ambient_")?1f:0f;
        if ("ambient_transition".equals(key)) replayPreview();
        invalidate();
    }
    void replayPreview() {
        if (!"ambient_transition".equals(previewKey)) return;
        if (previewFade!=null) previewFade.cancel(); previewAmbient=0f;
        // The duration is stored in seconds, with a default of 3, giving a 3000 ms fade.
        previewFade=ValueAnimator.ofFloat(0f,1f); previewFade.setDuration(host.preferences.getInt("ambient_transition",3)*1000L);
        previewFade.setInterpolator(new AccelerateDecelerateInterpolator());
        previewFade.addUpdateListener(animator -> { previewAmbient=(Float)animator.getAnimatedValue(); invalidate(); });
        previewFade.start();
    }

    /**
     * focus_scale 16 becomes 0.16, that is, 16% growth at full focus. When label_opacity is unset,
     * its default depends on label_mode: mode 1 gives 55 (0.55), any other mode gives 0.
     */
    void refreshAppearance() { radius=host.preferences.getInt("card_radius",32); focusScale=host.preferences.getInt("focus_scale",16)/100f; labelOpacity=host.preferences.getInt("label_opacity",host.preferences.getInt("label_mode",0)==1?55:0)/100f; }
    /**
     * Chooses the spoken description by precedence: recents, then move mode, the edge menu, the
     * playback card, the header, no rows, the focused tile, and finally an empty-row hint.
     */
    void describeFocus() { if (host.recents!=null&&host.recents.visible) { host.recents.describe(); return; } if (movingRow!=null) setContentDescription("移动卡片，"+movingRow.tiles.get(movingRow.selected).label+"，左右移动，确定保存，返回取消"); else if (edgeOpen) setContentDescription("分类操作栏，"+edgeItems[edgeSelected]); else if (row==-2&&host.playback!=null&&host.playback.item!=null) setContentDescription("正在播放，"+host.playback.item.title+"，"+host.playback.item.source); else if (row==-1) setContentDescription(topSelected==0?"桌面设置":"网络与 Wi-Fi"); else if (rows.isEmpty()) setContentDescription("Marco TV，暂无可见卡片，按菜单键恢复隐藏的卡片"); else if (row>=0&&row<rows.size()&&!rows.get(row).tiles.isEmpty()) setContentDescription(rows.get(row).title+"，"+rows.get(row).tiles.get(rows.get(row).selected).label); else setContentDescription("TV 应用，暂无应用，按左键展开菜单添加应用"); }
    /**
     * Cancels any move, snaps the menu and section springs closed, clamps every row's selection
     * into range and snaps tile emphasis, so only row 0's selected tile starts focused.
     */
    void resetToApps() { finishMove(false); swallowMoveKey=false; edgeOpen=false; edge.snap(0f); stopMotion(); row=0; section.snap(0f); for (int r=0;r<rows.size();r++) { Row item=rows.get(r); item.selected=Math.max(0,Math.min(item.selected,item.tiles.size()-1)); for (int i=0;i<item.tiles.size();i++) item.tiles.get(i).emphasis.snap(r==0&&i==item.selected?1f:0f); } ensureVisible(); animateFocus(); describeFocus(); invalidate(); }
    void setIdle(boolean idle) {
        // Returns early when the fade is already heading to the requested state, or has already
        // settled there. Waking still re-arms the idle timer.
        if (idle==idleMode&&(fade!=null&&fade.isRunning()||ambientProgress==(idle?1:0))) { if (!idle) host.armIdle(); return; }
        idleMode=idle; if (fade!=null) fade.cancel();
        // Fading into idle uses the configured transition length. Waking always takes 400 ms.
        fade=ValueAnimator.ofFloat(ambientProgress,idle?1f:0f); fade.setDuration(idle?host.preferences.getInt("ambient_transition",3)*1000L:400L); fade.setInterpolator(new AccelerateDecelerateInterpolator());
        // The UI chrome vanishes four times faster than the ambient scene appears. For example,
        // progress 0.1 gives uiAlpha 0.6, and anything from 0.25 up gives 0.
        fade.addUpdateListener(animator -> { ambientProgress=(Float)animator.getAnimatedValue(); uiAlpha=1f-Math.min(1f,ambientProgress*4f); invalidate(); });
        fade.start(); if (!idle) host.armIdle();
    }

    void animateFocus() {
        // The header and playback rows (negative values) keep the first tile row in place.
        section.target(Math.max(0, row));
        for (int r=0; r<rows.size(); r++) { Row item = rows.get(r); for (int i=0; i<item.tiles.size(); i++) item.tiles.get(i).emphasis.target(r==row && i==item.selected?1f:0f); }
        // Only one frame callback is queued at a time. lastFrameNanos is reset so the first step
        // uses a nominal 1/60 s.
        if (!motionScheduled && host.foreground && isAttachedToWindow()) { motionScheduled=true; lastFrameNanos=0L; Choreographer.getInstance().postFrameCallback(motionFrame); }
        invalidate();
    }
    private void advanceMotion(long frameNanos) {
        if (!host.foreground || !isAttachedToWindow()) { motionScheduled=false; return; }
        // dt is capped at 0.05 s, so a 200 ms stall advances the springs only 50 ms and avoids a
        // jump.
        float dt=lastFrameNanos==0L?1f/60f:Math.min(.05f,(frameNanos-lastFrameNanos)/1_000_000_000f); lastFrameNanos=frameNanos;
        // A non-short-circuit | is used so every spring steps each frame, even after one has
        // reported it is still active.
        boolean active=section.step(dt)|edge.step(dt); for (Row item:rows) { active|=item.scroll.step(dt); for(Tile tile:item.tiles) active|=tile.emphasis.step(dt); } invalidate();
        // Frames keep being requested until no spring reports motion.
        if (active) Choreographer.getInstance().postFrameCallback(motionFrame); else { motionScheduled=false; lastFrameNanos=0L; }
    }
    void stopMotion() { Choreographer.getInstance().removeFrameCallback(motionFrame); motionScheduled=false; lastFrameNanos=0L; }
    @Override protected void onDetachedFromWindow() { stopMotion(); super.onDetachedFromWindow(); }
    private float clampedEmphasis(Tile tile) { return Math.max(0f,Math.min(1f,tile.emphasis.value)); }

    /**
     * The tile centre's screen x is 272 + selected*350 - scroll, and scrolling keeps it within
     * 272..1630. For example, selected 5 with scroll 0 gives 2022, so the target becomes 392 and
     * the centre lands at 1630. Returning to selected 0 gives -120, so the target becomes max(0,
     * 392-392) = 0.
     */
    void ensureVisible() {
        if (row<0||row>=rows.size()) return; Row current=rows.get(row); float target=current.scroll.target;
        float left=272f+current.selected*350f-target;
        if (left>1630) target+=left-1630; if (left<272) target=Math.max(0,target+left-272);
        current.scroll.target(target);
    }

    @Override protected void onDraw(Canvas canvas) {
        // The design canvas is fitted by the smaller ratio. A 1280x720 view gives scale 0.667 and
        // offsetY 0. Previews use their own ambient value and derive chrome alpha the same way
        // uiAlpha is derived.
        super.onDraw(canvas); float ambient=previewKey==null?ambientProgress:previewAmbient,
            chromeAlpha=previewKey==null?uiAlpha:1f-Math.min(1f,ambient*4f); scale=Math.min(getWidth()/1920f,getHeight()/1080f); offsetY=(getHeight()-1080f*scale)/2f; canvas.drawColor(Color.BLACK);
        if (wallpaper!=null) {
            // Cover fit: the larger ratio fills both dimensions, the image is centred, and any
            // overflow is cropped by the view edges.
            float fill = Math.max((float) getWidth() / wallpaper.getWidth(), (float) getHeight() / wallpaper.getHeight());
            float width = wallpaper.getWidth() * fill, height = wallpaper.getHeight() * fill;
            rect.set((getWidth() - width) / 2f, (getHeight() - height) / 2f, (getWidth() + width) / 2f, (getHeight() + height) / 2f);
            paint.setAlpha(255); canvas.drawBitmap(wallpaper, null, rect, paint);
        }
        // The task switcher replaces the whole home layer when recents are visible or when a
        // recent_ setting is being previewed.
        canvas.save(); canvas.translate((getWidth()-1920*scale)/2f,offsetY); canvas.scale(scale,scale); boolean switcher=host.recents.visible||previewKey!=null&&previewKey.startsWith("recent_");
        if (!switcher) {
        paint.setColor(Color.argb(ClockScene.dim(host.preferences,ambient),0,0,0)); canvas.drawRect(0,0,1920,1080,paint);
        clockScene.draw(canvas,host.preferences,ambient);
        // Once the chrome is effectively invisible, only the dim layer and clock are drawn. The
        // restore before returning balances the save above.
        if (chromeAlpha<=.005f) { canvas.restore(); return; } int ink=alphaColor(0xC0FFFFFF,chromeAlpha);
        // The network icon sits 70 units left of wherever the clock scene starts, so it follows
        // clock placement settings.
        float networkCenter=clockScene.left(host.preferences)-70; icon(canvas,"\ue8b8",132,110,40,ink); text(canvas,"MARCO TV",178,119,23,normal,alphaColor(0xB0FFFFFF,chromeAlpha),Paint.Align.LEFT); text(canvas,"by Lumen Works",178,145,14,normal,alphaColor(0x78FFFFFF,chromeAlpha),Paint.Align.LEFT);
        icon(canvas,"\ue63e",networkCenter,110,38,ink);
        if (movingRow!=null) text(canvas,"左右移动  ·  确定放下  ·  返回取消",960,960,26,bold,0xFFFFFFFF,Paint.Align.CENTER);
        if (previewKey==null&&host.playback!=null&&host.playback.item!=null) drawPlayback(canvas,chromeAlpha);
        // The focus halo is drawn over whichever header icon topSelected points to.
        if (this.row==-1) { float x=topSelected==0?132:networkCenter; paint.setColor(alphaColor(0x28FFFFFF,chromeAlpha)); canvas.drawCircle(x,110,34,paint); icon(canvas,topSelected==0?"\ue8b8":"\ue63e",x,110,40,alphaColor(0xFFFFFFFF,chromeAlpha)); }
        if (rows.isEmpty()) text(canvas,host.allTiles.isEmpty()?"正在读取应用…":"没有可见卡片，按菜单键恢复",112,480,34,normal,alphaColor(0xFFFFFFFF,chromeAlpha),Paint.Align.LEFT);
        else {
            // Rows are clipped to a band, which is smaller in preview. Only rows within 1.35 of
            // section.value are drawn, 515 units apart, with alpha dropping 0.75 per row of
            // distance (offset 1 gives 0.25). An open menu pushes rows 390 right and dims them by
            // 35%.
            int save=canvas.save(); canvas.clipRect(0,previewKey==null?285:210,1920,previewKey==null?925:660); for (int r=0;r<rows.size();r++) { float offset=r-section.value; if (Math.abs(offset)<1.35f) { float rowAlpha=Math.max(0f,1f-Math.abs(offset)*.75f)*chromeAlpha; canvas.save(); canvas.translate(edge.value*390f,0); drawRow(canvas,rows.get(r),(previewKey==null?660:450)+offset*515f,rowAlpha*(1f-edge.value*.35f)); canvas.restore(); } }
            // A faded title for the row below hints that more rows exist. It is hidden during
            // previews.
            canvas.restoreToCount(save); int next=Math.max(0,row)+1; if (next<rows.size()&&previewKey==null) { Row nextRow=rows.get(next); icon(canvas,nextRow.symbol,136,1003,48,alphaColor(0xFFFFFFFF,.30f*chromeAlpha)); text(canvas,nextRow.title,176,1010,34,bold,alphaColor(0xFFFFFFFF,.30f*chromeAlpha),Paint.Align.LEFT); }
        }
        if (edge.value>.002f&&previewKey==null) drawEdge(canvas,chromeAlpha);
        } else host.recents.draw(canvas,previewKey!=null);
        canvas.restore();
    }
    /**
     * Scales only the alpha byte and keeps the RGB bits. For example, 0xC0 (192) at 0.5 gives 96,
     * which is 0x60.
     */
    private int alphaColor(int color,float alpha) { return (Math.round(Color.alpha(color)*alpha)<<24)|(color&0x00FFFFFF); }
    private void drawPlayback(Canvas canvas,float alpha) {
        // When the card is focused (row -2), its background turns light and its text dark.
        // Otherwise the colours are inverted.
        NowPlaying.Item item=host.playback.item; rect.set(112,192,742,310); paint.setColor(alphaColor(row==-2?0xF2DCE8EF:0xDD182430,alpha)); canvas.drawRoundRect(rect,24,24,paint);
        int accent=alphaColor(row==-2?0xFF17232D:0xFFF1F5F8,alpha);
        // Artwork is clipped to a rounded square, and its alpha follows the fade. Without usable
        // artwork, a play or pause glyph is drawn instead.
        if (item.artwork!=null&&!item.artwork.isRecycled()) { int save=canvas.save(); Path path=new Path(); iconBounds.set(126,206,216,296); path.addRoundRect(iconBounds,14,14,Path.Direction.CW); canvas.clipPath(path); artworkPaint.setAlpha(Math.round(255f*alpha)); canvas.drawBitmap(item.artwork,null,iconBounds,artworkPaint); canvas.restoreToCount(save); }
        else icon(canvas,item.playing?"\ue037":"\ue034",171,251,44,accent);
        text(canvas,item.playing?"正在播放":"已暂停",238,225,18,bold,accent,Paint.Align.LEFT);
        text(canvas,clippedLabel(item.title,440,26),238,258,26,bold,accent,Paint.Align.LEFT);
        text(canvas,clippedLabel(item.source,440,18),238,287,18,normal,alphaColor(row==-2?0xB017232D:0xB0F1F5F8,alpha),Paint.Align.LEFT);
    }
    /**
     * The panel slides in from 80 units left while its opacity follows the spring. The heading
     * names the focused row, or row 0 when focus is above the rows.
     */
    private void drawEdge(Canvas canvas,float alpha) {
        float effectiveAlpha=Math.max(0f,Math.min(1f,edge.value))*alpha;
        canvas.save(); canvas.translate(-80f*(1f-edge.value),0f); paint.setColor(alphaColor(0xEE17222E,effectiveAlpha)); rect.set(70,390,438,953); canvas.drawRoundRect(rect,28,28,paint); text(canvas,rows.get(Math.max(0,row)).title,100,438,25,bold,alphaColor(0xFFDCE8EE,effectiveAlpha),Paint.Align.LEFT);
        // Items are 78 units apart from y 465. onTouchEvent hit-tests with the same numbers.
        for (int i=0;i<edgeItems.length;i++) { float y=465+i*78; if (i==edgeSelected) { paint.setColor(alphaColor(0xFFE4F0F5,effectiveAlpha)); rect.set(88,y,420,y+65); canvas.drawRoundRect(rect,16,16,paint); } text(canvas,edgeItems[i],110,y+42,25,normal,alphaColor(i==edgeSelected?0xFF152331:0xFFCDD7E0,effectiveAlpha),Paint.Align.LEFT); }
        text(canvas,"右键返回卡片",100,916,19,normal,alphaColor(0xFFA1B3C3,effectiveAlpha),Paint.Align.LEFT); canvas.restore();
    }

    private void text(Canvas canvas,String value,float x,float y,float size,Typeface face,int color,Paint.Align align) { paint.setColor(color); paint.setTypeface(face); paint.setTextSize(size); paint.setTextAlign(align); canvas.drawText(value,x,y,paint); }
    /**
     * Shifting the baseline by half of ascent plus descent centres the glyph vertically on y.
     */
    private void icon(Canvas canvas,String glyph,float x,float y,float size,int color) { paint.setTypeface(symbols); paint.setTextSize(size); paint.setTextAlign(Paint.Align.CENTER); paint.setColor(color); canvas.drawText(glyph,x,y-(paint.ascent()+paint.descent())/2f,paint); }

    private void drawRow(Canvas canvas,Row item,float y,float alpha) {
        icon(canvas,item.symbol,136,y-172,48,alphaColor(0xFFFFFFFF,alpha)); text(canvas,item.title,176,y-165,34,bold,alphaColor(0xFFFFFFFF,alpha),Paint.Align.LEFT);
        if (item.tiles.isEmpty()) text(canvas,"暂无应用，按左键展开菜单添加",112,y,28,normal,alphaColor(0xC0FFFFFF,alpha),Paint.Align.LEFT);
        // The tile with the highest emphasis is drawn last, so its enlarged card overlaps its
        // neighbours. On ties, the first index wins.
        int focused=-1; for (int i=0; i<item.tiles.size(); i++) if (focused<0 || item.tiles.get(i).emphasis.value>item.tiles.get(focused).emphasis.value) focused=i;
        for (int i=0; i<item.tiles.size(); i++) if (i!=focused) drawTile(canvas,item.tiles.get(i),272+i*350-item.scroll.value,y,alpha);
        if (focused>=0) drawTile(canvas,item.tiles.get(focused),272+focused*350-item.scroll.value,y,alpha);
    }

    private void drawTile(Canvas canvas,Tile tile,float cx,float cy,float alpha) {
        // Tiles whose centre is far off the design width are skipped. At focusScale 0.16 and full
        // emphasis, the 320x180 card becomes 371.2x208.8 and rises 6 units.
        if (cx<-250||cx>2180) return; float e=clampedEmphasis(tile), scale=1f+focusScale*e, yy=cy-6f*e; rect.set(cx-160*scale,yy-90*scale,cx+160*scale,yy+90*scale);
        paint.setColor(alphaColor(tile.tint != 0 ? tile.tint : (tile.banner ? 0xFF000000 : 0xFF243541), alpha)); canvas.drawRoundRect(rect,radius*scale,radius*scale,paint);
        // Banner artwork stretches over the whole rounded card through a shader that is cached per
        // tile and re-positioned each draw. Other artwork is drawn as a centred 116-unit square.
        if (tile.artwork!=null) { if (tile.banner) { if (tile.shader==null) tile.shader=new BitmapShader(tile.artwork,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP); artworkMatrix.setScale(rect.width()/tile.artwork.getWidth(),rect.height()/tile.artwork.getHeight()); artworkMatrix.postTranslate(rect.left,rect.top); tile.shader.setLocalMatrix(artworkMatrix); artworkPaint.setShader(tile.shader); artworkPaint.setAlpha(Math.round(255f*alpha)); canvas.drawRoundRect(rect,radius*scale,radius*scale,artworkPaint); artworkPaint.setShader(null); } else { iconBounds.set(cx-58*scale,yy-58*scale,cx+58*scale,yy+58*scale); artworkPaint.setAlpha(Math.round(255f*alpha)); canvas.drawBitmap(tile.artwork,null,iconBounds,artworkPaint); } }
        else if (tile.tint != 0) { icon(canvas,tile.glyph,cx,yy-20*scale,60*scale,alphaColor(0xB0FFFFFF,alpha)); if (tile.coverLabel==null) tile.coverLabel=clippedLabel(tile.label,235,28); text(canvas,tile.coverLabel,cx,yy+48*scale,28*scale,bold,alphaColor(0xFFFFFFFF,alpha),Paint.Align.CENTER); }
        else icon(canvas,tile.kind==1?"\ue333":"\ue859",cx,yy,112*scale,alphaColor(0xFFFFFFFF,alpha));
        // Pinned tiles get a badge circle near their top-right corner.
        if (tile.pinned) { paint.setColor(alphaColor(0xBB13202B,alpha)); canvas.drawCircle(cx+132*scale,yy-62*scale,17*scale,paint); icon(canvas,"\ue838",cx+132*scale,yy-62*scale,22*scale,alphaColor(0xFFFFD68A,alpha)); }
        // Labels show when the tile is focused or a base opacity is set. Opacity blends from
        // labelOpacity to 1 with emphasis: 0.55 at e 0.5 gives 0.775. Clipped labels are cached on
        // the tile.
        if (e>.005f||labelOpacity>0f) { if (tile.displayLabel==null) tile.displayLabel=clippedLabel(tile.label,300,36); text(canvas,tile.displayLabel,Math.max(112,cx-160),cy+182,36,bold,alphaColor(0xFFFFFFFF,(labelOpacity+(1f-labelOpacity)*e)*alpha),Paint.Align.LEFT); }
    }

    private String clippedLabel(String value,float width,float size) {
        // Text is measured with the bold face at the given size, which matches how the clipped
        // labels are later drawn.
        paint.setTypeface(bold); paint.setTextSize(size); if (paint.measureText(value)<=width) return value;
        // Characters are removed one code point at a time until the text plus the ellipsis fits,
        // so surrogate pairs are never split.
        int end=value.length(); while (end>0&&paint.measureText(value.substring(0,end)+"…")>width) end=value.offsetByCodePoints(end,-1);
        return value.substring(0,end)+"…";
    }

    @Override public boolean onKeyDown(int key,KeyEvent event) {
        if (host.recents.visible) return host.recents.key(key,event);
        // Keys other than the D-pad, Enter, Back and Menu go to the default handling.
        if (!(key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT||key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_BACK||key==KeyEvent.KEYCODE_MENU)) return super.onKeyDown(key,event);
        // A key press while idle only wakes the screen. Its release is swallowed through
        // wakingKey.
        if (idleMode) { wakingKey=true; setIdle(false); return true; }
        // In move mode, Back cancels, Enter saves, and Left or Right swap the moving tile with its
        // neighbour. Every other key is absorbed.
        host.armIdle(); if (movingRow!=null) { swallowMoveKey=true; if (key == KeyEvent.KEYCODE_BACK) { finishMove(false); } else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) { finishMove(true); } else if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            int current=movingRow.selected, target=current+(key==KeyEvent.KEYCODE_DPAD_LEFT?-1:1);
            // Pinned tiles stay grouped ahead of unpinned ones, so a swap is refused when the two
            // tiles differ in pinned state.
            if (target>=0&&target<movingRow.tiles.size()) if (movingRow.tiles.get(current).pinned!=movingRow.tiles.get(target).pinned) host.toast("置顶卡片优先，请先调整置顶状态"); else { Collections.swap(movingRow.tiles,current,target); movingRow.selected=target; ensureVisible(); animateFocus(); describeFocus(); }
        }
        invalidate(); return true; }

        // While the menu is open, Right or Back close it, Up and Down move the clamped selection,
        // and Menu closes it to open settings. Enter is acted on at key up.
        if (edgeOpen) { if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_BACK) edge(false); else if (key == KeyEvent.KEYCODE_DPAD_UP) edgeSelected=Math.max(0,edgeSelected-1); else if (key == KeyEvent.KEYCODE_DPAD_DOWN) edgeSelected=Math.min(edgeItems.length-1,edgeSelected+1); else if (key==KeyEvent.KEYCODE_MENU) { edge(false); host.settings(); }
            if (edgeOpen) setContentDescription("分类操作栏，"+edgeItems[edgeSelected]); else describeFocus(); invalidate(); return true; }
        // The first Enter press starts long-press tracking. A long press on a tile row opens tile
        // options once. Short presses act in onKeyUp.
        if (key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER) { if (event.getRepeatCount()==0) { longPressed=false; event.startTracking(); } else if (event.isLongPress()&&!longPressed&&row>=0) { longPressed=true; host.tileOptions(); } return true; }
        // Repeats are ignored so holding Menu opens settings only once.
        if (key == KeyEvent.KEYCODE_MENU) { if (event.getRepeatCount() == 0) host.settings(); return true; }
        // Back returns focus to the first row. If already there, it starts the idle fade.
        if (key==KeyEvent.KEYCODE_BACK) { if (row!=0) { row=0; ensureVisible(); animateFocus(); } else setIdle(true); return true; }
        // With no rows, only Up does anything, and it moves focus to the header.
        if (rows.isEmpty()) { if (key==KeyEvent.KEYCODE_DPAD_UP) { row=-1; invalidate(); } return true; }
        if (row==-2) { if (key==KeyEvent.KEYCODE_DPAD_UP) row=-1; else if (key==KeyEvent.KEYCODE_DPAD_DOWN) row=0; describeFocus(); ensureVisible(); animateFocus(); invalidate(); return true; }
        // From the header, Down goes to the playback card when media is present, otherwise to row
        // 0. In a row, Left on the first tile (not a repeat) opens the category menu, and Up from
        // row 0 goes to the playback card when present.
        if (row==-1) { if (key==KeyEvent.KEYCODE_DPAD_DOWN) row=host.playback.item!=null?-2:0; else if (key==KeyEvent.KEYCODE_DPAD_LEFT) topSelected=0; else if (key==KeyEvent.KEYCODE_DPAD_RIGHT) topSelected=1; ensureVisible(); animateFocus(); }
        else { Row currentRow=rows.get(row); if (key == KeyEvent.KEYCODE_DPAD_LEFT) { if (currentRow.selected == 0 && event.getRepeatCount() == 0) { edgeSelected=0; edge(true); setContentDescription("分类操作栏，"+edgeItems[0]); return true; } currentRow.selected=Math.max(0,currentRow.selected-1); } else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) currentRow.selected=Math.max(0,Math.min(currentRow.tiles.size()-1,currentRow.selected+1)); else if (key == KeyEvent.KEYCODE_DPAD_UP) row=row==0&&host.playback.item!=null?-2:row-1; else if (key == KeyEvent.KEYCODE_DPAD_DOWN) row=Math.min(rows.size()-1,row+1); ensureVisible(); animateFocus(); }
        // After any focus change, the focused tile's label is announced, in addition to setting
        // the description.
        describeFocus(); if (row>=0&&row<rows.size()&&!rows.get(row).tiles.isEmpty()) { String spoken=rows.get(row).tiles.get(rows.get(row).selected).label; setContentDescription(rows.get(row).title+"，"+spoken); announceForAccessibility(spoken); } invalidate(); return true;
    }
    @Override public boolean onKeyUp(int key,KeyEvent event) {
        if (host.recents.visible) return host.recents.key(key,event);
        // These releases belong to keys already handled on key down, so they must not trigger
        // actions.
        if (swallowMoveKey) { swallowMoveKey=false; return true; }
        if (wakingKey) { wakingKey=false; return true; }
        if (edgeOpen&&(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER)) { edgeAction(); return true; }
        if (!(key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) return super.onKeyUp(key, event);
        // The long press already acted, so this release must not also launch.
        if (longPressed) { longPressed=false; return true; }
        if (row==-2) host.playback.controls();
        else if (row==-1) { if (topSelected==0) host.settings(); else host.network.show(); }
        else if (!rows.isEmpty()) { Row current=rows.get(row); if (!current.tiles.isEmpty()) host.launch(current.tiles.get(current.selected)); }
        return true;
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Touches are mapped into design coordinates with the scale and offset saved by the last
        // onDraw.
        if (host.recents.visible) { float visibleX=(event.getX()-(getWidth()-1920*scale)/2)/scale,visibleY=(event.getY()-offsetY)/scale; host.recents.touch(event.getAction(),visibleX,visibleY); return true; }
        // Only finger-up events act, and every touch event is consumed.
        if (event.getAction()!=MotionEvent.ACTION_UP) return true;
        if (idleMode) { setIdle(false); return true; }
        // Any tap during move mode drops the tile and saves the order.
        if (movingRow!=null) { finishMove(true); return true; }
        host.armIdle();
        float x=(event.getX()-(getWidth()-1920*scale)/2)/scale,y=(event.getY()-offsetY)/scale;
        // A tap on a menu item runs it, using the same 78-unit slots as drawEdge. A tap anywhere
        // else closes the menu.
        if (edgeOpen) { if (x>=88&&x<=420&&y>=465&&y<465+edgeItems.length*78) { edgeSelected=Math.min(edgeItems.length-1,(int)((y-465)/78)); edgeAction(); } else edge(false); return true; }
        // The top-left branding area opens settings.
        if (y<175&&x<380) { host.settings(); return true; }
        double networkCenter=clockScene.left(host.preferences)-70;
        if (y<205&&Math.abs(x-networkCenter)<65) { host.network.show(); return true; }
        // The tap area matches the now-playing card drawn by drawPlayback.
        if (y>=192&&y<=310&&x>=112&&x<=742&&host.playback.item!=null) { row=-2; describeFocus(); host.playback.controls(); return true; }
        // Only taps in the tile band (y 520..810) count. The tile index is
        // round((x-272+scroll)/350), so x 980 with scroll 0 gives 2.02, which rounds to tile 2.
        if (rows.isEmpty()||y<=520||y>=810) return true; Row current=rows.get(Math.max(0,row)); int index=Math.round((x-272+current.scroll.value)/350); if (index<0||index>=current.tiles.size()) return true;
        // Tapping the already-focused tile launches it. Any other tap moves focus to that tile.
        if (row>=0&&index==current.selected) host.launch(current.tiles.get(index)); else { row=Math.max(0,row); current.selected=index; ensureVisible(); animateFocus(); } return true;
    }
}
