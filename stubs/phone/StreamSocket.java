package phone;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A stream whose service reads what the host sends as an InputStream, on a thread of its own; the
 * stream is closed when the service returns.
 */
public abstract class StreamSocket extends PhoneSocket implements Runnable {

    public final String name;
    public final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    public final DataInputStream in = new DataInputStream(new InputStream() {
        byte[] chunk = new byte[0];
        int at;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // A zero-length read still waits here until data arrives or the stream ends, where the
            // InputStream contract returns 0 at once.
            while (at == chunk.length) {
                if (closed && received.isEmpty()) return -1;
                try {
                    byte[] next = received.poll(50, TimeUnit.MILLISECONDS);
                    if (next != null) {
                        chunk = next;
                        at = 0;
                    }
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            int n = Math.min(len, chunk.length - at);
            System.arraycopy(chunk, at, b, off, n);
            at += n;
            return n;
        }
    });

    public StreamSocket(String name) {
        this.name = name;
    }

    public abstract void serve(DataInputStream in) throws IOException;

    @Override
    public void start() {
        Thread thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onData(byte[] data) {
        received.add(data);
    }

    @Override
    public void run() {
        try {
            serve(in);
        } catch (IOException ignored) {
        } finally {
            close();
        }
    }
}
