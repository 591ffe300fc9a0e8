/*
 * Tests PacketDecoder's framing of length-prefixed messages and FramePacket.parseSize on an H.264
 * sequence parameter set. message builds a frame from a 4-byte length, counting the type and body
 * but not itself, followed by the type and the body ints. The second test assembles an SPS bit by
 * bit with MirrorServer.BitWriter and checks the picture size parsed from it.
 */
package stream;

import org.junit.Test;

import java.nio.ByteBuffer;

import packet.FramePacket;
import packet.Packet;
import phone.MirrorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PacketDecoderTest {

    /**
     * For message(1, 1080, 1920) this gives 16 bytes with the length field set to 12.
     */
    static ByteBuffer message(int type, int... body) {
        ByteBuffer b = ByteBuffer.allocate(8 + body.length * 4);
        b.putInt(4 + body.length * 4).putInt(type);
        for (int v : body) b.putInt(v);
        b.flip();
        return b;
    }

    @Test
    public void keepsAMessageSplitAcrossBuffersAndMarksUnreadableOnes() {
        PacketDecoder decoder = new PacketDecoder(null);
        ByteBuffer info = message(1, 1080, 1920);
        // The first 6 bytes hold the length and half the type, so no packet comes out until the
        // other 10 bytes arrive.
        ByteBuffer first = ByteBuffer.wrap(info.array(), 0, 6).slice();
        ByteBuffer rest = ByteBuffer.wrap(info.array(), 6, 10).slice();
        assertNull(decoder.readPacket(first));
        assertFalse(decoder.hasMore(first));
        DeviceInfo read = (DeviceInfo) decoder.readPacket(rest);
        assertEquals(1920, read.getHeight());

        // two messages in one buffer; an unknown type is -1 and the next still reads
        ByteBuffer both = ByteBuffer.allocate(28);
        both.put(message(9, 7)).put(message(1, 10, 20)).flip();
        // 28 bytes hold a 12-byte and a 16-byte message back to back.
        assertEquals(-1, decoder.readPacket(both).type);
        assertTrue(decoder.hasMore(both));
        assertEquals(1, decoder.readPacket(both).type);

        // a length that holds no type is unreadable; the decoder starts afresh after it
        Packet bad = decoder.readPacket(ByteBuffer.wrap(new byte[]{0, 0, 0, 2, 1, 2, 3, 4}));
        assertEquals(-1, bad.type);
        assertEquals(1, decoder.readPacket(message(1, 10, 20)).type);
    }

    @Test
    public void readsTheSizeOfAHighProfileSequenceParameterSet() {
        MirrorServer.BitWriter bits = new MirrorServer.BitWriter();
        bits.write(100, 8);
        bits.write(0, 8);
        bits.write(0, 8); // level 0 puts 00 00 03 into the NAL
        bits.ue(0);
        bits.ue(1); // chroma 4:2:0
        bits.ue(0);
        bits.ue(0);
        bits.write(0, 1);
        bits.write(1, 1); // scaling matrices present: one list sent, with deltas
        bits.write(1, 1);
        for (int i = 0; i < 16; i++) bits.ue(i == 0 ? 2 : 0);
        for (int i = 1; i < 8; i++) bits.write(0, 1);
        bits.ue(0);
        bits.ue(0); // picture order count type 0
        bits.ue(2);
        bits.ue(3);
        bits.write(0, 1);
        // The width is stored in 16-pixel macroblocks minus one: (119 + 1) * 16 = 1920.
        bits.ue(119); // 1920 wide
        // (67 + 1) * 16 = 1088.
        bits.ue(67); // 1088 high, cropped to 1080
        bits.write(1, 1);
        bits.write(1, 1);
        bits.write(1, 1);
        bits.ue(0);
        bits.ue(0);
        bits.ue(0);
        // With frame_mbs_only set and 4:2:0 chroma, each crop unit is 2 rows, so a bottom crop of
        // 4 removes 8 rows: 1088 - 8 = 1080.
        bits.ue(4);
        bits.write(0, 1);
        // The RBSP stop bit.
        bits.write(1, 1);
        byte[] rbsp = bits.toByteArray();
        ByteBuffer nal = ByteBuffer.allocate(rbsp.length + 16);
        // Start code, SPS NAL header 0x67, profile 100, constraints 0, then level 0 followed by
        // the emulation-prevention byte 3; this replaces the first three RBSP bytes.
        nal.put(new byte[]{0, 0, 0, 1, 0x67, 100, 0, 0, 3});
        nal.put(rbsp, 3, rbsp.length - 3);
        // A following PPS NAL (0x68), so the parser has to stop the SPS at the next start code.
        nal.put(new byte[]{0, 0, 0, 1, 0x68, 1});
        byte[] config = new byte[nal.position()];
        nal.flip();
        nal.get(config);
        FramePacket.FrameSize size = FramePacket.parseSize(config);
        assertEquals(1920, size.width);
        assertEquals(1080, size.height);
        // The only NAL here is an IDR slice (0x65), with no SPS, so no size is found.
        assertNull(FramePacket.parseSize(new byte[]{0, 0, 0, 1, 0x65, 1, 2}));
    }
}
