package codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * H.264 decoding on a MediaCodec that draws to a Surface.
 */
public class VideoDecoder {

    public MediaCodec codec;
    public volatile boolean paused;
    public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /**
     * Starts a new decoder for frames of frameWidth x frameHeight. width and height, the size the
     * session asked for, bound the largest frame it must take after a turn.
     */
    public synchronized void configure(Surface surface, int width, int height, int frameWidth, int frameHeight) {
        release();
        int max = Math.max(Math.max(width, height), Math.max(frameWidth, frameHeight));
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, frameWidth, frameHeight);
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, max);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, max);
        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, surface, null, 0);
            codec.start();
        } catch (Exception e) {
            Log.e("VideoDecoder", "configure error " + e);
            codec = null;
        }
    }

    /**
     * Feeds one frame and renders every decoded picture; frames are dropped while paused.
     */
    public synchronized void decode(byte[] data, int offset, int length, long presentationTimeUs, int flags) {
        if (paused || codec == null) return;
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(data, offset, length);
            codec.queueInputBuffer(index, 0, length, presentationTimeUs, flags);
        }
        int out;
        while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0) {
            codec.releaseOutputBuffer(out, true);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }
}
