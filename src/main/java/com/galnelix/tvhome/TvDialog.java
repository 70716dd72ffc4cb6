/*
 * Builds a remote-control-friendly modal dialog from a fluent Builder: create() hands the builder
 * to TvDialog, and onCreate turns its title, message, custom view, item list and buttons into a
 * scrollable card placed at the right edge, or in preview mode a short strip at the bottom. Item
 * rows appear in the order MenuOrder.resolve returns, and when an order key is set the user can
 * move a row with the D-pad, with each step rewriting that ordering in the "menu_order"
 * preferences. dispatchKeyEvent and onBackPressed share the moving and swallowMoveRelease state,
 * which beginMove sets and finishMove clears. Clicks record in forwardDismiss whether an item or a
 * button closed the dialog.
 */
package com.galnelix.tvhome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

final class TvDialog extends Dialog {
    /**
     * Holds the dialog's settings; TvDialog keeps this object rather than a copy, so onCreate
     * reads the fields as they stand when the dialog is first shown.
     */
    static final class Builder {
        /**
         * orderKey both turns on reordering and names the preferences entry that stores the order;
         * title starts empty so the heading and pageKey have text even without setTitle.
         */
        final Activity activity; String title = "", message; View view; String preview; String orderKey;
        /**
         * selected is an index into items, not a display position, and stays -1 when nothing is
         * checked.
         */
        String[] items, ids; Drawable[] icons; int[] signals; boolean single; int selected = -1;
        DialogInterface.OnClickListener itemClick;
        final ArrayList<ButtonSpec> buttons = new ArrayList<>();
        Builder(Activity activity) { this.activity = activity; }
        Builder setTitle(String title) { this.title = title; return this; }
        Builder setMessage(String message) { this.message = message; return this; }
        Builder setView(View view) { this.view = view; return this; }
        Builder setPreview(String key) { preview = key; return this; }
        Builder setOrder(String key, String... ids) { orderKey = key; this.ids = ids; return this; }
        Builder setItems(String[] items, DialogInterface.OnClickListener callback) { this.items = items; itemClick = callback; return this; }
        Builder setIcons(Drawable[] icons) { this.icons = icons; return this; }
        Builder setSignals(int[] signals) { this.signals = signals; return this; }
        /**
         * Marks the list single-choice, keeps the checked index, then delegates to setItems for
         * the labels and callback.
         */
        Builder setSingleChoiceItems(String[] items, int selected, DialogInterface.OnClickListener callback) {
            single = true; this.selected = selected; return setItems(items, callback);
        }
        /**
         * Buttons appear left to right in the order they are added, whatever their which code;
         * that code is handed back to the callback.
         */
        Builder setPositiveButton(String text, DialogInterface.OnClickListener callback) { buttons.add(new ButtonSpec(text, DialogInterface.BUTTON_POSITIVE, callback)); return this; }
        Builder setNegativeButton(String text, DialogInterface.OnClickListener callback) { buttons.add(new ButtonSpec(text, DialogInterface.BUTTON_NEGATIVE, callback)); return this; }
        Builder setNeutralButton(String text, DialogInterface.OnClickListener callback) { buttons.add(new ButtonSpec(text, DialogInterface.BUTTON_NEUTRAL, callback)); return this; }
        TvDialog create() { return new TvDialog(this); }
    }
    private static final class ButtonSpec {
        String text; int which; DialogInterface.OnClickListener callback;
        ButtonSpec(String text, int which, DialogInterface.OnClickListener callback) { this.text = text; this.which = which; this.callback = callback; }
    }

    /**
     * Every later read of the settings goes through this builder reference.
     */
    private final Builder spec;
    /**
     * Focusable views in creation order; the first gets initial focus unless a checked row takes
     * it.
     */
    private final ArrayList<View> choices = new ArrayList<>();
    /**
     * itemOrder maps display position to item index; itemViews keeps rows in creation order, each
     * tagged with its item index, and is not reordered when rows move.
     */
    private LinearLayout body; private ArrayList<Integer> itemOrder; private final ArrayList<TextView> itemViews = new ArrayList<>();
    /**
     * itemsOffset counts body children above the first row; moving is the item index being moved
     * or -1; lastItem is the index of the last focused row, starting at 0; forwardDismiss is true
     * when an item closed the dialog.
     */
    private int itemsOffset, moving = -1, lastItem; private boolean forwardDismiss, swallowMoveRelease; private Runnable backAction; private TextView hint;

    private TvDialog(Builder builder) { super(builder.activity); spec = builder; }
    boolean isForwardDismiss() { return forwardDismiss; }
    /**
     * Pages without an order key are identified by their title.
     */
    String pageKey() { return spec.orderKey == null ? spec.title : spec.orderKey; }
    boolean reorderable() { return spec.orderKey != null; }
    String previewKey() { return spec.preview; }
    void setBackAction(Runnable action) { backAction = action; }
    /**
     * Back ends a move in progress first, then defers to a caller-supplied action, and closes the
     * dialog only when neither applies.
     */
    @Override public void onBackPressed() { if (moving >= 0) finishMove(); else if (backAction != null) backAction.run(); else super.onBackPressed(); }

    /**
     * Converts dp to whole pixels with rounding; e.g. 24 dp at density 2.0 gives 48 px.
     */
    private int dp(float value) { return Math.round(value * getContext().getResources().getDisplayMetrics().density); }
    static GradientDrawable background(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(radius); return drawable;
    }

    /**
     * Builds the view tree on first show: heading, a scroll body with message, custom view and
     * item rows, a button bar and a hint line, then sizes and places the window and sets initial
     * focus.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(getContext()); root.setOrientation(LinearLayout.VERTICAL);
        root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        boolean preview = spec.preview != null;
        // Preview mode uses tighter padding, 20 and 10 dp against 28, 25 and 18 dp.
        root.setPadding(dp(preview ? 20 : 28), dp(preview ? 10 : 25), dp(preview ? 20 : 28), dp(preview ? 10 : 18));
        GradientDrawable rootDrawable = background(0xf51d2028, dp(24)); rootDrawable.setStroke(dp(1), 0x20ffffff); root.setBackground(rootDrawable);
        TextView brand = text("M A R C O T V", 10, 0xffb0b8c6); brand.setLetterSpacing(0.10f);
        if (!preview) root.addView(brand);
        TextView title = text(spec.title + (preview ? " · 实时预览" : ""), preview ? 19 : 27, 0xffffffff); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(0, dp(preview ? 0 : 10), 0, dp(preview ? 5 : 16)); root.addView(title);
        ScrollView scroll = new ScrollView(getContext()); scroll.setFillViewport(false); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(getContext()); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(3), dp(3), dp(3), dp(3)); scroll.addView(body);
        // Preview mode leaves the message out.
        if (spec.message != null && !preview) {
            TextView message = text(spec.message, 16, 0xffbdc4cf); message.setLineSpacing(dp(5), 1.0f); message.setPadding(dp(3), 0, dp(3), dp(18)); body.addView(message);
            // A page of text alone takes focus first, so Down scrolls it before reaching the buttons.
            if (spec.items == null && spec.view == null) { message.setFocusable(true); message.setFocusableInTouchMode(true); choices.add(message); }
        }
        if (spec.view != null) {
            View custom = spec.view;
            // An EditText is restyled to match the dark card.
            if (custom instanceof EditText) { EditText input = (EditText) custom; input.setTextColor(0xffffffff); input.setHintTextColor(0xff919bad); input.setTextSize(18); input.setPadding(dp(18), dp(13), dp(18), dp(13)); input.setBackground(background(0xff303642, dp(12))); }
            body.addView(custom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); choices.add(custom);
        }
        // Display position k sits at body child itemsOffset + k; e.g. a message plus a custom view
        // give an offset of 2.
        itemsOffset = body.getChildCount();
        if (spec.items != null) {
            String[] ids = spec.ids;
            // Without explicit ids each item is named by its index as text: "0", "1", "2" and so
            // on.
            if (ids == null) { ids = new String[spec.items.length]; for (int i = 0; i < ids.length; i++) ids[i] = String.valueOf(i); }
            // A stored ordering is read only when an order key is set.
            itemOrder = MenuOrder.resolve(spec.orderKey != null ? getContext().getSharedPreferences("menu_order", Context.MODE_PRIVATE).getString(spec.orderKey, "") : "", ids);
        }
        if (spec.items != null) for (int k = 0; k < itemOrder.size(); k++) {
            // index is the item's position in spec.items and k its display position; callbacks,
            // tags and the checked state all use index.
            final int index = itemOrder.get(k); final String label = spec.items[index];
            TextView item = row(label, spec.single && index == spec.selected);
            // Icons are optional per item; a missing or null entry leaves the row plain.
            if (spec.icons != null && index < spec.icons.length && spec.icons[index] != null) {
                Drawable icon = spec.icons[index]; icon.setBounds(0, 0, dp(32), dp(32)); item.setCompoundDrawables(icon, null, null, null); item.setCompoundDrawablePadding(dp(14));
                item.setMaxLines(2); item.setEllipsize(TextUtils.TruncateAt.END);
            }
            // A negative signal hides the indicator; values 0 to 3 also pick the spoken strength
            // word from the four-entry array.
            if (spec.signals != null && index < spec.signals.length && spec.signals[index] >= 0) {
                item.setSingleLine(true); item.setEllipsize(TextUtils.TruncateAt.END);
                SignalDrawable drawable = new SignalDrawable(spec.signals[index]); drawable.setBounds(0, 0, dp(28), dp(24));
                // The signal is set with a null left slot, so it replaces any icon set just above.
                item.setCompoundDrawables(null, null, drawable, null); item.setCompoundDrawablePadding(dp(20));
                item.setContentDescription(label + "，信号" + new String[]{"弱", "一般", "良好", "强"}[spec.signals[index]]);
            }
            // Reports single-choice rows as checkable to accessibility services, checked only for
            // the selected index.
            if (spec.single) item.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(v, info); info.setCheckable(true); info.setChecked(index == spec.selected); } });
            // Closes the dialog first, then reports the item's original index, not its display
            // position.
            item.setOnClickListener(v -> { forwardDismiss = true; dismiss(); if (spec.itemClick != null) spec.itemClick.onClick(this, index); });
            item.setTag(index); itemViews.add(item);
            // Long-click starts a move of this row, flagged so the next OK release is consumed
            // rather than dropping it.
            if (spec.orderKey != null) item.setOnLongClickListener(v -> { beginMove(index, true); return true; });
            body.addView(item, rowParams()); choices.add(item);
        }
        // Zero height with weight 1 lets the scroll area take whatever space the heading, buttons
        // and hint leave.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(getContext()); buttons.setOrientation(LinearLayout.HORIZONTAL); buttons.setPadding(0, dp(13), 0, 0);
        for (ButtonSpec button : spec.buttons) {
            TextView view = row(button.text, false); view.setGravity(Gravity.CENTER); view.setTextSize(15);
            // A preview button is only 34 dp high, too little for the row's 10 dp above and below.
            if (preview) view.setPadding(dp(17), 0, dp(17), 0);
            // Each button gets an equal share of the bar's width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(preview ? 34 : 44), 1); params.setMargins(dp(3), 0, dp(3), 0);
            // forwardDismiss false marks that a button, not an item, closed the dialog.
            buttons.addView(view, params); choices.add(view); view.setOnClickListener(v -> { forwardDismiss = false; dismiss(); if (button.callback != null) button.callback.onClick(this, button.which); });
        }
        // The reorder button moves lastItem and passes false, since its click already came from
        // the release of OK and no press is left to swallow.
        if (spec.orderKey != null) { TextView reorder = row("调整顺序", false); reorder.setTextSize(15); reorder.setGravity(Gravity.CENTER); buttons.addView(reorder, new LinearLayout.LayoutParams(0, dp(44), 1)); choices.add(reorder); reorder.setOnClickListener(v -> beginMove(lastItem, false)); }
        // The bar is added only when it holds at least one button.
        if (buttons.getChildCount() > 0) root.addView(buttons);
        hint = text(spec.orderKey == null ? "返回上一级  ·  Home 回桌面" : "长按确定调整顺序  ·  返回上一级  ·  Home 回桌面", 11, 0xff8993a4); hint.setPadding(dp(3), dp(14), 0, 0); if (!preview) root.addView(hint); setContentView(root);
        // A transparent window background lets the rounded card show; the full-screen and
        // immersive flags keep the system bars hidden.
        Window window = getWindow(); window.setBackgroundDrawableResource(android.R.color.transparent); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setDimAmount(preview ? 0f : .48f); window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        // Size is capped by the screen; e.g. on a 960x540 dp screen the normal dialog is min(510,
        // 880) = 510 dp wide and min(458, 492) = 458 dp high.
        window.setLayout(Math.min(dp(preview ? 620 : 510), screenWidth - dp(80)), Math.min(dp(preview ? 188 : 458), screenHeight - dp(48)));
        window.setGravity(preview ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Offsets count from the gravity edge: 32 dp in from the right, or 12 dp up from the
        // bottom in preview.
        WindowManager.LayoutParams layoutParams = window.getAttributes(); layoutParams.x = preview ? 0 : dp(32); layoutParams.y = preview ? dp(12) : 0; window.setAttributes(layoutParams);
        // A single-choice dialog focuses the checked row, found by its item index in display order.
        if (spec.single && itemOrder != null && itemOrder.contains(spec.selected)) itemViews.get(itemOrder.indexOf(spec.selected)).requestFocus();
        else if (!choices.isEmpty()) choices.get(0).requestFocus();
        // Slides the card in 22 dp from the right over 180 ms.
        root.setTranslationX(dp(22)); root.animate().translationX(0).setDuration(180).start();
    }

    /**
     * Enters move mode for an item index: swaps the hint, prefixes that row with an arrow and
     * focuses it; viaLongPress makes the next OK release be swallowed, as it belongs to the press
     * that started the move.
     */
    private void beginMove(int index, boolean viaLongPress) {
        moving = index; swallowMoveRelease = viaLongPress; hint.setText("上下移动  ·  确定放下  ·  返回结束排序");
        for (TextView item : itemViews) if ((Integer) item.getTag() == index) { item.setText("↕  " + spec.items[index]); item.requestFocus(); break; }
    }
    /**
     * Restores each row's plain label and pressed state and leaves move mode; the order was
     * already saved at every step.
     */
    private void finishMove() {
        for (TextView item : itemViews) { item.setText(spec.items[(Integer) item.getTag()]); item.setPressed(false); }
        moving = -1; swallowMoveRelease = false; hint.setText("长按确定调整顺序  ·  返回上一级  ·  Home 回桌面");
    }

    /**
     * A repeated OK press on an item row starts a move; during a move Up and Down shift the row,
     * OK release drops it, Back release ends it, and other keys pass through.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Holding OK on an item starts reordering it.
        if (moving < 0 && spec.orderKey != null && event.getAction() == KeyEvent.ACTION_DOWN
                && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) && event.getRepeatCount() > 0) {
            View focused = getCurrentFocus();
            // Only item rows carry an Integer tag, so buttons and the message never start a move.
            if (focused != null && focused.getTag() instanceof Integer) {
                // Cancels the row's own long-press so its long-click listener does not start the
                // same move again.
                focused.cancelLongPress(); focused.setPressed(false);
                beginMove((Integer) focused.getTag(), true); return true;
            }
        }
        if (moving >= 0) {
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // from and to are display positions; e.g. item 4 shown at position 2 with Down
                    // gives to = 3.
                    int from = itemOrder.indexOf(moving), to = from + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                    // At the top or bottom the key is still consumed but nothing moves.
                    if (to >= 0 && to < itemOrder.size()) {
                        itemOrder.remove(from); itemOrder.add(to, moving);
                        TextView movingView = null; for (TextView item : itemViews) if ((Integer) item.getTag() == moving) movingView = item;
                        // The row is reinserted at itemsOffset + to and refocused so the next key
                        // moves it again.
                        body.removeView(movingView); body.addView(movingView, itemsOffset + to, rowParams()); movingView.requestFocus();
                        // Each step saves the new order at once, encoded with the builder's ids.
                        getContext().getSharedPreferences("menu_order", Context.MODE_PRIVATE).edit().putString(spec.orderKey, MenuOrder.encode(itemOrder, spec.ids)).apply();
                    }
                }
                // Up and Down are consumed on both press and release so focus never leaves the
                // moving row.
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                // The first release after a long-press start is swallowed; the next one drops the
                // row.
                if (event.getAction() == KeyEvent.ACTION_UP) { if (swallowMoveRelease) swallowMoveRelease = false; else finishMove(); }
                return true;
            }
            // Back ends the move on release and is consumed, so it does not also close the dialog.
            if (key == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) finishMove(); return true; }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Base text view: size in sp, the given color, kerning on.
     */
    private TextView text(String value, int size, int colorValue) { TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size); view.setTextColor(colorValue); view.setFontFeatureSettings("kern"); return view; }
    private LinearLayout.LayoutParams rowParams() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(3), 0, dp(3)); return params; }
    /**
     * Builds a focusable rounded row; selected changes only the unfocused colors.
     */
    private TextView row(String value, boolean selected) {
        TextView view = text(value, 17, selected ? 0xffe0ebff : 0xffdce1e9); view.setMinHeight(dp(47)); view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(17), dp(10), dp(17), dp(10)); view.setFocusable(true); view.setFocusableInTouchMode(true); view.setClickable(true);
        view.setBackground(background(selected ? 0xff344258 : 0xff292e38, dp(12)));
        // Touch down only focuses the row and touch up clicks it; returning true for every event
        // keeps the default touch handling out.
        view.setOnTouchListener((touched, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { touched.requestFocus(); return true; }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) { touched.performClick(); return true; }
            return true;
        });
        view.setOnFocusChangeListener((changedView, focused) -> {
            // A focused item row records its index for the reorder button.
            if (focused && changedView.getTag() instanceof Integer) lastItem = (Integer) changedView.getTag();
            view.setBackground(background(focused ? 0xffe9edf4 : selected ? 0xff344258 : 0xff292e38, dp(12)));
            view.setTextColor(focused ? 0xff17202d : 0xffdce1e9);
        });
        return view;
    }
}
