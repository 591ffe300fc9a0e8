/*
 * Helpers shared by the Robolectric tests, meant to be called in order. launch sets up an activity
 * and waits up to 30 s for its service; record needs that service, so it comes after launch and
 * before Start. startMirroring clicks Start and waits up to 60 s for the stream screen and a live
 * connection.
 */
package com.dorvadex.scrcpy;

import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;

/**
 * Steps the tests share: the app launched as its launcher would, the service's messages recorded
 * on their way to the screen, mirroring started.
 */
public class Run {

    public static ScrcpyActivity launch() {
        return launch(Robolectric.buildActivity(ScrcpyActivity.class)).get();
    }

    public static ActivityController<ScrcpyActivity> launch(ActivityController<ScrcpyActivity> controller) {
        // setup can return before the activity's service field is set, so the wait covers that
        // gap; its result is not checked.
        ScrcpyActivity activity = controller.setup().get();
        Host.waitFor(() -> activity.service != null, 30000);
        return controller;
    }

    /**
     * Each message's what, arg1 and arg2, in the order the screen gets them.
     */
    public static List<int[]> record(ScrcpyActivity activity) {
        // A copy-on-write list lets tests iterate over it while messages are still being added.
        List<int[]> seen = new CopyOnWriteArrayList<>();
        activity.service.setListener((Message msg) -> {
            seen.add(new int[]{msg.what, msg.arg1, msg.arg2});
            // Passing each message on to handleMessage keeps the screen reacting just as it would
            // without the recorder.
            activity.handleMessage(msg);
        });
        return seen;
    }

    public static boolean saw(List<int[]> seen, int what) {
        for (int[] message : seen) {
            if (message[0] == what) return true;
        }
        return false;
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both the current uptime, with metaState 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static boolean mirroring(ScrcpyActivity activity) {
        return activity.streamLayout.getVisibility() == View.VISIBLE && activity.idleLayout.getVisibility() == View.GONE
                && activity.service.isConnected();
    }

    public static void startMirroring(ScrcpyActivity activity) {
        Host.waitFor(() -> activity.startButton.isEnabled(), 5000);
        activity.startButton.performClick();
        // On timeout the error carries the phone's log, which shows how far the connection got.
        if (!Host.waitFor(() -> mirroring(activity), 60000)) {
            throw new AssertionError("no mirroring; the phone saw " + phone.Phone.current().log);
        }
    }
}
