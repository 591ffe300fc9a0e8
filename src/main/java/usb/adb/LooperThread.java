/*
 * Sequences stream start-ups on a dedicated looper thread. start launches the thread and posts the
 * first step, and a stream's pump calls scheduleNext to post the next one, so each stream starts
 * only after the one before it asks. The looper passes from run to other threads through wait and
 * notifyAll on this object, and getHandler blocks until it is ready.
 */
package usb.adb;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its streams one after another on its own looper. Each scheduled message runs one stream's
 * start, and the message after the last one calls finish.
 */
public class LooperThread extends Thread {

    /**
     * Index of the next stream to start. It moves past streams.size() once finish has run, so any
     * later step does nothing.
     */
    public int nextIndex;
    public final List<AdbStream> streams = new ArrayList<>();
    public Looper looper;
    public Handler handler;
    public CompletionListener callback;
    public int priority = Process.THREAD_PRIORITY_DEFAULT;
    /**
     * Set by finish; after that, scheduleNext posts nothing.
     */
    public boolean finished;

    public LooperThread() {

    }

    public LooperThread addStream(AdbStream stream) {
        streams.add(stream);
        stream.setLink(this);
        return this;
    }

    public final void finish() {
        try {
            if (callback != null) {
                callback.onComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.d("CommandLink", "onComplete");
            finished = true;
            quitLooper();
        }
    }

    public void onLooperReady() {
    }

    /**
     * Return the Looper object associated with this thread. Note that this method may block
     * if the thread is still being started.
     */
    public Looper getLooper() {
        // Returns null if the thread is not running, either because it has not started or because
        // it has ended.
        if (!isAlive()) {
            return null;
        }

        synchronized (this) {
            while (isAlive() && looper == null) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        return looper;
    }

    public final Handler getHandler() {
        if (handler == null) {
            // Created lazily. scheduleNext calls this while holding the lock on this object, so
            // only one handler is built there.
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 11:
                            if (nextIndex < streams.size()) {
                                streams.get(nextIndex).start();
                                nextIndex++;
                            } else if (nextIndex == streams.size()) {
                                nextIndex++;
                                finish();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        return handler;
    }

    public void scheduleNext() {
        synchronized (this) {
            if (!finished) {
                getHandler().obtainMessage(11).sendToTarget();
            }
        }
    }

    /**
     * 结束
     */
    public boolean quitLooper() {
        Looper looper = getLooper();
        if (looper != null) {
            // quitSafely lets messages that are already due run and then stops the loop; messages
            // sent after that are dropped.
            looper.quitSafely();
            return true;
        }
        return false;
    }

    public LooperThread setCallback(CompletionListener callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            looper = Looper.myLooper();
            notifyAll();
        }


        // The priority is applied on the thread itself, after the looper is published and before
        // onLooperReady and the loop.
        Process.setThreadPriority(priority);
        onLooperReady();
        Looper.loop();
    }

    @Override
    public synchronized void start() {
        // The thread must be alive before scheduleNext, because getLooper returns null for a
        // thread that has not started, and getHandler needs the looper that run publishes.
        super.start();
        scheduleNext();
    }
}
