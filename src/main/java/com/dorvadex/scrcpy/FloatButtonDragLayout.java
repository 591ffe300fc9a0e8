/*
 * Hosts one floating button, the first child, which the user can tap or drag and which slides to
 * the nearer side edge after a drag. Touches that start on the button go through a DragHelper,
 * whose callback limits positions with clampX and clampY; other touches get the normal FrameLayout
 * handling. When a drag ends, animateToEdge moves the button sideways and then saves its margins
 * to SharedPreferences. loadSavedPosition restores those margins on show and after each layout
 * change. A main-looper Handler dims the button after 4 seconds idle, and onFinishInflate must run
 * first because it sets dragHelper, dragButton and prefs.
 */
package com.dorvadex.scrcpy;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import animation.ViewAnimatorListener;

public class FloatButtonDragLayout extends FrameLayout {
   /**
    * Created in onFinishInflate and null until then.
    */
   public DragHelper dragHelper;
   public DragButton2 dragButton;
   /**
    * Elapsed realtime of the last ACTION_DOWN on the button; a release within 200 ms of it counts
    * as a tap.
    */
   public long lastTouchTime;
   /**
    * Set by any position change while the button is captured, and cleared when the gesture is
    * released in onTouchEvent.
    */
   public boolean dragging;
   /**
    * Becomes true only when the grow-in animation from show() ends; after that, a touch-down
    * cancels the fade and restores full alpha.
    */
   public boolean shown = false;
   /**
    * Decided at ACTION_DOWN in onInterceptTouchEvent, and used for the rest of the gesture to
    * choose between drag handling and normal dispatch.
    */
   public boolean touchOnButton;
   /**
    * Message what 1 means dim the button; scheduleFade posts it, and show() and a touch-down
    * remove it.
    */
   public Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
         // 闲置一段时间后减淡按钮
         if (msg.what == 1) {
            dragButton.setAlpha(0.3f);
         }
      }
   };
   /**
    * Pixel sizes read from style attributes, 0 when absent; they keep the button off the top and
    * bottom edges.
    */
   public int minTop;
   public int bottomInset;
   /**
    * The edge snap now running, or null when none is.
    */
   public ValueAnimator snapAnimator;
   public OnClickListener clickListener;
   /**
    * Only dragButton can be captured, and every reported move marks the gesture as a drag.
    */
   public DragHelper.Callback dragCallback = new DragHelper.Callback() {
      @Override
      public boolean tryCaptureView(View view, int pid) {
         return dragButton == view;
      }

      @Override
      public void onViewPositionChanged(View view, int left, int top, int dx, int dy) {
         super.onViewPositionChanged(view, left, top, dx, dy);
         // A move of even one pixel makes the release snap to an edge instead of clicking.
         dragging = true;
      }

      @Override
      public int clampViewPositionHorizontal(View child, int l, int dx) {
         return clampX(child, l, dx);
      }

      @Override
      public int clampViewPositionVertical(View child, int t, int dy) {
         return clampY(child, t, dy);
      }
   };
   /**
    * Set by postInvalidate and cleared on the next dispatchDraw, so the clamp runs once per
    * request, after a draw.
    */
   public boolean needsBoundsUpdate = false;
   public SharedPreferences prefs;
   /**
    * One editor, taken in onFinishInflate, is reused for every save.
    */
   public SharedPreferences.Editor prefsEditor;

   public FloatButtonDragLayout(Context context) {
      super(context, null);
   }

   public FloatButtonDragLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      readStyleAttrs(context, attrs, 0, 0);
   }

   public FloatButtonDragLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      readStyleAttrs(context, attrs, defStyle, 0);
   }


   @Override
   public void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);
      // 绘制后按当前尺寸修正按钮位置
      if (needsBoundsUpdate) {
         needsBoundsUpdate = false;
         clampToBounds();
      }
   }

   /**
    * Turns the button's current frame into margins so the next layout keeps it in place. The frame
    * is first limited with clampX and clampY and then checked again against the layout size.
    * Example: layout width 1080, button width 100, left 1050; clampX gives 980, so leftMargin
    * becomes 980.
    */
   public void clampToBounds() {
      View child = dragButton;
      int l = child.getLeft(), t = child.getTop();
      int cl = clampX(child, l, 0);
      int ct = clampY(child, t, 0);
      MarginLayoutParams margin = (MarginLayoutParams) child.getLayoutParams();
      margin.leftMargin = cl;
      margin.topMargin = ct;
      if (margin.leftMargin < 0) {
         margin.leftMargin = 0;
      }
      if (margin.leftMargin > getWidth() - dragButton.getWidth()) {
         margin.leftMargin = getWidth() - dragButton.getWidth();
      }
      if (margin.topMargin < minTop) {
         margin.topMargin = minTop;
      }
      if (margin.topMargin > getHeight() - bottomInset) {
         margin.topMargin = getHeight() - bottomInset;
      }
      // Setting the params requests a layout, which places the button at the new margins.
      child.setLayoutParams(margin);

   }

   @Override
   public void postInvalidate() {
      super.postInvalidate();
      // The clamp is not run here; it waits for the next dispatchDraw.
      needsBoundsUpdate = true;
   }

   public final void readStyleAttrs(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
      TypedArray sattrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FloatButtonDragLayout, defStyle, defStyleRes);
      minTop = sattrs.getDimensionPixelSize(1, 0);
      bottomInset = sattrs.getDimensionPixelSize(0, 0);
      // The TypedArray is recycled once both sizes are read.
      sattrs.recycle();
   }

   /**
    * Limits the left edge so the button's visible frame stays inside the layout; dleft is not
    * used. Example: a button measured 200x80 in a 1080-wide layout; unrotated, left stays within
    * 0..880; turned a quarter, diff is 60 and left stays within -60..940.
    */
   public final int clampX(View child, int left, int dleft) {
      if (isRotated90(child)) {
         // 需要考虑消除旋转引起的View外框变动的影响
         int diff = (child.getMeasuredWidth() - child.getMeasuredHeight()) / 2;
         return Math.min(Math.max(left, -diff), getMeasuredWidth() - child.getMeasuredWidth() + diff);
      } else {
         return Math.min(Math.max(left, 0), getMeasuredWidth() - child.getMeasuredWidth());
      }
   }

   /**
    * Limits top to the range minTop..height-childHeight-bottomInset, moved inward by diff at a
    * quarter turn. Example: height 1920, child height 80, minTop 50, bottomInset 100 gives
    * 50..1740.
    */
   public final int clampY(View child, int top, int dtop) {
      if (isRotated90(child)) {
         // 需要考虑消除旋转引起的View外框变动的影响
         int diff = (child.getMeasuredWidth() - child.getMeasuredHeight()) / 2;
         return Math.min(Math.max(top, minTop + diff), getMeasuredHeight() - child.getMeasuredHeight() - (bottomInset + diff));
      } else {
         return Math.min(Math.max(top, minTop), getMeasuredHeight() - child.getMeasuredHeight() - bottomInset);
      }
   }

   /**
    * Restores the saved spot, then grows and fades the button in from 0.1 about its center; the
    * fade timer starts only when that animation ends.
    */
   public void show() {
      loadSavedPosition();
      setVisibility(VISIBLE);
      // Stops a pending dim from firing while the button is growing in.
      handler.removeMessages(1);
      dragButton.setPivotX(dragButton.getMeasuredWidth() >> 1);
      dragButton.setPivotY(dragButton.getMeasuredHeight() >> 1);
      dragButton.setAlpha(.1f);
      dragButton.setScaleX(.1f);
      dragButton.setScaleY(.1f);
      dragButton.setVisibility(VISIBLE);
      dragButton.animate().alpha(1f).scaleX(1f).scaleY(1f)
         .setListener(new ViewAnimatorListener(dragButton, VISIBLE) {
            @Override
            public void onEnd() {
               super.onEnd();
               shown = true;
               scheduleFade();
            }
         }).start();
   }

   public void scheduleFade() {
      // 4秒后减淡按钮
      handler.removeMessages(1);
      // Removing the message first keeps at most one dim pending, counted from the latest call.
      handler.sendEmptyMessageDelayed(1, 4000);
   }

   /**
    * Hit test against where the button appears. At a quarter turn the frame's width and height
    * swap about its center, so the horizontal range shrinks by diff and the vertical range grows
    * by it. Example: a 200x80 frame at left 100 and top 500 hits x 160..239 and y 440..639.
    */
   public View findButtonAt(int x, int y) {
      View target = null;
      final View child = dragButton;
      boolean rotated90 = isRotated90(child);
      if (rotated90) {
         // 旋转90度时外框宽高互换，需修正命中区域
         final int diff = (child.getMeasuredWidth() - child.getMeasuredHeight()) / 2;
         if (x >= child.getLeft() + diff && x < child.getRight() - diff && y >= child.getTop() - diff && y < child.getBottom() + diff) {
            target = child;
         }
      } else if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
         target = child;
      }
      return target;
   }

   @Override
   public void onFinishInflate() {
      super.onFinishInflate();
      // The find-view listener makes the helper use the rotation-aware hit test.
      dragHelper = DragHelper.create(this, dragCallback);
      dragHelper.setOnFindViewListener(new DragHelper.OnFindViewListener() {
         @Override
         public View findView(int x, int y) {
            return findButtonAt(x, y);
         }
      });
      // The cast throws ClassCastException if the first child is not a DragButton2.
      dragButton = (DragButton2) getChildAt(0);
      prefs = getContext().getSharedPreferences("default", Context.MODE_PRIVATE);
      prefsEditor = prefs.edit();
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      switch (event.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            // The down event decides who owns the whole gesture.
            touchOnButton = isTouchOnButton((int) event.getX(), (int) event.getY());
            break;
         case MotionEvent.ACTION_CANCEL:
         case MotionEvent.ACTION_UP:
            // Up and cancel end any capture, reset ownership and are never intercepted.
            dragHelper.cancel();
            touchOnButton = false;
            return false;
      }
      if (touchOnButton) {
         // On the button, the helper decides whether to take the event stream away from the
         // children.
         return dragHelper.shouldInterceptTouchEvent(event);
      } else {
         return super.onInterceptTouchEvent(event);
      }
   }

   @Override
   public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      if (changed) {
         // 布局完成后再恢复保存的位置
         post(new Runnable() {
            @Override
            public void run() {
               loadSavedPosition();
            }
         });
      }
   }

   /**
    * Reads the saved margins, with defaults 0 and 150, and limits them to the layout. Example: a
    * saved x of 2000 in a 1080-wide layout with a 100-wide button becomes 980 and is marked
    * corrected.
    */
   public final void loadSavedPosition() {
      boolean corrected = false;
      MarginLayoutParams margin = (MarginLayoutParams) dragButton.getLayoutParams();
      margin.leftMargin = prefs.getInt("float_button_x", 0);
      margin.topMargin = prefs.getInt("float_button_y", 150);
      if (margin.leftMargin < 0) {
         margin.leftMargin = 0;
         corrected = true;
      }
      if (margin.leftMargin > getWidth() - dragButton.getWidth()) {
         margin.leftMargin = getWidth() - dragButton.getWidth();
         corrected = true;
      }
      if (margin.topMargin < minTop) {
         margin.topMargin = minTop;
         corrected = true;
      }
      if (margin.topMargin > getHeight() - bottomInset) {
         margin.topMargin = getHeight() - bottomInset;
         corrected = true;
      }
      dragButton.setLayoutParams(margin);
      // An out-of-range saved value is written back as corrected, so the next read needs no
      // change; before the first layout the sizes are 0 and the saved value stays.
      if (corrected && getWidth() > 0 && getHeight() > 0) {
         Log.d("FloatButtonDragLayout", "save read: x=" + margin.leftMargin + ", y=" + margin.topMargin);
         prefsEditor.putInt("float_button_x", margin.leftMargin);
         prefsEditor.putInt("float_button_y", margin.topMargin);
         prefsEditor.apply();
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Only gestures that began on the button are handled here.
      if (touchOnButton) {
         // Every event goes to the helper first, so it can move the button, before the code
         // decides between a click and a drag.
         dragHelper.processTouchEvent(event);
         switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
               lastTouchTime = SystemClock.elapsedRealtime();
               // Stops a running snap so a new drag starts from where the button is now.
               cancelSnapAnimation();
               if (shown) {
                  handler.removeMessages(1);
                  dragButton.setAlpha(1f);
               }
               break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               if (dragging) {
                  // 拖曳结束，吸附到边缘，不触发点击
                  animateToEdge();
                  dragging = false;
               } else {
                  // 点击事件处理
                  // A cancelled gesture is no click; either way the button fades later.
                  if (event.getActionMasked() == MotionEvent.ACTION_UP && SystemClock.elapsedRealtime() - lastTouchTime < 200) {
                     playSoundEffect(SoundEffectConstants.CLICK);
                     // Click coordinates are made relative to the button. Example: event x 530
                     // with button left 500 gives 30.
                     dragButton.clickAt(
                        event.getX() - dragButton.getLeft(),
                        event.getY() - dragButton.getTop());
                     if (clickListener != null) {
                        clickListener.onClick(dragButton);
                     }
                  }
                  scheduleFade();
               }
               break;
         }
         // Consumes every event of a gesture that started on the button.
         return true;
      }

      return super.onTouchEvent(event);
   }

   @Override
   public void onVisibilityChanged(View changedView, int visibility) {
      super.onVisibilityChanged(changedView, visibility);
      // On becoming visible, the clamp waits for the next draw; on hiding, it runs at once.
      if (visibility == VISIBLE) {
         postInvalidate();
      } else {
         clampToBounds();
      }
   }

   public final boolean isTouchOnButton(int x, int y) {
      View target = findButtonAt(x, y);
      return target != null && target.getVisibility() == View.VISIBLE;
   }

   // 是否旋转了90度或270度
   public final boolean isRotated90(View view) {
      // Adding 360 keeps negative angles non-negative. Example: -90 becomes 270, and 270 % 180 is
      // 90. Only exact multiples count.
      return ((view.getRotation() + 360) % 180) == 90;
   }

   /**
    * Picks the left or the right edge by comparing the button's left with half the layout width,
    * then animates the offset from 0 to the remaining distance. Example: width 1080, button width
    * 100, left 700 gives target 980 and a distance of 280.
    */
   public void animateToEdge() {
      cancelSnapAnimation();
      final int middle = getWidth() / 2;
      int target = 0;
      final int left = dragButton.getLeft();
      // A negative left, as a button turned a quarter may have, counts as the left half.
      if (left < middle) {
         target = 0;
      } else {
         target = getWidth() - dragButton.getMeasuredWidth();
      }
      target -= dragButton.getLeft();
      snapAnimator = ValueAnimator.ofInt(0, target);
      snapAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
      snapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         // Each frame applies only the change since the last frame, so the offsets add up to the
         // full distance.
         int lastValue = 0;

         @Override
         public void onAnimationUpdate(ValueAnimator animation) {
            final int value = (Integer) animation.getAnimatedValue();
            final int delta = value - lastValue;
            lastValue = value;
            ViewCompat.offsetLeftAndRight(dragButton, delta);

            // The new frame is copied into the margins so a layout during or after the animation
            // keeps the button where it moved.
            MarginLayoutParams margin = (MarginLayoutParams) dragButton.getLayoutParams();
            margin.leftMargin = dragButton.getLeft();
            margin.topMargin = dragButton.getTop();
            if (margin.leftMargin < 0) {
               margin.leftMargin = 0;
            }
            if (margin.leftMargin > getWidth() - dragButton.getWidth()) {
               margin.leftMargin = getWidth() - dragButton.getWidth();
            }
            if (margin.topMargin < minTop) {
               margin.topMargin = minTop;
            }
            if (margin.topMargin > getHeight() - bottomInset) {
               margin.topMargin = getHeight() - bottomInset;
            }
            dragButton.setLayoutParams(margin);


         }
      });
      snapAnimator.addListener(new AnimatorListenerAdapter() {
         @Override
         public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // This also runs when cancelSnapAnimation cancels the snap, so a partly finished snap
            // is still saved and starts the fade timer.
            scheduleFade();

            MarginLayoutParams margin = (MarginLayoutParams) dragButton.getLayoutParams();
            int newTop = margin.topMargin;
            int newLeft = margin.leftMargin;

            int maxH = 1920;
            int minTop = FloatButtonDragLayout.this.minTop;
            int maxTop = getHeight() - margin.height - bottomInset;
            // Taller layouts drop a band of (height - 1920) / 2 at each end. Example: height 2400
            // gives 240, so the top is kept within max(240, minTop)..min(2160, maxTop).
            if (getHeight() > maxH) {
               int captureTop = (getHeight() - maxH) / 2;
               minTop = Math.max(captureTop, minTop);
               maxTop = Math.min(getHeight() - captureTop, maxTop);
            }

            if (newTop < minTop) {
               newTop = minTop;
            }

            if (newTop > maxTop) {
               newTop = maxTop;
            }


            // Only the top is limited here; the left margin is saved as the animation left it.
            prefsEditor.putInt("float_button_x", newLeft);
            prefsEditor.putInt("float_button_y", newTop);
            prefsEditor.apply();

            Log.d("FloatButtonDragLayout", "save : x=" + newLeft + ", y=" + newTop);
         }
      });
      snapAnimator.start();
   }

   public void setChildRotation(int rotation) {
      // Centering the pivot makes the rotation keep the frame's center, which the diff logic in
      // clampX, clampY and findButtonAt relies on.
      dragButton.setPivotX(dragButton.getMeasuredWidth() >> 1);
      dragButton.setPivotY(dragButton.getMeasuredHeight() >> 1);
      dragButton.setRotation(rotation);
   }

   public void cancelSnapAnimation() {
      if (this.snapAnimator != null && !this.snapAnimator.isPaused()) {
         this.snapAnimator.cancel();
      }
      // Cleared whether or not it was cancelled, so a later call starts from none.
      this.snapAnimator = null;
   }

   public void setOnFloatButtonClickListener(OnClickListener clickListener) {
      // Called after dragButton.clickAt on a quick tap; null turns it off.
      this.clickListener = clickListener;
   }
}
