/*
 * Keeps reusable objects in static pools so the USB code allocates less. Byte buffers go into nine
 * power-of-two size classes from 4 KB to 1 MB, and there are also pools for ADB packets and for
 * USB requests, split by direction. Each obtain method takes an object from a pool and builds a
 * new one when the pool is empty, and each release method puts an object back; no pool has a size
 * limit. The pools are shared by every connection, which is why the connection constructor calls
 * closeRequests.
 */
package usb.adb;

import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class BufferPools {

    /**
     * A FIFO pool guarded by a fair lock. acquire takes the oldest item and returns null when the
     * pool is empty, in which case callers allocate.
     */
    public static class ObjectPool<T> {

        public LinkedList<T> items = new LinkedList<T>();
        public ReentrantLock lock = new ReentrantLock(true);

        /**
         * With check set, release scans the whole list and throws if the object is already pooled,
         * which catches a double release; the scan takes time in proportion to the pool size.
         */
        public void release(T obj, boolean check) {
            try {
                lock.lock();
                if(check) {
                    boolean contains = items.contains(obj);
                    if (contains) {
                        throw new RuntimeException("回收对象出错:" + obj.hashCode());
                    }
                }
                boolean add = items.add(obj);
                if (!add) {
                    Log.e("ObjectPool", "对象没有加入pool");
                }
            } finally {
                lock.unlock();
            }
        }

        public T acquire() {
            try {
                lock.lock();

                if (items.isEmpty()) {
                    return null;
                } else {
                    return items.removeFirst();
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Returns the live list, so any caller that changes it must hold lock, as closeRequests
         * does.
         */
        public LinkedList<T> getItems() {
            return items;
        }
    }


    public static final ObjectPool<ByteBuffer> pool4K = new ObjectPool<>();
    public static final ObjectPool<ByteBuffer> pool8K = new ObjectPool<>();
    public static final ObjectPool<ByteBuffer> pool16K = new ObjectPool<>();
    public static final ObjectPool<ByteBuffer> pool32K = new ObjectPool<>();
    public static final ObjectPool<ByteBuffer> pool64K = new ObjectPool<>();
    public static final ObjectPool<ByteBuffer> pool128K = new ObjectPool<>();
    public static final ObjectPool<ByteBuffer> pool256K = new ObjectPool<>();
    public static final ObjectPool<ByteBuffer> pool512K = new ObjectPool<>();
    public static final ObjectPool<ByteBuffer> pool1M = new ObjectPool<>();

    public static final ObjectPool<AdbPacket> packetPool = new ObjectPool<>();
    public static final ObjectPool<UsbRequest> outRequestPool = new ObjectPool<>();
    public static final ObjectPool<UsbRequest> inRequestPool = new ObjectPool<>();

    /**
     * Enables the duplicate check for request releases only; buffer releases never check.
     */
    public static boolean checkDuplicates = true;


    public static void closeRequests() {
        {
            // Closes and drops every pooled request, under the pool's lock.
            inRequestPool.lock.lock();
            try {
                Iterator<UsbRequest> requestItem = inRequestPool.getItems().iterator();
                while (requestItem.hasNext()) {
                    requestItem.next().close();
                    requestItem.remove();
                }
            } finally {
                inRequestPool.lock.unlock();
            }
        }
        {
            outRequestPool.lock.lock();
            try {
                Iterator<UsbRequest> requestItem = outRequestPool.getItems().iterator();
                while (requestItem.hasNext()) {
                    requestItem.next().close();
                    requestItem.remove();
                }
            } finally {
                outRequestPool.lock.unlock();
            }
        }
    }

    /**
     * A pooled packet is reset before reuse, and a new packet is returned as constructed.
     */
    public static AdbPacket obtainPacket() {
        AdbPacket packet = packetPool.acquire();
        if (packet == null) {
            packet = new AdbPacket();
        } else {
            packet.reset();
        }
        return packet;
    }

    /**
     * Rounds the request up to the smallest class that fits. For example, 5000 bytes gives an 8 KB
     * buffer, any value up to 4096 (including zero or a negative value) gives 4 KB, and anything
     * above 1 MB throws.
     */
    public static ByteBuffer obtainBuffer(int capacity) {
        if (capacity <= 4 * 1024) {
            return obtainFromPool(pool4K, 4 * 1024);
        } else if (capacity <= 8 * 1024) {
            return obtainFromPool(pool8K, 8 * 1024);
        } else if (capacity <= 16 * 1024) {
            return obtainFromPool(pool16K, 16 * 1024);
        } else if (capacity <= 32 * 1024) {
            return obtainFromPool(pool32K, 32 * 1024);
        } else if (capacity <= 64 * 1024) {
            return obtainFromPool(pool64K, 64 * 1024);
        } else if (capacity <= 128 * 1024) {
            return obtainFromPool(pool128K, 128 * 1024);
        } else if (capacity <= 256 * 1024) {
            return obtainFromPool(pool256K, 256 * 1024);
        } else if (capacity <= 512 * 1024) {
            return obtainFromPool(pool512K, 512 * 1024);
        } else if (capacity <= 1024 * 1024) {
            return obtainFromPool(pool1M, 1024 * 1024);
        }
        throw new RuntimeException("obtainBuffer error, capacity is " + capacity);
    }

    /**
     * A reused buffer may have been left in another byte order, so it is set back to big-endian,
     * the default for a fresh ByteBuffer, and cleared to its full capacity.
     */
    public static ByteBuffer obtainFromPool(ObjectPool<ByteBuffer> pool, int capacity) {
        ByteBuffer byteBuffer = pool.acquire();
        if (byteBuffer == null) {
            byteBuffer = ByteBuffer.allocate(capacity);
        } else {
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
            byteBuffer.clear();
        }
        return byteBuffer;
    }

    /**
     * Only in-requests are handed out here; out-requests are pooled but never served from this
     * method.
     */
    public static UsbRequest obtainRequest() {
        return inRequestPool.acquire();
    }


    /**
     * The pool is chosen by exact capacity, so only buffers sized by obtainBuffer fit, and any
     * other capacity throws. clear resets position and limit but leaves the old bytes in place.
     */
    public static void releaseBuffer(ByteBuffer buffer) {
        buffer.clear();
        switch (buffer.capacity()) {
            case 4 * 1024:
                pool4K.release(buffer, false);
                return;
            case 8 * 1024:
                pool8K.release(buffer, false);
                return;
            case 16 * 1024:
                pool16K.release(buffer, false);
                return;
            case 32 * 1024:
                pool32K.release(buffer, false);
                return;
            case 64 * 1024:
                pool64K.release(buffer, false);
                return;
            case 128 * 1024:
                pool128K.release(buffer, false);
                return;
            case 256 * 1024:
                pool256K.release(buffer, false);
                return;
            case 512 * 1024:
                pool512K.release(buffer, false);
                return;
            case 1024 * 1024:
                pool1M.release(buffer, false);
                return;
            default:
                throw new RuntimeException("releaseBuffer error, capacity is " + buffer.capacity());
        }
    }

    public static void releaseInRequest(UsbRequest usbRequest) {
        inRequestPool.release(usbRequest, checkDuplicates);
    }

    public static void releaseOutRequest(UsbRequest usbRequest) {
        outRequestPool.release(usbRequest, checkDuplicates);
    }
}
