package host;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's phone's hardware H.264 decoder, on Robolectric's ShadowMediaCodec: it
 * keeps each configuration and each access unit it is fed, for the run to read, and gives an
 * empty picture for each.
 */
public class HostDecoder implements ShadowMediaCodec.CodecConfig.Codec {

    public static final List<MediaFormat> configured = new CopyOnWriteArrayList<>();
    public static final List<Surface> surfaces = new CopyOnWriteArrayList<>();
    public static final List<byte[]> decoded = new CopyOnWriteArrayList<>();

    public static void install() {
        configured.clear();
        surfaces.clear();
        decoded.clear();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(512 * 1024, 0, new HostDecoder()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        configured.add(format);
        surfaces.add(surface);
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        byte[] unit = new byte[in.remaining()];
        in.get(unit);
        decoded.add(unit);
    }
}
