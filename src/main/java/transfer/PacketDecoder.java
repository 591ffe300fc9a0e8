package transfer;

import java.nio.ByteBuffer;

/**
 * Splits a byte stream into messages, each a big-endian int length and that many bytes. A message
 * may span several buffers.
 */
public class PacketDecoder {

    /**
     * Larger than any message the phone sends.
     */
    public static final int MAX_LENGTH = 16 * 1024 * 1024;

    public final ByteBuffer length = ByteBuffer.allocate(4);

    /**
     * The message being filled, null while its length is read.
     */
    public ByteBuffer body;

    /**
     * Returns the next whole message, positioned at its type, or null when buffer ends first.
     * A length that holds no type, or more than MAX_LENGTH, throws IllegalStateException.
     */
    public ByteBuffer decode(ByteBuffer buffer) {
        if (body == null) {
            while (length.hasRemaining() && buffer.hasRemaining()) {
                length.put(buffer.get());
            }
            if (length.hasRemaining()) return null;
            int len = length.getInt(0);
            length.clear();
            if (len < 4 || len > MAX_LENGTH) {
                throw new IllegalStateException("bad packet length " + len);
            }
            body = ByteBuffer.allocate(len);
        }
        int n = Math.min(body.remaining(), buffer.remaining());
        body.put(buffer.array(), buffer.arrayOffset() + buffer.position(), n);
        buffer.position(buffer.position() + n);
        if (body.hasRemaining()) return null;
        ByteBuffer message = body;
        body = null;
        message.flip();
        return message;
    }

    public boolean hasMore(ByteBuffer buffer) {
        return buffer.hasRemaining();
    }

    public void reset() {
        length.clear();
        body = null;
    }
}
