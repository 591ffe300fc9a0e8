package transfer;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

import usb.adb.AdbPacket;
import usb.adb.AdbStream;
import usb.adb.AdbUsbConnection;
import usb.adb.BufferPools;

/**
 * A "tcp:<port>" stream to a server on the phone. Each received payload goes on the queue in write
 * mode; the reader flips it.
 */
public class VideoStream extends AdbStream {

    public final int port;
    public final BlockingQueue<ByteBuffer> queue;
    public boolean accepted;

    public VideoStream(AdbUsbConnection conn, int port, BlockingQueue<ByteBuffer> queue) {
        super(conn);
        this.port = port;
        this.queue = queue;
    }

    @Override
    public boolean start() {
        AdbPacket pkt = BufferPools.obtainPacket();
        // OPEN
        pkt.init(1313165391, localId, 0, "tcp:" + port);
        return connection.enqueueWrite(pkt);
    }

    @Override
    public boolean onPacket(AdbPacket pkt) {
        switch (pkt.getCommand()) {
            case 1497451343: // OKAY
                // The first OKAY accepts the stream, so the next step may start; later ones answer
                // our writes.
                if (!accepted) {
                    accepted = true;
                    pump();
                }
                break;
            case 1163154007: // WRTE
                try {
                    // Blocks while the reader is behind, which holds back the USB reader too.
                    queue.put(pkt.getPayload());
                } catch (InterruptedException e) {
                    return false;
                }
                break;
            case 1163086915: // CLSE
                close();
                break;
        }
        return true;
    }

    /**
     * Tells the phone the stream is closed, which ends its server.
     */
    public void release() {
        sendClose();
        queue.clear();
    }
}
