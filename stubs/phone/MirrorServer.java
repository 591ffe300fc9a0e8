/*
 * Acts as the device-side mirroring server. After a screen-size header, a second thread sends a
 * frame every 40 ms while streaming and the screen are on. A codec-config frame, made of a
 * generated SPS and a fixed PPS, comes first, and again whenever streaming restarts or the phone
 * turns; then comes one IDR unit followed by non-IDR units. The reading loop records each control,
 * switches streaming on message 3 and answers status requests (5003).
 */
package phone;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * The stand-in server's mirroring part, on tcp:9191: it sends the device info, then a codec-config
 * frame and frames for its screen size, scaled to the larger side the app asked for, and turns
 * when the phone does. It keeps every message the app sends in Phone.controls, switches the
 * stream on and off (3), and answers a status request (5003) with the count and total size of the
 * files in the phone's storage folder.
 */
public class MirrorServer extends Server {

    public static final int PORT = 9191;
    public static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    public final int maxSize;
    public volatile boolean streaming = true;
    public volatile boolean configSent;

    public MirrorServer(Phone phone, Shell shell, List<String> args) {
        super(phone, shell, PORT);
        maxSize = args.size() > 1 ? Integer.parseInt(args.get(1)) : 0;
    }

    @Override
    public void serve(Client client, DataInputStream in) throws IOException {
        int[] screen = phone.screen();
        client.send(1, ByteBuffer.allocate(8).putInt(screen[0]).putInt(screen[1]).flip());
        Thread frames = new Thread(() -> sendFrames(client), "phone-frames");
        frames.setDaemon(true);
        frames.start();
        while (!stopped()) {
            ByteBuffer message = read(in);
            int type = message.getInt();
            phone.controls.add(new Phone.Control(type, message.slice()));
            if (type == 3) {
                streaming = message.getInt() == 1;
                configSent = false;
            } else if (type == 5003) {
                long size = 0;
                List<File> files = phone.storageFiles();
                for (File file : files) size += file.length();
                client.send(4, ByteBuffer.allocate(20).putInt(5003).putInt(5000).putInt(files.size()).putLong(size).flip());
            }
        }
    }

    public void sendFrames(Client client) {
        boolean landscape = false;
        for (int count = 0; !stopped() && !client.closed; count++) {
            if (streaming && phone.screenOn) {
                if (!configSent || landscape != phone.landscape) {
                    landscape = phone.landscape;
                    int[] size = videoSize(landscape);
                    byte[] sps = sps(size[0], size[1]);
                    byte[] config = Arrays.copyOf(sps, sps.length + PPS.length);
                    System.arraycopy(PPS, 0, config, sps.length, PPS.length);
                    frame(client, 2, landscape, config);
                    configSent = true;
                    count = 0;
                }
                // an IDR picture first, then others, each one NAL unit
                frame(client, count == 0 ? 1 : 0, landscape, new byte[]{0, 0, 0, 1, (byte) (count == 0 ? 0x65 : 0x41), (byte) count, 0x10, 0x20});
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void frame(Client client, int frameType, boolean landscape, byte[] data) {
        client.send(2, ByteBuffer.allocate(8 + data.length).putInt(frameType).putInt(landscape ? 1 : 0).put(data).flip());
    }

    /**
     * The screen scaled so its larger side is at most maxSize, each side a multiple of 8.
     */
    public int[] videoSize(boolean landscape) {
        int[] screen = {phone.width, phone.height};
        int larger = Math.max(screen[0], screen[1]);
        int scale = maxSize > 0 && maxSize < larger ? maxSize : larger;
        int w = screen[0] * scale / larger & ~7, h = screen[1] * scale / larger & ~7;
        return landscape ? new int[]{h, w} : new int[]{w, h};
    }

    /**
     * A baseline H.264 sequence parameter set for a picture of width x height.
     */
    public static byte[] sps(int width, int height) {
        BitWriter bits = new BitWriter();
        bits.write(66, 8);
        bits.write(0, 8);
        bits.write(31, 8);
        bits.ue(0);
        bits.ue(0);
        bits.ue(2);
        bits.ue(1);
        bits.write(0, 1);
        int mbWidth = (width + 15) / 16, mbHeight = (height + 15) / 16;
        bits.ue(mbWidth - 1);
        bits.ue(mbHeight - 1);
        bits.write(1, 1);
        bits.write(1, 1);
        boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
        bits.write(crop ? 1 : 0, 1);
        if (crop) {
            bits.ue(0);
            bits.ue((mbWidth * 16 - width) / 2);
            bits.ue(0);
            bits.ue((mbHeight * 16 - height) / 2);
        }
        bits.write(0, 1);
        bits.write(1, 1);
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        nal.write(0);
        nal.write(0);
        nal.write(0);
        nal.write(1);
        nal.write(0x67);
        int zeros = 0;
        for (byte b : bits.toByteArray()) {
            if (zeros >= 2 && (b & 0xff) <= 3) {
                nal.write(3);
                zeros = 0;
            }
            nal.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return nal.toByteArray();
    }

    public static class BitWriter {
        public final ByteArrayOutputStream out = new ByteArrayOutputStream();
        public int current, count;

        public void write(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
        }

        public void ue(int value) {
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            write(0, bits - 1);
            write(value + 1, bits);
        }

        public byte[] toByteArray() {
            if (count > 0) write(0, 8 - count);
            return out.toByteArray();
        }
    }
}
