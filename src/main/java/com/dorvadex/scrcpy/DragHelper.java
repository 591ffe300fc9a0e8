package com.dorvadex.scrcpy;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.customview.widget.ViewDragHelper;

/**
 * ViewDragHelper with a hook that finds the view under a touch, for a child whose drawn box is not
 * its frame, as a turned button's is.
 */
public class DragHelper {

    public abstract static class Callback extends ViewDragHelper.Callback {
    }

    public interface OnFindViewListener {
        View findView(int x, int y);
    }

    public final ViewDragHelper helper;
    public final Callback callback;
    public OnFindViewListener findViewListener;

    public DragHelper(ViewDragHelper helper, Callback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    public static DragHelper create(ViewGroup parent, Callback callback) {
        return new DragHelper(ViewDragHelper.create(parent, callback), callback);
    }

    public void setOnFindViewListener(OnFindViewListener listener) {
        findViewListener = listener;
    }

    public boolean shouldInterceptTouchEvent(MotionEvent event) {
        boolean intercept = helper.shouldInterceptTouchEvent(event);
        return captureFoundView(event) || intercept;
    }

    public void processTouchEvent(MotionEvent event) {
        helper.processTouchEvent(event);
        captureFoundView(event);
    }

    /**
     * On a down that the helper did not capture, captures the view the hook finds there.
     */
    public boolean captureFoundView(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN || findViewListener == null
                || helper.getActivePointerId() != ViewDragHelper.INVALID_POINTER) {
            return false;
        }
        View view = findViewListener.findView((int) event.getX(), (int) event.getY());
        int pointerId = event.getPointerId(0);
        if (view == null || !callback.tryCaptureView(view, pointerId)) return false;
        helper.captureChildView(view, pointerId);
        return true;
    }

    public void cancel() {
        helper.cancel();
    }
}
