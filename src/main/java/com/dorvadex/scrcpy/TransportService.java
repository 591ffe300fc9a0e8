/*
 * Runs a bound Android service that links to a device over ADB on USB and pulls a list of files
 * from it into a folder under Downloads. connectTransport opens a FileStream and a VideoStream on
 * port 9192 and starts PacketReaderThread, which takes incoming buffers from a shared queue and
 * passes each decoded packet to decodePacket. Control packets get small replies on the executor,
 * and a file packet starts receiveFile. Each finished pull calls scheduleNextFile, which asks for
 * the next index, so the files arrive one after another. Events reach the UI as numbered messages
 * on a main-looper Handler, which forwards them to the MessageListener.
 */
package com.dorvadex.scrcpy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.MediaScannerConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;

import androidx.lifecycle.Lifecycle;

import usb.adb.AdbUsbConnection;
import usb.adb.CompletionListener;
import usb.adb.ConnectListener;
import usb.adb.LooperThread;
import usb.adb.StatusListener;
import usb.adb.UsbDeviceListener;

import com.dorvadex.usb.UsbAdbDeviceManager;

import sync.FilePuller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;

/**
 * Holds its transfer state across activity rebinds and keeps the progress notification current
 * while files are pulled.
 */
public class TransportService extends LifecycleService {

    /**
     * Gets every message the main handler accepts while the service is not destroyed, so it runs
     * on the main thread.
     */
    public interface MessageListener {
        void onMessage(Message msg);
    }

    public transfer.FileStream fileSender;
    /**
     * Outgoing control and request packets go out through sendBuffer on this stream, and its
     * incoming buffers feed the reader queue.
     */
    public transfer.VideoStream tcpClient;

    public UsbAdbDeviceManager usbManager;

    /**
     * Shared by the reader thread, the executor and the main handler; setTransferState replaces it
     * and resets it.
     */
    public transfer.TransferTask transferState = new transfer.TransferTask();
    public Handler handler;

    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public final ServiceBinder binder = new ServiceBinder();

    /**
     * Two worker threads, created in onCreate; replies and file pulls run here instead of on the
     * reader thread, so decoding is not held up.
     */
    public ExecutorService executor;
    public MessageListener messageListener;

    /**
     * Null until connectTransport and again after cleanupTransfer, so each new connection starts a
     * fresh reader.
     */
    public PacketReaderThread readerThread;

    /**
     * Takes raw buffers from the queue, splits them into packets and decodes each one.
     */
    public class PacketReaderThread extends Thread {

        /**
         * Bounded to two buffers, so at most two received buffers wait to be decoded.
         */
        public final LinkedBlockingQueue<ByteBuffer> packetQueue = new LinkedBlockingQueue<>(2);
        /**
         * Volatile because stopReader clears it from another thread and the loop must see the
         * change.
         */
        public volatile boolean running;

        public PacketReaderThread() {
        }

        /**
         * The interrupt wakes a reader blocked in take(); the resulting InterruptedException ends
         * run through its catch and finally.
         */
        public void stopReader() {
            running = false;
            if (!this.isInterrupted()) {
                this.interrupt();
            }
        }

        @Override
        public void run() {
            transfer.PacketDecoder decoder = new transfer.PacketDecoder();
            try {
                running = true;
                ByteBuffer receivedBuffer;
                while (running) {
                    if (packetQueue.size() == 0) {
                        continue;
                    }
                    receivedBuffer = packetQueue.take();
                    // Switches the buffer filled by the stream into read mode, so decoding starts
                    // at its first byte.
                    receivedBuffer.flip();
                    // one buffer may hold several packets
                    do {
                        ByteBuffer decodedPacket = decoder.decode(receivedBuffer);
                        // A null result is skipped and decoding goes on while hasMore reports data
                        // left in the buffer.
                        if (decodedPacket != null) {
                            decodePacket(decodedPacket);
                        }
                    } while (decoder.hasMore(receivedBuffer));
                }
            } catch (Exception e) {
                e.printStackTrace();
                running = false;
                handler.obtainMessage(36).sendToTarget();
            } finally {
                cleanupTransfer();
            }
        }
    }

    /**
     * Control packets (types 20000..29999) are answered directly, a file packet starts receiving that file.
     */
    public final void decodePacket(ByteBuffer packetBuf) {
        int type = packetBuf.getInt();
        if (type >= 20000 && type < 30000) {
            // Rewinds so dispatchControlPacket reads the type again and leaves the position just
            // after it, where sendAckPacket expects the sequence number.
            packetBuf.rewind();
            dispatchControlPacket(packetBuf);
            return;
        }
        int stateCode = packetBuf.getInt();
        Log.d("TransportService", String.format(Locale.getDefault(), "decodePacket type = %d , state = %d", type, stateCode));
        if (type == 5004 && stateCode == 5000){
            scheduleFileReceive(packetBuf);
        }
    }

    /**
     * 20000 and 20001 get fixed replies, 20002 is echoed with its sequence, and other control
     * types in the range are ignored.
     */
    public final void dispatchControlPacket(ByteBuffer packet) {
        int type = packet.getInt();
        if (type == 20000) {
            runOnExecutor(this::sendPrepareRequest);
        } else if (type == 20001) {
            runOnExecutor(this::sendStartStreamRequest);
        } else if (type == 20002) {
            runOnExecutor(() -> sendAckPacket(packet));
        }
    }

    public final void scheduleFileReceive(ByteBuffer packet) {
        runOnExecutor(() -> receiveFile(packet));
    }

    /**
     * The index is checked before it is used, so a bad index from the device is logged and the
     * item array is left untouched.
     */
    private void receiveFile(ByteBuffer packetBuf) {
        transfer.TransferItem item = new transfer.TransferItem(packetBuf);
        Log.d("TransportService", item.toString());
        if (item.index < 0 || item.index >= transferState.items.length) {
            Log.e("TransportService", "file index out of range: " + item.index);
            return;
        }
        transferState.items[item.index] = item;
        AdbUsbConnection connection = usbManager.getConnection();
        // Files land in Downloads under the task's folderName; mkdirs creates any missing parent
        // folders.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), transferState.folderName);
        if (!folder.exists()) folder.mkdirs();

        String fileName = new File(item.path).getName();
        File receivedFile = new File(folder, fileName);
        // what to do when a file with the same name already exists
        switch (transferState.conflictMode) {
            case 1:
                // keep both: append "(n)" before the extension
                String candidate;
                // Tries numbered names until one is free, e.g. report.pdf becomes report(1).pdf,
                // then report(2).pdf. A name with no dot, or whose only dot is first (index 0, as
                // in .config), becomes .config(1).
                for (int i = 0; receivedFile.exists(); receivedFile = new File(folder, candidate)) {
                    int index = fileName.lastIndexOf('.');
                    if (index > 0) {
                        candidate = String.format(Locale.getDefault(), "%s(%d)%s",
                                fileName.substring(0, index), ++i, fileName.substring(index));
                    } else {
                        candidate = String.format(Locale.getDefault(), "%s(%d)", fileName, ++i);
                    }
                }
                break;
            case 2:
                // skip the existing file
                if (receivedFile.exists()) {
                    // The skipped file still moves the chain on to the next index; no pull is
                    // made.
                    scheduleNextFile();
                    return;
                }
                break;
            case 3:
                // replace the existing file
                if (receivedFile.exists()) {
                    receivedFile.delete();
                }
        }
        final File targetFile = receivedFile;
        try {
            FilePuller puller = new FilePuller(connection, item.path, new FileOutputStream(receivedFile)) {
                @Override
                public void onClosed() {
                    // Reached from unregisterStream, so unregistering here again would recurse.
                    super.onClosed();
                    // The next file is requested only once a pull closes, which keeps pulls one at
                    // a time. After a failure startNextFile returns at once if the task reports
                    // itself stopped.
                    scheduleNextFile();
                }
            };
            puller.setProgressListener(new FilePuller.ProgressListener() {

                @Override
                public void onComplete(boolean failed) {
                    // Completion work is moved to the executor so the deleting, scanning and
                    // closing do not run on the puller's thread.
                    runOnExecutor(() -> this.onFinished(failed, targetFile, puller));
                }

                private void onFinished(boolean failed, File receivedFile, FilePuller puller) {
                    if (failed) {
                        // drop the incomplete file and stop the transfer
                        receivedFile.delete();
                        transferState.stop();
                        System.setProperty("IsRunTransport","false");
                        handler.obtainMessage(41).sendToTarget();
                    } else {
                        // A media scan of the finished file makes it visible to gallery and file
                        // apps.
                        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{receivedFile.getAbsolutePath()}, null, null);
                    }
                    puller.sendClose();
                    puller.close();
                }

                @Override
                public void onProgress(int written) {
                    // Adds each chunk to the item's byte count, e.g. chunks of 4096 and 1024 give
                    // 5120, before the item recomputes its progress.
                    item.receivedBytes += written;
                    item.updateProgress();
                }
            });
            puller.start();
            // Marked after start() so the item only counts as started once the pull is running.
            item.markStarted();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            receivedFile.delete();
            // the file can't be written: the transfer stops as after a failed pull
            transferState.stop();
            System.setProperty("IsRunTransport","false");
            handler.obtainMessage(41).sendToTarget();
        }
    }

    /**
     * Advances from currentIndex to the next file, or ends the task with message 40 when no index
     * is left.
     */
    private void startNextFile() {
        if (transferState.isStopped()) {
            return;
        }
        int index = transferState.currentIndex;

        ++index;
        if (transferState.skipCompleted) {
            //skip completed tasks
            while (index >= 0 && index < transferState.fileCount && transferState.items[index] != null && transferState.items[index].isCompleted()) {
                ++index;
            }
        }
        if (index < 0 || index >= transferState.fileCount) {
            transferState.stop();
            transferState.updateProgress();
            updateNotificationProgress();
            handler.obtainMessage(40).sendToTarget();
            return;
        }
        // A process-wide system property marks a transfer in progress; it goes back to "false" on
        // failure, reset, create and destroy.
        System.setProperty("IsRunTransport","true");
        transferState.currentIndex = index;
        transferState.markRunning();
        if (index == 0) {
            // The notification is built only for the first file, on the main thread through the
            // handler.
            handler.post(this::showNotification);
        }

        Log.d("TransportService", "Get FileInfo fileIndex = " + index);

        sendFileRequest(index);
        // Removing queued 39 messages first keeps a single 200 ms refresh loop running in the
        // handler.
        handler.removeMessages(39);
        handler.obtainMessage(39).sendToTarget();

    }

    /**
     * Called from the reader, the USB callbacks and shutdown. It stops the task, the reader and
     * the file stream, then removes the notification. Errors while closing the stream are ignored
     * so cleanup always finishes.
     */
    public final void cleanupTransfer() {
        if (transferState.isRunning()) {
            transferState.stop();
        }
        if (readerThread != null) {
            readerThread.stopReader();
            readerThread = null;
        }
        if (fileSender != null) {
            try {
                fileSender.sendClose();
                fileSender.release();
            } catch (Exception ignored) {
            }
            fileSender = null;
        }
        cancelNotification();
    }

    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    /**
     * A null state is ignored; an accepted state is reset and the running flag is cleared.
     */
    public void setTransferState(transfer.TransferTask state) {
        if (state == null) {
            return;
        }
        this.transferState = state;
        this.transferState.reset();
        System.setProperty("IsRunTransport","false");
    }

    /**
     * Clears the transfer, closes USB and drops every pending handler message, including the
     * refresh loop, before the service stops itself.
     */
    public void shutdown() {
        cleanupTransfer();
        usbManager.close();
        handler.removeMessages(39);
        handler.removeCallbacksAndMessages(null);
        stopSelf();
    }

    /**
     * Reuses a live connection; otherwise connects and reports each status as message 7, with arg1
     * the status, arg2 1 on success and obj the text.
     */
    public void startOrConnect() {
        AdbUsbConnection connection = usbManager.getConnection();
        if (connection != null && connection.isConnected()) {
            connectTransport();
        } else {
            usbManager.connect(new StatusListener() {
                @Override
                public void onStatus(int usbStatus, boolean success, String message) {
                    Message statusMsg = handler.obtainMessage(7);
                    statusMsg.obj = message;
                    statusMsg.arg1 = usbStatus;
                    statusMsg.arg2 = success ? 1 : 0;
                    statusMsg.sendToTarget();
                }
            });
        }
    }

    /**
     * A finished task shows full; otherwise the fraction is cut to whole percent, e.g. 0.456 gives
     * 45. Does nothing once cancelNotification has cleared the builder.
     */
    public final void updateNotificationProgress() {
        NotificationCompat.Builder builder = notificationBuilder;
        if (builder == null)
            return;
        double progress = transferState.isFinished() ? 1.0 : transferState.getProgressFraction();
        int percent = (int) (progress * 100.0);
        builder.setProgress(100, percent, false);
        notificationManager.notify(1, builder.build());
    }

    public final void runOnExecutor(final Runnable command) {
        // Wrapping in runSafely logs a task's exception instead of leaving it unseen inside the
        // Future.
        executor.submit(() -> runSafely(command));
    }

    public static void runSafely(final Runnable command) {
        try {
            command.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first int is the fixed length 8 (type plus index); flip limits the 64-byte buffer to the
     * 12 bytes written.
     */
    public final void sendFileRequest(int fileIndex) {
        final ByteBuffer packet = ByteBuffer.allocate(8 * Long.BYTES);
        packet.putInt(8);
        packet.putInt(5004);
        packet.putInt(fileIndex);
        packet.flip();
        sendBuffer(packet);
    }

    /**
     * Returns false without a stream or after it closes, so packets are dropped while
     * disconnected.
     */
    public final boolean sendBuffer(ByteBuffer buffer) {
        if (tcpClient == null || tcpClient.isClosed())
            return false;
        return tcpClient.write(buffer);
    }

    private void sendPrepareRequest() {
        ByteBuffer packet = ByteBuffer.allocate(8 * Integer.BYTES);
        packet.putInt(0);
        packet.putInt(20000);
        packet.putInt(5000);
        // the first int holds the length of the rest of the packet
        packet.putInt(0, packet.position() - Integer.BYTES);
        packet.flip();
        sendBuffer(packet);
    }

    private void sendStartStreamRequest() {
        ByteBuffer packet = ByteBuffer.allocate(8 * Integer.BYTES);
        packet.putInt(0);
        packet.putInt(20001);
        packet.putInt(5000);
        packet.putInt(30);
        // Four ints give position 16 and a length of 12.
        packet.putInt(0, packet.position() - Integer.BYTES);
        packet.flip();
        sendBuffer(packet);
    }

    private void sendAckPacket(final ByteBuffer packet) {
        // Reads the sequence just after the type; a packet [20002][7] is answered with
        // [12][20002][5000][7].
        int sequence = packet.getInt();
        ByteBuffer packetBuf = ByteBuffer.allocate(8 * Integer.BYTES);
        packetBuf.putInt(0);
        packetBuf.putInt(20002);
        packetBuf.putInt(5000);
        packetBuf.putInt(sequence);
        packetBuf.putInt(0, packetBuf.position() - Integer.BYTES);
        packetBuf.flip();
        sendBuffer(packetBuf);
    }

    public final void cancelNotification() {
        notificationBuilder = null;
        // Id 1 is the one used by showNotification; cancelAll also clears any other notifications
        // from this app.
        notificationManager.cancel(1);
        notificationManager.cancelAll();
    }

    public void showNotification() {
        String fmt = String.format(Locale.getDefault(), getString(R.string.notification_content), transferState.fileCount,
                Formatter.formatFileSize(this, transferState.totalSize));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NotifyTransport")
                .setSmallIcon(R.drawable.usb_fill)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(fmt)
                .setOngoing(true)
                .setAutoCancel(true);

        Intent resultIntent = new Intent(this, TransportActivity.class);
        resultIntent.putExtra("step", 2);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification opens TransportActivity at step 2 in a fresh task.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        builder.setProgress(100, 1, false);
        notificationBuilder = builder;
        notificationManager.notify(1, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The super call lets LifecycleService dispatch its lifecycle events before the binder is
        // returned.
        super.onBind(intent);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        executor = Executors.newFixedThreadPool(2);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; the sound is cleared so frequent progress updates
            // stay silent.
            NotificationChannel channel = new NotificationChannel("NotifyTransport",
                    "NotifyTransport", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        // Runs on the main looper, so messages posted from the reader, executor and USB callbacks
        // all reach the listener on the UI thread.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                    // Returning false after destroy keeps late messages from reaching the
                    // listener.
                    return false;
                }
                try {
                    // while a transfer runs, refresh the progress every 200 ms
                    if (transferState.isRunning() && 39 == msg.what) {
                        transferState.updateProgress();
                        handler.removeMessages(39);
                        handler.sendEmptyMessageDelayed(39, 200);
                        TransportService.this.updateNotificationProgress();
                    }
                    if (messageListener != null) {
                        messageListener.onMessage(msg);
                    }
                } catch (Exception e) {
                    Log.e("TransportService", "handle error what=" + msg.what);
                    e.printStackTrace();
                }
                return true;
            }
        });

        usbManager = new UsbAdbDeviceManager(this);
        usbManager.register(this);
        usbManager.setOnConnectListener(new ConnectListener() {

            @Override
            public void onConnected(AdbUsbConnection connection) {
                // Message 2 reports the connection before the streams are opened on it.
                handler.obtainMessage(2).sendToTarget();
                Log.d("TransportService", "adb connected");
                connectTransport();
            }

            @Override
            public void onConnectFailed() {
                // A failed connect or a disconnect stops any transfer before the UI gets message 3
                // or 4.
                cleanupTransfer();
                handler.obtainMessage(3).sendToTarget();

            }

            @Override
            public void onDisconnected() {
                cleanupTransfer();
                handler.obtainMessage(4).sendToTarget();
            }
        });

        usbManager.setOnUsbDevicesListener(new UsbDeviceListener() {
            @Override
            public void onDeviceDetached(UsbDevice device) {
                cleanupTransfer();
                Message msg = handler.obtainMessage(6);
                // obj tells the UI whether any device is still present after the detach.
                msg.obj = usbManager.hasDevice();
                msg.sendToTarget();
            }

            @Override
            public void onPermissionResult(boolean granted) {
                Message msg = handler.obtainMessage(9);
                msg.obj = granted;
                msg.sendToTarget();
            }

            @Override
            public void onDeviceAttached(UsbDevice device) {
                Message msg = handler.obtainMessage(5);
                msg.obj = usbManager.hasDevice();
                msg.sendToTarget();
            }

            @Override
            public void onUsbStateChanged(Intent intent) {
                boolean hasDevice = usbManager.hasDevice();
                Message msg = handler.obtainMessage(8);
                msg.obj = hasDevice;
                msg.sendToTarget();
            }
        });
        System.setProperty("IsRunTransport","false");
    }

    public class ServiceBinder extends Binder {
        public TransportService getService() {
            return TransportService.this;
        }
    }

    /**
     * The reader is started before the streams so its queue exists when the VideoStream is built
     * on it. LooperThread drives both streams and sends message 37 when it completes.
     */
    public void connectTransport() {
        AdbUsbConnection connection = usbManager.getConnection();
        if (readerThread == null) {
            readerThread = new PacketReaderThread();
            readerThread.start();
        }
        fileSender = new transfer.FileStream(connection, getApplicationContext());

        // received buffers are queued for the reader thread
        tcpClient = new transfer.VideoStream(connection, 9192, readerThread.packetQueue);
        new LooperThread()
                .addStream(fileSender)
                .addStream(tcpClient)
                .setCallback(new CompletionListener() {
                    @Override
                    public void onComplete() {
                        handler.obtainMessage(37).sendToTarget();
                    }
                })
                .start();
    }

    public transfer.TransferTask getFileListState() {
        return transferState;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow also interrupts a running pull or request task.
        executor.shutdownNow();
        System.setProperty("IsRunTransport","false");
    }

    /**
     * Runs startNextFile on the executor, so callers such as onClosed never run it on their own
     * thread.
     */
    public void scheduleNextFile() {
        runOnExecutor(this::startNextFile);
    }
}
