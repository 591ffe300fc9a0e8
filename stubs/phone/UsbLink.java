package phone;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/**
 * Stand-in for the USB cable between the app's opened device and the phone: the host's bulk OUT
 * transfers go to the phone's adbd, and the phone's transfers complete the host's queued IN
 * requests, one transfer a request.
 */
public class UsbLink {

    public final Phone phone;
    public final ArrayDeque<byte[]> toHost = new ArrayDeque<>();
    public UsbRequest pendingRequest;
    public ByteBuffer pendingBuffer;
    /**
     * closed: the app closed its connection; dropped: the cable is gone.
     */
    public boolean closed, dropped;
    /**
     * A header whose payload the next OUT transfer carries.
     */
    public byte[] header;

    public UsbLink(Phone phone) {
        this.phone = phone;
    }

    public synchronized boolean queue(UsbRequest request, ByteBuffer buffer) {
        if (closed) return false;
        pendingRequest = request;
        pendingBuffer = buffer;
        notifyAll();
        return true;
    }

    /**
     * Blocks until the queued request completes: filled with the phone's next transfer, or left
     * empty when the cable is gone. Returns null once the app closed the connection.
     */
    public synchronized UsbRequest requestWait() {
        while (!closed && (pendingRequest == null || (!dropped && toHost.isEmpty()))) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        if (closed) return null;
        UsbRequest request = pendingRequest;
        pendingRequest = null;
        if (!dropped) {
            byte[] transfer = toHost.poll();
            pendingBuffer.put(transfer, 0, Math.min(transfer.length, pendingBuffer.remaining()));
        }
        return request;
    }

    /**
     * One ADB message: its header and, when it has one, its payload as a second transfer.
     */
    public synchronized boolean toHost(byte[] header, byte[] payload) {
        if (closed || dropped) return false;
        toHost.add(header);
        if (payload.length > 0) toHost.add(payload);
        notifyAll();
        return true;
    }

    /**
     * One bulk OUT transfer: a 24-byte header, or the payload it announced.
     */
    public int fromHost(byte[] data, int offset, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        synchronized (this) {
            if (closed || dropped) return -1;
            if (header == null) {
                int dataLength = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(12);
                if (dataLength > 0) {
                    header = bytes;
                    return length;
                }
                phone.adbd.fromHost(this, bytes, new byte[0]);
            } else {
                phone.adbd.fromHost(this, header, bytes);
                header = null;
            }
        }
        return length;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
        phone.adbd.linkClosed(this);
    }

    public synchronized void drop() {
        dropped = true;
        notifyAll();
        phone.adbd.linkClosed(this);
    }
}
