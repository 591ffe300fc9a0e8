package phone;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * One stream on the phone's side, as adbd keeps it: data from the host arrives in onData, and
 * write sends WRTE packets, each after the host's OKAY for the one before.
 */
public abstract class PhoneSocket {

    public Adbd adbd;
    public int id;
    public int hostId;
    public volatile boolean closed;
    public final Semaphore ready = new Semaphore(1);

    /**
     * Runs on adbd's thread, so it must not block.
     */
    public abstract void onData(byte[] data);

    public void start() {
    }

    /**
     * The stream ended, from either side.
     */
    public void onClose() {
    }

    public boolean write(byte[] data) {
        for (int at = 0; at < data.length; at += adbd.maxData) {
            try {
                while (!ready.tryAcquire(50, TimeUnit.MILLISECONDS)) {
                    if (closed) return false;
                }
            } catch (InterruptedException e) {
                return false;
            }
            if (closed) return false;
            adbd.send(Adbd.WRTE, id, hostId, Arrays.copyOfRange(data, at, Math.min(data.length, at + adbd.maxData)));
        }
        return true;
    }

    public void okay() {
        ready.release();
    }

    /**
     * The service ended: the host is told with CLSE, as adbd does, once it took the last packet.
     */
    public void close() {
        try {
            ready.tryAcquire(1, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        if (adbd.sockets.remove(id, this)) {
            closed = true;
            adbd.send(Adbd.CLSE, id, hostId, new byte[0]);
            onClose();
        }
    }

    /**
     * The host closed the stream; adbd answers with its own CLSE.
     */
    public void closedByHost() {
        closed = true;
        adbd.send(Adbd.CLSE, id, hostId, new byte[0]);
        onClose();
    }
}
