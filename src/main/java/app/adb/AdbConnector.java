/*
 * Opens the ADB session: start() runs a thread that prepares the PacketDispatcher, queues a CNXN
 * packet carrying the host feature banner, then either calls awaitAck or, with autoConnect off,
 * sleeps 300 ms and reports failure if no device reply came. onPacket handles the device's CNXN
 * reply: a payload starting with "device:" marks the connection connected, sets deviceFound and
 * tells the listener. Commands go through dispatchCommand to a dispatcher built on the same
 * connection.
 */
package app.adb;

import android.util.Log;

import dispatch.PacketDispatcher;
import usb.adb.AdbPacket;
import usb.adb.AdbStream;
import usb.adb.AdbUsbConnection;
import usb.adb.BufferPools;
import usb.adb.ConnectListener;

public class AdbConnector extends AdbStream {

    public ConnectListener listener;
    public PacketDispatcher dispatcher;

    /**
     * deviceFound is set only by onPacket on a "device:" reply and is read by the timeout check in
     * start's thread.
     */
    public boolean deviceFound, autoConnect = true;
    public Thread checkThread;

    public AdbConnector(AdbUsbConnection conn) {
        super(conn);
        dispatcher = new PacketDispatcher(conn);
    }

    /**
     * connect adb
     *
     * @return whether the packet was queued for writing
     */
    public final boolean connectAdb() {
        String banner = "host::features=fixed_push_symlink_timestamp,apex,fixed_push_mkdir,stat_v2,abb_exec,cmd,abb,shell_v2";
        AdbPacket packet = BufferPools.obtainPacket();
        // CNXN
        packet.init(1314410051, 16777217, 16384, banner);
        // The counter rises only after the write is queued, so a failed write leaves it unchanged
        // and maybeAutoConnect will not acknowledge for it.
        if (!connection.enqueueWrite(packet)) return false;
        ackCounter.getAndIncrement();
        return true;
    }

    public boolean dispatchCommand(AdbPacket packet) {
        maybeAutoConnect();
        return dispatcher.dispatch(packet);
    }

    public void maybeAutoConnect() {
        // Acknowledges only while autoConnect is on and the count is exactly 1; both
        // dispatchCommand and an incoming CNXN reply pass through here.
        if (autoConnect && ackCounter.get() == 1)
            acknowledge();
    }

    @Override
    public boolean onPacket(AdbPacket pkt) {
        // CNXN
        if (pkt.getCommand() == 1314410051) {
            maybeAutoConnect();
            String response = pkt.getPayloadString();
            if (response.startsWith("device:")) {
                connection.setConnected(true);
                connection.logDebug(response);
                deviceFound = true;
                // The listener is called without a null check, so setOnConnectListener must run
                // before a device reply can arrive.
                listener.onConnected(connection);
            }
        }
        return true;
    }

    @Override
    public void close() {
        super.close();
        // Reads the field once so the interrupt and the reset act on the same thread object.
        Thread thread = checkThread;
        if (thread != null) {
            thread.interrupt();
            checkThread = null;
        }
    }

    @Override
    public boolean start() {
        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                dispatcher.prepare();
                connectAdb();
                if (autoConnect) {
                    awaitAck();
                } else {
                    try {
                        // timeout
                        Thread.sleep(300L);
                        if (!deviceFound) {
                            connection.logDebug("ADB server not response timeout ");
                            connection.setConnected(false);
                            if (listener != null) listener.onConnectFailed();
                        }
                    } catch (InterruptedException ignored) {
                        Log.w("ConnectADB", "connect check thread interrupted");
                    }
                }
            }
        });
        checkThread.start();
        return true;
    }

    public void setOnConnectListener(ConnectListener listener) {
        this.listener = listener;
    }
}
