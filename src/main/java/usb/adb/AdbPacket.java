package usb.adb;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One ADB message: a 24-byte little-endian header (command, arg0, arg1, data length, data
 * checksum, magic) and a payload buffer taken from BufferPools.
 */
public class AdbPacket {

    public final ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * null while the packet carries no data.
     */
    public ByteBuffer payload;

    public AdbPacket() {
    }

    public void reset() {
        header.clear();
        header.put(new byte[24]);
        header.clear();
        payload = null;
    }

    public int getCommand() {
        return header.getInt(0);
    }

    /**
     * arg0: for a received packet, the sender's id of the stream.
     */
    public int getRemoteId() {
        return header.getInt(4);
    }

    /**
     * arg1: for a received packet, our id of the stream.
     */
    public int getLocalId() {
        return header.getInt(8);
    }

    public int getDataLength() {
        return header.getInt(12);
    }

    public ByteBuffer getHeaderBuffer() {
        return header;
    }

    public ByteBuffer getPayload() {
        return payload;
    }

    /**
     * The payload as text, without the zero byte that ends a service name.
     */
    public String getPayloadString() {
        int len = getDataLength();
        if (payload == null || len <= 0) return "";
        byte[] data = payload.array();
        if (data[len - 1] == 0) len--;
        return new String(data, 0, len, StandardCharsets.UTF_8);
    }

    /**
     * A string payload ends with a zero byte, as ADB service names do.
     */
    public void init(int command, int arg0, int arg1, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] terminated = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, terminated, 0, bytes.length);
        setHeaderBytes(command, arg0, arg1, terminated, 0, terminated.length);
    }

    public void setHeader(int command, int arg0, int arg1) {
        payload = null;
        writeHeader(command, arg0, arg1, 0, 0);
    }

    /**
     * Copies the readable bytes of buffer, so the caller may reuse it at once.
     */
    public void setHeaderBuffer(int command, int arg0, int arg1, ByteBuffer buffer) {
        int len = buffer.remaining();
        payload = BufferPools.obtainBuffer(len);
        payload.put(buffer);
        writeHeader(command, arg0, arg1, len, checksum(payload.array(), 0, len));
    }

    public void setHeaderBytes(int command, int arg0, int arg1, byte[] data, int offset, int len) {
        payload = BufferPools.obtainBuffer(len);
        payload.put(data, offset, len);
        writeHeader(command, arg0, arg1, len, checksum(data, offset, len));
    }

    /**
     * Leaves the header in write mode; WriteThread flips it before sending.
     */
    public void writeHeader(int command, int arg0, int arg1, int len, int checksum) {
        header.clear();
        header.putInt(command);
        header.putInt(arg0);
        header.putInt(arg1);
        header.putInt(len);
        header.putInt(checksum);
        header.putInt(command ^ 0xffffffff);
    }

    public static int checksum(byte[] data, int offset, int len) {
        int sum = 0;
        for (int i = offset; i < offset + len; i++) {
            sum += data[i] & 0xff;
        }
        return sum;
    }

    /**
     * Queues an IN request for this packet's 24-byte header.
     */
    public void bindConnection(AdbUsbConnection connection) {
        reset();
        queueRead(connection, header);
    }

    /**
     * Queues an IN request for the payload announced by the header just read.
     */
    public void prepareWrite(AdbUsbConnection connection) {
        payload = BufferPools.obtainBuffer(getDataLength());
        payload.limit(getDataLength());
        queueRead(connection, payload);
    }

    public void queueRead(AdbUsbConnection connection, ByteBuffer buffer) {
        UsbRequest request = connection.obtainInRequest();
        request.setClientData(this);
        if (!request.queue(buffer)) {
            connection.logError("queue read request failed");
        }
    }
}
