package phone;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for adbd's sync: service, as far as the app uses it: RECV sends the file as DATA
 * chunks of at most 64 KiB and DONE, or FAIL; QUIT or any other request ends the session.
 * Requests are read as adbd reads them: an 8-byte header, then the path length it gives. Replies
 * go out as adbd sends a service's output: one byte stream cut into packets of its maxData, so a
 * reply's header may start in one packet and end in the next.
 */
public class Sync extends StreamSocket {

    public static final int MAX_CHUNK = 64 * 1024;
    public final Phone phone;
    public final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public Sync(Phone phone) {
        super("phone-sync");
        this.phone = phone;
    }

    public static int tag(String name) {
        return ByteBuffer.wrap(name.getBytes(StandardCharsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Override
    public void serve(DataInputStream in) throws IOException {
        while (true) {
            int id = Integer.reverseBytes(in.readInt());
            byte[] path = new byte[Integer.reverseBytes(in.readInt())];
            in.readFully(path);
            if (id != tag("RECV")) {
                phone.log(id == tag("QUIT") ? "sync: QUIT" : "sync: bad request");
                if (id != tag("QUIT")) reply(tag("FAIL"), "unknown command".getBytes(StandardCharsets.UTF_8), 15, true);
                return;
            }
            phone.log("sync: RECV " + new String(path, StandardCharsets.UTF_8));
            try (InputStream file = new FileInputStream(phone.file(new String(path, StandardCharsets.UTF_8)))) {
                byte[] chunk = new byte[MAX_CHUNK];
                for (int n; (n = file.read(chunk)) > 0; ) {
                    reply(tag("DATA"), chunk, n, phone.holdStorage);
                    while (phone.holdStorage && !closed) SystemClock.sleep(10);
                }
                reply(tag("DONE"), new byte[0], 0, true);
            } catch (IOException e) {
                byte[] message = "open failed: No such file or directory".getBytes(StandardCharsets.UTF_8);
                reply(tag("FAIL"), message, message.length, true);
                return;
            }
        }
    }

    /**
     * Sends the whole packets the output holds now, or all of it when flushed.
     */
    public void reply(int id, byte[] data, int length, boolean flush) {
        ByteBuffer message = ByteBuffer.allocate(8 + length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(id).putInt(length).put(data, 0, length);
        pending.write(message.array(), 0, message.capacity());
        byte[] output = pending.toByteArray();
        int whole = flush ? output.length : output.length / adbd.maxData * adbd.maxData;
        write(Arrays.copyOf(output, whole));
        pending.reset();
        pending.write(output, whole, output.length - whole);
    }
}
