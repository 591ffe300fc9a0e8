/*
 * Runs a screen-mirroring session with a USB-attached Android device over ADB, as a bound service.
 * UsbAdbDeviceManager reports attach, permission and connect events, and each becomes a numbered
 * Message on a main-looper Handler that forwards it to the MessageHandler listener. On connect,
 * startServer runs a LooperThread that pushes the server jar and starts the file stream, the
 * server command and the video stream. A ReaderThread drains the video stream's frameQueue,
 * decodes packets, and handles device info, rotation waits, frames and replies. Outgoing touch,
 * status, time-sync and stream-toggle requests are length-prefixed buffers written to that same
 * video stream; stopSession tears everything down from USB callbacks, the timeout or the reader's
 * own exit.
 */
package com.dorvadex.scrcpy;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import app.adb.ApkServerRunner;
import app.adb.ScrcpyServerPusher;

import usb.adb.AdbStream;
import usb.adb.AdbUsbConnection;
import usb.adb.CompletionListener;
import usb.adb.ConnectListener;
import usb.adb.LooperThread;
import usb.adb.StatusListener;
import usb.adb.UsbDeviceListener;

import com.dorvadex.usb.UsbAdbDeviceManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.lifecycle.LifecycleService;

import stream.DeviceInfo;
import stream.PacketDecoder;
import stream.ReplyPacket;

import transfer.FileStream;
import transfer.VideoStream;

import codec.VideoDecoder;

import packet.FramePacket;
import packet.Packet;

public class ScrcpyService extends LifecycleService {

    /**
     * Created in onCreate on the main looper; every USB and reader-thread event reaches the
     * listener through it, so it must exist before any other method runs.
     */
    public Handler handler;

    public UsbAdbDeviceManager usbManager;

    /**
     * Cleared by startServer and set only by the control channel's logAborted override; it selects
     * message 34 or 33 when the stream chain completes.
     */
    public boolean aborted;

    public FileStream fileStream;

    //写命令process
    public ApkServerRunner controlChannel;

    //视频流
    public VideoStream videoStream;

    /**
     * Target video size in pixels, swapped when the device rotates so that width > height means
     * landscape; bitrate and the larger side go into the server command.
     */
    public int width, height,bitrate;

    /**
     * Passed to decoder.configure each time a frame size is known, so it must be set before the
     * first config frame arrives.
     */
    public Surface surface;

    /**
     * While false, the next video packet makes the reader thread send every requested type once.
     */
    public boolean requestsSent=false;

    /**
     * Receives every handler message on the main thread; while it is null, messages are dropped.
     */
    public MessageHandler listener;

    // The reader thread sends these while stopSession, on a USB thread, may clear them.
    public List<Integer> requestedTypes=new CopyOnWriteArrayList<>();

    /**
     * Shared by the reader thread, which decodes and configures, and by pause, resume and
     * stopSession on other threads.
     */
    public final VideoDecoder decoder=new VideoDecoder();

    /**
     * While true, the reader thread blocks on the next frame until clearPausePending or a
     * disconnect; it is set by resume, the handshake, orientation changes and error recovery.
     */
    public final AtomicBoolean pausePending =new AtomicBoolean(false);

    /**
     * Set true only after a valid device-info packet, and cleared first in stopSession so the
     * reader loop ends.
     */
    public final AtomicBoolean connected =new AtomicBoolean(false);

    public ReaderThread readerThread;

    public final LocalBinder binder=new LocalBinder();

    /**
     * Starts as 0 x 0 and is replaced by the handshake packet; its orientation is toggled to
     * follow the frames.
     */
    public DeviceInfo deviceInfo = new DeviceInfo(0, 0);

    public boolean hasUsbDevice() {
        return usbManager.hasDevice();
    }

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * Does nothing before the handshake; otherwise it stops the local decoder and asks the remote
     * side to stop streaming with command 3 and value 0.
     */
    public void pause() {
        if (this.isConnected()) {
            decoder.pause();
            this.setStreamEnabled(false);
        }
    }

    /**
     * pausePending is set so that the next frame goes through the rotation wait and reconfigure
     * path before normal decoding resumes.
     */
    public void resume() {
        if (this.isConnected()) {
            pausePending.set(true);
            decoder.resume();
            this.setStreamEnabled(true);
        }
    }

    /**
     * Layout: byte count of the rest (8 bytes, two ints), request id 5003, then 1. flip makes the
     * write send bytes 0 to 12; without an open stream the request is silently dropped.
     */
    public void requestStatus() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(12);
        byteBuffer.putInt(8);
        byteBuffer.putInt(5003);
        byteBuffer.putInt(1);
        byteBuffer.flip();
        if(videoStream !=null && !videoStream.isClosed()) {
            videoStream.write(byteBuffer);
        }
    }

    /**
     * Same 12-byte layout as requestStatus, with id 2 and the caller's value.
     */
    public void sendCommand(int value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(12);
        byteBuffer.putInt(8);
        byteBuffer.putInt(2);
        byteBuffer.putInt(value);
        byteBuffer.flip();
        if(videoStream !=null && !videoStream.isClosed()) {
            videoStream.write(byteBuffer);
        }
    }

    /**
     * Command id 3, with 1 to start the remote stream or 0 to stop it.
     */
    public void setStreamEnabled(boolean enabled) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(12);
        byteBuffer.putInt(8);
        byteBuffer.putInt(3);
        byteBuffer.putInt(enabled?1:0);
        byteBuffer.flip();
        if(videoStream !=null && !videoStream.isClosed()) {
            videoStream.write(byteBuffer);
        }
    }

    /**
     * Sends one 40-byte message per pointer: a length prefix of 36, type 1, action, pointer id, x,
     * y, width, height, pressure and button state. Always returns true.
     */
    public boolean sendTouchEvent(MotionEvent event, int viewWidth, int viewHeight) {
        if(isLandscape()) {
            // In landscape the view is treated as rotated: device x comes from view y, and device
            // y from viewWidth minus view x, both scaled by width/viewHeight. For example, width
            // 1920 and viewHeight 1080 give a scale of about 1.778, so view y 540 maps to x 960.
            float totalScale=width*1.0f/viewHeight;
            ByteBuffer byteBuffer = ByteBuffer.allocate(48);
            int pointerCount=event.getPointerCount();

            for (int i=0;i<pointerCount;i++) {
                // clear resets position to 0 and limit to capacity, so each pointer's message is
                // built from scratch in the reused buffer.
                byteBuffer.clear();
                byteBuffer.putInt(0);
                byteBuffer.putInt(1);
                byteBuffer.putInt(event.getAction());
                byteBuffer.putInt(event.getPointerId(i));
                byteBuffer.putInt((int) (event.getY(i) * totalScale));
                byteBuffer.putInt((int) ((viewWidth - event.getX(i)) * totalScale));
                byteBuffer.putInt(width);
                byteBuffer.putInt(height);
                byteBuffer.putFloat(event.getPressure(i));
                byteBuffer.putInt(event.getButtonState());
                // Back-fills the prefix with the bytes after it: position 40 minus 4 gives 36.
                byteBuffer.putInt(0, byteBuffer.position() - 4);
                byteBuffer.flip();
                if(videoStream !=null && !videoStream.isClosed()) {
                    videoStream.write(byteBuffer);
                }
            }
        }
        else {
            // Portrait scales both axes by width/viewWidth; width 1080 in a 540-wide view gives
            // 2.0, so a touch at (100, 200) is sent as (200, 400).
            float totalScale=width*1.0f/viewWidth;
            ByteBuffer byteBuffer = ByteBuffer.allocate(48);
            int pointerCount=event.getPointerCount();

            for (int i=0;i<pointerCount;i++) {
                byteBuffer.clear();
                byteBuffer.putInt(0);
                byteBuffer.putInt(1);
                byteBuffer.putInt(event.getAction());
                byteBuffer.putInt(event.getPointerId(i));
                byteBuffer.putInt((int) (event.getX(i) * totalScale));
                byteBuffer.putInt((int) (event.getY(i) * totalScale));
                byteBuffer.putInt(width);
                byteBuffer.putInt(height);
                byteBuffer.putFloat(event.getPressure(i));
                byteBuffer.putInt(event.getButtonState());
                byteBuffer.putInt(0, byteBuffer.position() - 4);
                byteBuffer.flip();
                if(videoStream !=null && !videoStream.isClosed()) {
                    videoStream.write(byteBuffer);
                }
            }
        }
        return true;
    }

    public void setListener(MessageHandler messageHandler) {
        this.listener = messageHandler;
    }

    /**
     * Must be called before startServer, because the command built there embeds the larger of w
     * and h and the bitrate.
     */
    public void setDimensions(int w, int h,int bitrate) {
        width=w;
        height=h;
        this.bitrate=bitrate;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Can be called more than once and from any thread. connected is cleared before the reader is
     * stopped so its loop exits, each resource is closed in its own try so one failure does not
     * skip the rest, and fields are nulled so later writes are skipped.
     */
    public void stopSession() {
        requestedTypes.clear();
        requestsSent=false;
        connected.set(false);
        pausePending.set(false);
        if (readerThread != null) {
            readerThread.stopReading();
            readerThread=null;
        }
        try {
            decoder.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AdbStream adbStream = videoStream;
        if (adbStream != null) {
            try {
                adbStream.close();
                videoStream.release();
            } catch (Exception e) {
            }
            videoStream = null;
        }
        if (controlChannel != null) {
            try {
                controlChannel.close();
                controlChannel.release();
            } catch (Exception e) {
            }
            controlChannel = null;
        }
        if (fileStream != null) {
            try {
                fileStream.close();
                fileStream.shutdown();
            } catch (Exception e) {
            }
            fileStream = null;
        }
        // Cancels a pending startup timeout so it cannot fire against a later session.
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Ends the session, drops all queued handler messages and posted runnables, releases the USB
     * manager and stops the service.
     */
    public void shutdown() {
        stopSession();
        handler.removeCallbacksAndMessages(null);
        usbManager.close();
        stopSelf();
    }



    public final synchronized void swapSize() {
        int i=width;
        width=height;
        height=i;
    }

    /**
     * Layout: a 4-byte length placeholder, id 5006, 8-byte epoch milliseconds, then the raw
     * time-zone ID bytes in the default charset. The 64-byte buffer leaves 48 bytes for the ID.
     * With a 13-byte ID, position ends at 4+4+8+13 = 29, so the prefix is 25.
     */
    public final void sendTimeSync() {
        Calendar calendar=Calendar.getInstance();
        byte[] bytes = calendar.getTimeZone().getID().getBytes();

        ByteBuffer byteBuffer = ByteBuffer.allocate(64);
        byteBuffer.putInt(0);//占位
        byteBuffer.putInt(5006);
        byteBuffer.putLong(calendar.getTime().getTime());
        byteBuffer.put(bytes);
        byteBuffer.putInt(0, byteBuffer.position() - 4);
        byteBuffer.flip();

        if(videoStream !=null && !videoStream.isClosed()) {
            videoStream.write(byteBuffer);
        }
    }

    public void restartFileTransfer() {
        if (fileStream != null) {
            fileStream.restartTransfer();
        }
    }

    /**
     * Without a live connection it asks the manager to connect and relays progress as message 7
     * (obj text, arg1 status, arg2 1 for success); onConnected then calls startServer. An existing
     * connection starts the server at once.
     */
    public void connectToDevice() {
        AdbUsbConnection usbAdbChannel = usbManager.getConnection();
        if (usbAdbChannel==null || !usbAdbChannel.isConnected()) {
            usbManager.connect(new StatusListener() {
                @Override
                public void onStatus(int status, boolean success, String text) {
                    Message message=handler.obtainMessage(7);
                    message.obj=text;
                    message.arg1=status;
                    message.arg2=success?1:0;
                    message.sendToTarget();

                }
            });
        }
        else {
            startServer();
        }
    }

    /**
     * Equal width and height count as portrait.
     */
    public final boolean isLandscape() {
        return width > height;
    }

    /**
     * LifecycleService requires super.onBind; in-process clients then get the LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        return binder;
    }

    /**
     * Message codes posted here: 2 connected, 3 disconnected, 4 connect failed, 5 attached, 6
     * detached, 8 USB state change, 9 permission result. For 5, 6 and 8, obj says whether a device
     * is still present.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        handler=new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Listener exceptions are logged rather than rethrown, so one failing message
                // cannot take down the main looper; returning true marks every message as handled.
                try {
                    if (listener!=null) {
                        listener.handleMessage(message);
                    }
                }
                catch (Exception e) {
                    Log.e("ScrcpyService", "handle error what="+message.what);
                    e.printStackTrace();
                }
                return true;
            }
        });

        usbManager=new UsbAdbDeviceManager(this);
        usbManager.register(this);
        usbManager.setOnConnectListener(new ConnectListener() {

            @Override
            public void onConnected(AdbUsbConnection usbAdbChannel) {
                handler.obtainMessage(2).sendToTarget();
                startServer();
            }

            @Override
            public void onDisconnected() {
                // The session is torn down before message 3 is posted, so the listener sees a
                // stopped service.
                stopSession();
                handler.obtainMessage(3).sendToTarget();
            }

            @Override
            public void onConnectFailed() {
                stopSession();
                handler.obtainMessage(4).sendToTarget();
            }
        });
        usbManager.setOnUsbDevicesListener(new UsbDeviceListener() {

            @Override
            public void onDeviceDetached(UsbDevice usbDevice) {
                stopSession();
                Message message=handler.obtainMessage(6);
                message.obj = usbManager.hasDevice();
                message.sendToTarget();
            }

            @Override
            public void onPermissionResult(boolean granted) {
                Message message=handler.obtainMessage(9);
                message.obj = granted;
                message.sendToTarget();
            }

            @Override
            public void onDeviceAttached(UsbDevice usbDevice) {
                Message message=handler.obtainMessage(5);
                message.obj = usbManager.hasDevice();
                message.sendToTarget();
            }

            @Override
            public void onUsbStateChanged(Intent intent) {
                boolean hasDevice = usbManager.hasDevice();
                Message message=handler.obtainMessage(8);
                message.obj = hasDevice;
                message.sendToTarget();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener makes late messages from the USB or reader threads land in the
        // null check instead of a destroyed UI.
        this.listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Duplicates are ignored. Clearing requestsSent makes the next video packet resend the whole
     * list, including the new entry.
     */
    public void requestMessageType(int type) {
        if (!requestedTypes.contains(type)) {
            requestedTypes.add(type);
            requestsSent=false;
        }
    }

    /**
     * Apart from a disconnect, this is the only thing that releases the reader thread from its
     * rotation wait in handlePacket.
     */
    public void clearPausePending() {
        pausePending.set(false);
    }

    /**
     * The reader thread must exist before VideoStream, which fills its frameQueue. LooperThread
     * runs the streams in the order added: push the server jar, then the file stream, the control
     * command, and video on port 9191. aborted is cleared here and set only by logAborted; it
     * decides whether completion posts 34 or 33.
     */
    public void startServer() {
        // Message 32 tells the listener that startup has begun.
        handler.obtainMessage(32).sendToTarget();
        // The server gets the longer of width and height, plus the bitrate.
        String command = String.format(Locale.getDefault()," CLASSPATH=/data/local/tmp/scrcpy-server.jar app_process / com.dorvadex.scrcpy.server.Server " +
                " /0.0.0.0 %d %d; \n",Math.max(width,height),bitrate);

        AdbUsbConnection usbAdbChannel = this.usbManager.getConnection();
        aborted =false;
        readerThread=new ReaderThread();
        readerThread.start();
        videoStream=new VideoStream(usbAdbChannel, 9191,readerThread.frameQueue);
        controlChannel=new ApkServerRunner(usbAdbChannel, command) {

            @Override
            public void logAborted() {
                super.logAborted();
                aborted =true;
            }
        };
        fileStream=new FileStream(usbAdbChannel,getApplicationContext());
        LooperThread looper=new LooperThread();
        looper.addStream(new ScrcpyServerPusher(usbAdbChannel,this))
                .addStream(fileStream)
                .addStream(controlChannel)
                .addStream(videoStream)
                .setCallback(new CompletionListener() {

                    @Override
                    public void onComplete() {
                        if (aborted) {
                            handler.obtainMessage(34).sendToTarget();
                        } else {
                            handler.obtainMessage(33).sendToTarget();
                        }
                    }
                }).start();

        // If after 16 s there is no valid handshake or no frame size, timeoutTask ends the session
        // and posts 3.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 16000);
    }

    /**
     * Only types 5006 and 5003 produce writes; other stored types are ignored. The for-each
     * iterates a CopyOnWriteArrayList snapshot, so a concurrent clear in stopSession cannot throw
     * here.
     */
    public final void sendRequests() {
        for (int type:requestedTypes) {
            if (type == 5006) {
                sendTimeSync();
            } else if (type == 5003) {
                requestStatus();
            }
        }
    }

    /**
     * Runs on the main looper; a session that has already received device info and a config frame
     * is left alone.
     */
    public Runnable timeoutTask=new Runnable() {

        public void run() {
            handler.removeCallbacks(timeoutTask);
            if (!isConnected()||readerThread==null || !readerThread.hasFrameSize())
            {
                stopSession();
                handler.obtainMessage(3).sendToTarget();
            }
        }
    };

    public class ReaderThread extends Thread {

        /**
         * Filled by VideoStream with raw reads and bounded to two buffers.
         */
        public final LinkedBlockingQueue<ByteBuffer> frameQueue=new LinkedBlockingQueue<ByteBuffer>(2);

        /**
         * Stays null until the first config frame (frameType 2); timeoutTask checks it.
         */
        public FramePacket.FrameSize frameSize=null;

        public PacketDecoder packetDecoder;

        /**
         * Stays 0 until device info arrives, so the run loop keeps going while connected is still
         * false.
         */
        public int handshakeState =0;

        public boolean hasFrameSize(){
            return frameSize!=null ;
        }

        /**
         * Volatile because this thread sets it and the delayed recovery on the main thread clears
         * it; while it is true, whole buffers are discarded.
         */
        public volatile boolean errorPaused=false;

        /**
         * Packet types handled: 1 device info, 2 video frame, 4 reply, -1 error; any other type is
         * ignored.
         */
        public final void handlePacket(Packet packet) throws Exception {

            if(packet.type==1) {
                handshakeState =1;
                deviceInfo=(DeviceInfo)packet;

                // Invalid info posts 36 and throws, so run's catch and finally end the session.
                if (deviceInfo.isInvalid()) {
                    handler.obtainMessage(36).sendToTarget();
                    throw new Exception(String.format("read device info error, remote device %d x %d",
                            deviceInfo.getWidth(),deviceInfo.getHeight()));
                } else {
                    // Posts 35, then sets pausePending so that the first frame takes the rotation
                    // and configure path before any decoding.
                    handler.obtainMessage(35).sendToTarget();
                    pausePending.set(true);
                    connected.set(true);
                    decoder.resume();
                }
            }
            else if(packet.type==2) {
                FramePacket framePacket=(FramePacket)packet;
                // Config frames, or any frame while pausePending is set, go through
                // reconfiguration; such a frame is not itself decoded. Other frames, except type
                // 4, go straight to the decoder.
                if (framePacket.frameType==2 || pausePending.get())
                {
                    // A change is flagged if the frame's orientation differs from the current
                    // width/height or from deviceInfo; the non-short-circuit | evaluates both
                    // comparisons.
                    boolean hasChange = (framePacket.isLandscape() != isLandscape())|(framePacket.isLandscape()!=deviceInfo.isLandscape());
                    if (hasChange) {
                        pausePending.set(true);
                    }
                    if (pausePending.get()) {
                        decoder.pause();

                        // Message 1 carries the frame's orientation, and this thread then polls
                        // every 10 ms until clearPausePending or a disconnect.
                        Message message=handler.obtainMessage(1);
                        message.obj = framePacket.isLandscape();
                        message.sendToTarget();

                        //这是等待旋转完成的过程。
                        while (pausePending.get() && isConnected()) {
                            SystemClock.sleep(10);
                        }
                        // Aligns deviceInfo and width/height with the frame: at 1080 x 1920, a
                        // landscape frame swaps them to 1920 x 1080.
                        if (framePacket.isLandscape()) {
                            if (!deviceInfo.isLandscape()) {
                                deviceInfo.toggleOrientation();
                            }
                            if (!isLandscape()) {
                                swapSize();
                            }
                        } else  {
                            if (deviceInfo.isLandscape()) {
                                deviceInfo.toggleOrientation();
                            }
                            if (isLandscape()) {
                                swapSize();
                            }
                        }
                        decoder.resume();
                    }
                    if (framePacket.frameType==2) {
                        frameSize=FramePacket.parseSize(framePacket.data);
                    }
                    // Reconfigures with the current surface and sizes; this also happens for a
                    // non-config frame while pausePending is set, as long as a size was parsed
                    // earlier.
                    if (frameSize!=null) {
                        decoder.configure(surface,width,height,frameSize.width,frameSize.height);
                    }
                }
                else if(framePacket.frameType!=4) {
                    decoder.decode(framePacket.data, 0, framePacket.data.length, 0, framePacket.frameType);
                }
            }
            else if (packet.type==4) {
                // Payload: request id, then type. Only replies to 5003 are forwarded; type 5000
                // adds an int index and a long presentation. Message 38 carries type in arg1,
                // index in arg2 and presentation, boxed, in obj.
                ByteBuffer b=((ReplyPacket)packet).getPayload();
                int requestId=b.getInt();
                int type=b.getInt();
                if (requestId != 5003) {
                    return;
                }
                int index=0;
                long presentation = 0L;

                if (type == 5000) {
                    index = b.getInt();
                    presentation=b.getLong();
                }
                handler.obtainMessage(38,type,index,presentation).sendToTarget();
            }
            else if(packet.type==-1){
                // Stops decoding and the remote stream. After 500 ms on the main thread, if still
                // connected, queued buffers and decoder state are dropped, and pausePending makes
                // the next frame reconfigure before resuming.
                errorPaused=true;
                pause();
                Log.e("ScrcpyService","+++ has error packet pause ++++"+packet.type);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isConnected()) {
                                ReaderThread r=readerThread;
                                if (r != null) {
                                    r.frameQueue.clear();
                                    if (r.packetDecoder != null) {
                                        r.packetDecoder.reset();
                                    }
                                }
                                errorPaused = false;
                                pausePending.set(true);
                                resume();
                            } else {
                                errorPaused = false;
                            }
                        }
                        catch (Exception e) {

                        }
                    }
                },500);
            }
        }

        /**
         * stopSession clears connected before calling this, so after the handshake the loop also
         * ends on its next check. Called from this thread's own finally, it must not interrupt
         * itself, or the closing writes that follow would fail as a disconnect.
         */
        public void stopReading(){
            if (this != Thread.currentThread()) this.interrupt();
        }

        /**
         * Polls the queue size instead of blocking in take, so the loop condition is rechecked and
         * the loop can see connected go false.
         */
        @Override
        public void run() {
            try {
                packetDecoder = new PacketDecoder(decoder);
                // connected is still false before device info arrives, so handshakeState keeps the
                // loop running until then, unless stopReading interrupts it first.
                while (!isInterrupted() && (handshakeState <=0 || isConnected())) {
                    if (frameQueue.size()==0) {
                        continue;
                    }
                    ByteBuffer byteBuffer = frameQueue.take();
                    // flip switches the filled buffer to reading from its start.
                    byteBuffer.flip();
                    if(errorPaused){
                        continue;
                    }
                    // One buffer can hold several packets; hasMore decides whether to keep parsing
                    // the same buffer.
                    do {
                        Packet packet = packetDecoder.readPacket(byteBuffer);
                        if (packet!=null) {
                            handlePacket(packet);
                            if(errorPaused){
                                break;
                            }
                            // The first video packet after requestsSent is cleared sends every
                            // queued request once.
                            if (packet.type == 2) {
                                if (!requestsSent) {
                                    requestsSent = true;
                                    sendRequests();
                                }
                            }
                        }
                    } while (packetDecoder.hasMore(byteBuffer));
                }
            } catch (Exception e) {
                // Any failure, including invalid device info, posts 36; finally then ends the
                // session from this thread.
                e.printStackTrace();
                handler.obtainMessage(36).sendToTarget();
            } finally {
                stopSession();
            }
            // Drops any buffers still queued after the session has stopped.
            frameQueue.clear();
        }
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Receives every service Message on the main thread, with what set to one of the codes posted
     * above.
     */
    public interface MessageHandler{
        void handleMessage(Message msg);
    }

    /**
     * Lets in-process clients get the service instance directly after binding.
     */
    public class LocalBinder extends Binder {

        public ScrcpyService getService() {
            return ScrcpyService.this;
        }
    }
}
