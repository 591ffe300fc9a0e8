package sync;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import usb.adb.AdbPacket;
import usb.adb.AdbStream;
import usb.adb.AdbUsbConnection;
import usb.adb.BufferPools;

/**
 * Base class for the stream implementations which perform Sync service requests.
 */
public abstract class SyncTransfer extends AdbStream {

	public SyncTransfer(AdbUsbConnection adbUsbConnection) {
		super(adbUsbConnection);
	}

	/**
	 * Opens the stream by sending an OPEN packet for 'sync:'
	 */
	@Override
	public boolean start() {
		AdbPacket opener = BufferPools.obtainPacket();
		// 1313165391 = "OPEN"
		opener.init(1313165391, localId, 0, "sync:");

		// Counted before queueing, as the OKAY may come back at once; FilePuller starts its writer
		// thread on the OKAY that arrives while the counter is 1.
		ackCounter.getAndIncrement();
		return connection.enqueueWrite(opener);
	}

	/**
	 * Sends the QUIT request ending the sync session.
	 */
	public void sendQuit() {
		sendPacket(SyncTags.QUIT, null);
	}
	
	/**
	 * Utility function to send a Sync request: tag, path length and the path bytes.
	 * @param path the path to add to the request, can be null.
	 */
	public boolean sendPacket(int tag, String path) {
		SyncRequest req = new SyncRequest();
		byte[] buffer = null;

		req.id = tag;
		if (path != null) {
			// getBytes uses the platform default charset, so pathLength counts encoded bytes, not
			// characters.
			buffer = path.getBytes();
			req.pathLength = buffer.length;
		}

		// Header of 8 bytes, then the path; e.g. path "/a" gives 8 + 2 = 10 bytes.
		ByteBuffer b = ByteBuffer.allocate(8 + req.pathLength);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(req.id);
		b.putInt(req.pathLength);

		if (buffer != null) b.put(buffer);
		((Buffer) b).flip();

		return this.writeBytes(b.array());
	}

}
