package usb.adb;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 数据流对象
 */
public abstract class AdbStream {

    /**
     * local Id
     */
    public int localId;
    /**
     * 远程设备 Id
     */
    public int remoteId;
    /**
     * true if the stream has been closed.
     */
    public boolean closed;
    /**
     * 用于等待
     */
    public final ReentrantLock lock = new ReentrantLock(true);
    public final Condition condition = lock.newCondition();
    /**
     * Acks received, and acks taken by awaitAck: one that arrives before its wait is kept for it.
     */
    public int receivedAcks, awaitedAcks;
    /**
     * 回执计数器
     */
    public final AtomicInteger ackCounter;

    /**
     * USB 连接对象
     */
    public final AdbUsbConnection connection;

    /**
     * Registering here assigns localId and makes the stream reachable by incoming packets before
     * the subclass constructor finishes.
     */
    public AdbStream(AdbUsbConnection connection) {
        this.connection = connection;
        this.localId = this.connection.registerStream(this);
        this.ackCounter = new AtomicInteger(0);
    }

    /**
     * Called by the connection when the stream is forceably removed from the connection.
     */
    final void markClosed() {
        closed = true;
        onClosed();
    }

    public int getLocalId() {
        return localId;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * 回执加1
     */
    public void acknowledge() {
        lock.lock();
        try {
            ackCounter.getAndIncrement();
            receivedAcks++;
            condition.signal();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 唤醒下一个
     */
    public void pump() {
        // Does nothing until the stream has been added to a LooperThread; otherwise it moves that
        // thread on to its next stream.
        if (link != null) {
            link.scheduleNext();
        }
    }

    public abstract boolean start();

    public void onClosed() {

    }

    /**
     * Unregistering also marks the stream closed and runs onClosed, inside the connection's
     * streams lock.
     */
    public void close() {
        connection.unregisterStream(this);
    }

    public boolean onPacket(AdbPacket p) {
        return true;
    }

    public void sendClose() {
        AdbPacket packet = BufferPools.obtainPacket();
        // A_CLSE
        packet.setHeader(1163086915, localId, remoteId);
        connection.enqueueWrite(packet);
    }

    public void sendOkay() {
        AdbPacket packet = BufferPools.obtainPacket();
        // A_OKAY
        packet.setHeader(1497451343, localId, remoteId);
        connection.enqueueWrite(packet);
    }

    public LooperThread link;

    public void setLink(LooperThread link) {
        this.link = link;
    }

    public void setRemoteId(int remoteId) {
        // Only the first non-zero id sticks, so the A_OKAY that arrives for every write cannot
        // change it later.
        if (this.remoteId == 0) {
            this.remoteId = remoteId;
        }
    }

    /**
     * 等待回执
     */
    public void awaitAck() {
        // Waits for an ack that no earlier wait took, checking every 16 ms whether the stream was
        // closed; the answer to a request may come before its wait starts.
        lock.lock();
        try {
            while (!closed && receivedAcks <= awaitedAcks) {
                // 等待16ms
                condition.await(16L, TimeUnit.MILLISECONDS);
            }
            awaitedAcks++;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    public boolean writeString(String dataStr) {
        // Encodes with the platform default charset.
        byte[] data = dataStr.getBytes();
        return this.writeBytes(data);
    }

    public boolean write(ByteBuffer buffer) {
        AdbPacket packet = BufferPools.obtainPacket();
        // A_WRTE
        packet.setHeaderBuffer(1163154007, localId, remoteId, buffer);
        return connection.enqueueWrite(packet);
    }

    public boolean writeBytes(byte[] data) {
        return writeBytesLen(data, data.length);
    }

    public boolean writeBytesLen(byte[] data, int len) {
        AdbPacket packet = BufferPools.obtainPacket();
        // A_WRTE
        packet.setHeaderBytes(1163154007, localId, remoteId, data, 0, len);
        return connection.enqueueWrite(packet);
    }

}
