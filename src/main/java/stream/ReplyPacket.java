package stream;

import java.nio.ByteBuffer;

import packet.Packet;

/**
 * The server's answer to a request; the payload starts with the request id and the answer type.
 */
public class ReplyPacket extends Packet {

    public final ByteBuffer payload;

    public ReplyPacket(ByteBuffer payload) {
        super(4);
        this.payload = payload;
    }

    public ByteBuffer getPayload() {
        return payload;
    }
}
