package stream;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import codec.VideoDecoder;
import packet.FramePacket;
import packet.Packet;

/**
 * Turns the video stream into packets: 1 device info, 2 frame, 4 reply.
 */
public class PacketDecoder {

    public final transfer.PacketDecoder framer = new transfer.PacketDecoder();

    public PacketDecoder(VideoDecoder decoder) {
    }

    /**
     * Returns null until a whole message has arrived. A message that can't be read gives a Packet
     * of type -1; one whose length is bad also drops the rest of buffer.
     */
    public Packet readPacket(ByteBuffer buffer) {
        try {
            ByteBuffer message = framer.decode(buffer);
            if (message == null) return null;
            switch (message.getInt()) {
                case 1:
                    return new DeviceInfo(message.getInt(), message.getInt());
                case 2:
                    return new FramePacket(message);
                case 4:
                    return new ReplyPacket(message.slice());
                default:
                    return new Packet(-1);
            }
        } catch (IllegalStateException | BufferUnderflowException e) {
            reset();
        }
        buffer.position(buffer.limit());
        return new Packet(-1);
    }

    public boolean hasMore(ByteBuffer buffer) {
        return framer.hasMore(buffer);
    }

    public void reset() {
        framer.reset();
    }
}
