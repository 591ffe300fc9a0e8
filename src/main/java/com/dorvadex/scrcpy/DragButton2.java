/*
 * Draws a floating bar of up to three round icon buttons (back id 1, system UI id 3, home id 2),
 * in a row when landscape and in a column otherwise. onFinishInflate creates the paints and slots;
 * onMeasure sizes the view from the visible count and calls layoutButtons, which stores each
 * visible slot's top-left corner, center and radius. clickAt hit-tests those boxes, flashes a ring
 * for 80 ms and calls the listener 50 ms later. onDraw turns each icon about its center by
 * -rotation. Visibility and orientation changes are posted to the UI thread and trigger a new
 * measure.
 */
package com.dorvadex.scrcpy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

public class DragButton2 extends View {

    public Paint strokePaint;
    public Paint textPaint;
    /**
     * ARGB ints: the active ring is semi-transparent white, while inactiveColor 0 is fully
     * transparent, so idle rings are invisible.
     */
    public int activeColor = 0xA0FFFFFF;
    public int inactiveColor = 0;

    public static class ButtonSlot {

        public final int id;
        public final Drawable icon;
        public boolean visible;
        public int left, top, centerX, centerY, radius;

        public ButtonSlot(int id, Drawable icon, boolean visible) {
            this.id = id;
            this.icon = icon;
            this.visible = visible;
        }
    }

    /**
     * filled in onFinishInflate: back, system UI and home buttons
     */
    public ButtonSlot[] buttons = new ButtonSlot[3];

    /**
     * 0 means no button hit; slot ids are 1 to 3, so clickAt's test pressedId > 0 tells a hit from
     * a miss.
     */
    public int pressedId;
    public int buttonCount = 0;
    public int buttonSize;
    public float rotation = 270.0f;
    public long lastClickTime;
    public boolean landscape = false;
    public ClickListener clickListener;

    public interface ClickListener {
        void onButtonClick(int id);
    }

    public DragButton2(Context context) {
        super(context);
    }

    public DragButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragButton2(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Dereferences every slot, so onFinishInflate must have filled all three before the first
     * measure.
     */
    private int getButtonCount() {
        int count = 0;
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].visible) {
                ++count;
            }
        }
        return count;
    }

    private int getGap() {
        // 10 dp in pixels; at density 2.0 this gives 20 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    }

    /**
     * 按钮大小
     */
    private int getMinSize() {
        // 53 dp in pixels; at density 2.0 this gives 106 px, used as both width and height of each
        // button.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53.0f, getResources().getDisplayMetrics());
    }

    public void clickAt(float x, float y) {
        pressedId = 0;
        for (int i = 0; i < buttons.length; i++) {
            ButtonSlot button = buttons[i];
            if (!button.visible) continue;
            // Strict comparisons, so a point exactly on a box edge is a miss; coordinates are in
            // this view's pixels.
            if (x > button.left && x < button.left + buttonSize && y > button.top && y < button.top + buttonSize) {
                pressedId = button.id;
            }
        }
        if (pressedId > 0) {
            lastClickTime = SystemClock.elapsedRealtime();
            postInvalidate();
            if (clickListener != null) {
                // The lambda reads the field pressedId when it runs, 50 ms after the click, not
                // when it is posted.
                postDelayed(() -> clickListener.onButtonClick(pressedId), 50);
            }
        }
    }

    public void setButtonVisible(int actionId, boolean visible) {
        post(()->{
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i].id == actionId) {
                    buttons[i].visible = visible;
                    break;
                }
            }
            // Spec 0 is UNSPECIFIED; onMeasure ignores the specs anyway and sizes from the visible
            // count.
            measure(0, 0);
            requestLayout();
        });
    }

    public void setShowBackButton(boolean visible) {
        setButtonVisible(1, visible);
    }

    public void setShowSystemUiButton(boolean visible) {
        setButtonVisible(3, visible);
    }

    public final void layoutButtons() {
        buttonSize = getMinSize();
        int gap = getGap();
        int offset, left = 0, top = 0;
        for (int j = 0; j < buttons.length; j++) {
            ButtonSlot button = buttons[j];
            if (!button.visible) continue;
            // Example in portrait with 106 px buttons and a 20 px gap: tops 0, 126, 252, centers
            // (53,53), (53,179), (53,305), radius 51.
            offset = buttonSize / 2;
            int radius = offset - 2;
            if (landscape) {
                button.left = left;
                button.top = top;
                button.centerX = left + offset;
                // top stays 0 in landscape, so every center sits at half the button height.
                button.centerY = offset;
                left += buttonSize + gap;
            } else {
                button.left = left;
                button.top = top;
                button.centerX = offset;
                button.centerY = offset + top;
                top += buttonSize + gap;
            }
            button.radius = radius;
            // Bounds sit at the origin; drawButton translates the canvas to left/top before
            // drawing the icon.
            button.icon.setBounds(0, 0, buttonSize, buttonSize);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        buttonSize = getMinSize();
        buttonCount = getButtonCount();
        int gap = getGap();
        // Example: three visible buttons of 106 px with a 20 px gap give 318 + 40 = 358 px along
        // the bar.
        int measuredSize = (buttonCount * buttonSize) + gap * (buttonCount - 1);
        if (landscape) {
            setMeasuredDimension(measuredSize, buttonSize);
        } else {
            setMeasuredDimension(buttonSize, measuredSize);
        }
        layoutButtons();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            layoutButtons();
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(6f);
        strokePaint.setColor(activeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8f, getResources().getDisplayMetrics()));
        textPaint.setColor(0x80D0D0D0);
        Drawable back_image = ContextCompat.getDrawable(getContext(), R.drawable.ic_keyboard_back);
        Drawable sysui_image = ContextCompat.getDrawable(getContext(), R.drawable.ic_keyboard_systemui);
        Drawable home_image = ContextCompat.getDrawable(getContext(), R.drawable.ic_keyboard_home);
        // Array order is layout order: back, system UI, home; only home starts visible.
        buttons[0] = new ButtonSlot(1, back_image, false);
        buttons[1] = new ButtonSlot(3, sysui_image, false);
        buttons[2] = new ButtonSlot(2, home_image, true);
    }

    public final void drawButton(Canvas canvas, Matrix matrix, boolean clicking, ButtonSlot button) {
        // Rotates about the button's own center so the icon turns in place within its box.
        matrix.postRotate(-rotation, button.centerX, button.centerY);

        canvas.save();
        {
            canvas.setMatrix(matrix);
            canvas.translate(button.left, button.top);
            button.icon.draw(canvas);
            canvas.translate(-button.left, -button.top);
        }
        canvas.restore();
        // Reset so the next button's rotation starts from identity instead of adding to this
        // one's.
        matrix.reset();
        // The ring is drawn after restore, unrotated, and uses activeColor only for the pressed
        // button within the click window.
        strokePaint.setColor(clicking && pressedId == button.id ? activeColor : inactiveColor);
        canvas.drawCircle(button.centerX, button.centerY, button.radius, strokePaint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long elapsed = SystemClock.elapsedRealtime() - lastClickTime;
        // Example: drawn 30 ms after a click, clicking is true and another redraw is posted; at 85
        // ms it is false, the ring turns transparent and redrawing stops.
        boolean clicking = elapsed < 80;
        Matrix matrix = getMatrix();
        matrix.reset();
        for (int i = 0; i < buttons.length; i++) {
            ButtonSlot button = buttons[i];
            if (!button.visible) continue;
            drawButton(canvas, matrix, clicking, button);
        }
        if (clicking) postInvalidate();
    }

    public void setOnButtonClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public void setLandscape(boolean b) {
        post(() -> {
            landscape = b;
            measure(0, 0);
            requestLayout();
        });
    }

    @Override
    public void setRotation(float newRotation) {
        // Overrides View.setRotation without calling super, so the view itself stays unrotated and
        // only the icons are drawn turned by -rotation.
        rotation = newRotation;
        postInvalidate();
    }
}
