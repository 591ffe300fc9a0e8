package app.adb;

import usb.adb.AdbPacket;
import usb.adb.AdbStream;
import usb.adb.AdbUsbConnection;
import usb.adb.BufferPools;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Opens an ADB "tcp:<port>" stream and a local SocketChannel to the same port number.
 */
public class TcpForwarder extends AdbStream implements Runnable{

    public final int port;

    public final Thread thread;

    public TcpForwarder(AdbUsbConnection conn, int port) {
        super(conn);
        this.port = port;
        thread = new Thread(this);
    }

    @Override
    public boolean onPacket(AdbPacket pkt) {
        switch (pkt.getCommand()) {
            case 1163154007: // WRTE
                connection.logDebug(pkt.getPayloadString());
                break;
            case 1497451343: // OKAY
                connection.logDebug("okay");
                acknowledge();
                break;
            // Unlike the shell streams, CLSE closes and unregisters at once, with no state steps.
            case 1163086915: // CLSE
                sendClose();
                connection.unregisterStream(this);
                break;
        }
        return true;
    }

    @Override
    public boolean start() {
        AdbPacket pkt = BufferPools.obtainPacket();
        // OPEN
        pkt.init(1313165391, localId, 0, "tcp:" + port);
        // The counter is raised and the thread started only when the OPEN was queued; otherwise
        // start() returns false.
        if (!connection.enqueueWrite(pkt)) return false;
        ackCounter.getAndIncrement();
        thread.start();
        return true;
    }

    @Override
    public void run() {
        // Waits for the OKAY to the OPEN that start() sent.
        awaitAck();
        // try-with-resources closes the channel when the loop ends on closed or an IOException;
        // a failed connect also closes the ADB stream.
        try (SocketChannel socketChannel = SocketChannel.open()) {
            socketChannel.connect(new InetSocketAddress(port));
            ByteBuffer buffer = ByteBuffer.allocate(16384);
            while (!closed) {
                buffer.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // nothing to forward to: the ADB stream is closed too
            sendClose();
            close();
        }
    }

    public final boolean connectTcp(){
        AdbPacket pkt = BufferPools.obtainPacket();
        // OPEN
        pkt.init(1313165391, localId, 0, "tcp:" + port);
        if (!connection.enqueueWrite(pkt)) return false;
        ackCounter.getAndIncrement();
        return true;
    }
}
