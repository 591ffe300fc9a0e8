package transfer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One file on the phone, as the file service describes it: index, size, path.
 */
public class TransferItem {

    public final int index;
    public final long size;
    public final String path;
    public final String name;
    public long receivedBytes;
    public float progress;
    public boolean started;

    /**
     * Reads an int index, a long size, then the path as an int byte count and UTF-8 bytes.
     */
    public TransferItem(ByteBuffer buffer) {
        index = buffer.getInt();
        size = buffer.getLong();
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        path = new String(bytes, StandardCharsets.UTF_8);
        name = path.substring(path.lastIndexOf('/') + 1);
    }

    public void markStarted() {
        started = true;
    }

    public void updateProgress() {
        progress = size > 0 ? Math.min(1f, receivedBytes * 1f / size) : 1f;
    }

    public float getProgressFraction() {
        return progress;
    }

    public boolean isCompleted() {
        return started && receivedBytes >= size;
    }

    @Override
    public String toString() {
        return "TransferItem{index=" + index + ", size=" + size + ", path=" + path + '}';
    }
}
