/*
 * A focusable view that shows and edits an integer kept within [min, max], drawing a rounded card
 * with a label, a track, a thumb, the end labels and a hint. D-pad left and right, touch positions
 * and accessibility scroll actions all go through update, which clamps the value. update then
 * refreshes the content description, notifies the listener and redraws, only when the value
 * actually changes. compact switches to a shorter layout with the same parts.
 */
package com.galnelix.tvhome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

final class ContinuousSlider extends View {
    interface Listener {
        void changed(int value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final String title;
    private final String unit;
    private final int min;
    private final int max;
    private final Listener listener;
    private int value;
    private boolean compact;

    ContinuousSlider(Context context, String title, String unit, int min, int max,
                     int value, Listener listener) {
        super(context);
        this.title = title; this.unit = unit; this.min = min; this.max = max;
        // The initial value is clamped as well, but the listener is not told about it.
        this.value = Math.max(min, Math.min(max, value));
        this.listener = listener;
        setFocusable(true); setFocusableInTouchMode(true);
        setMinimumHeight(dp(146)); describe();
    }

    void compact() {
        // A new layout is requested because onMeasure reads compact to choose the height.
        compact = true; setMinimumHeight(dp(96)); requestLayout();
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String label() {
        // For that one title, a value of 0 shows fixed text instead of the number and unit.
        return title.equals("进入屏保等待") && value == 0 ? "不自动进入" : value + unit;
    }

    private void describe() {
        setContentDescription(title + "，" + label() + "，左右键连续调整");
    }

    private void update(int next) {
        int clamped = Math.max(min, Math.min(max, next));
        // Returning early on an unchanged value means holding a key at either end never notifies
        // the listener or redraws.
        if (value == clamped) return;
        value = clamped; describe(); listener.changed(value); invalidate();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // The width takes the spec size in any mode; the height is fixed by compact.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), dp(compact ? 96 : 146));
    }

    @Override protected void onDraw(Canvas canvas) {
        float pad = dp(20);
        float y = dp(compact ? 47 : 77);
        float end = getWidth() - pad;
        // The focused colour is lighter; onFocusChanged redraws so this and the thumb radius
        // follow focus.
        paint.setColor(isFocused() ? 0xff354b5d : 0xff293541);
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, dp(16), dp(16), paint);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(dp(27));
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label(), getWidth() / 2f, dp(compact ? 29 : 43), paint);
        paint.setColor(0xff536373);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp(4));
        canvas.drawLine(pad, y, end, y, paint);
        // The thumb moves linearly along the track: width 440 and pad 20 give end 420, so a value
        // 25% of the way through the range sits at 20 + 400 × 0.25 = 120.
        float x = pad + (end - pad) * (value - min) / (max - min);
        paint.setColor(0xffa9dce2);
        canvas.drawLine(pad, y, x, y, paint);
        canvas.drawCircle(x, y, dp(isFocused() ? 9 : 7), paint);
        paint.setTextSize(dp(12));
        paint.setColor(0xffb8c6d2);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(min + unit, pad, dp(compact ? 70 : 108), paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(max + unit, end, dp(compact ? 70 : 108), paint);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("左右微调 · 长按加速 · 返回上一级",
                getWidth() / 2f, dp(compact ? 89 : 134), paint);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Holding the key speeds up to steps of 1/50 of the range
            int step = event.getRepeatCount() > 12 ? Math.max(1, (max - min) / 50) : 1;
            update(value + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? step : -step));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_MOVE
                || event.getActionMasked() == MotionEvent.ACTION_UP) {
            requestFocus();
            float pad = dp(20);
            // The fraction is measured across the padded track; touches beyond its ends give
            // values below 0 or above 1, which update clamps. At width 440, x 220 gives 0.5, which
            // is the range midpoint.
            float fraction = (event.getX() - pad) / (getWidth() - pad * 2);
            update(min + Math.round(fraction * (max - min)));
        }
        // Consuming every event keeps move and up events arriving after the down.
        return true;
    }

    @Override protected void onFocusChanged(boolean focused, int direction, Rect previous) {
        super.onFocusChanged(focused, direction, previous); invalidate();
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reporting SeekBar with integer range info lets accessibility services present the view
        // as an adjustable control.
        info.setClassName("android.widget.SeekBar");
        // An integer range, matching the int value.
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, min, max, value));
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
    }

    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            // Accessibility scrolling always moves by 1, whatever the range.
            update(value + 1);
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            update(value - 1);
            return true;
        }
        return super.performAccessibilityAction(action, args);
    }
}
