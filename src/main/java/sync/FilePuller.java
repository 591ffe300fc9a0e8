package sync;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import usb.adb.AdbPacket;
import usb.adb.AdbUsbConnection;

/**
 * ADB stream implementation for file pulling.
 */
public class FilePuller extends SyncTransfer {

	/**
	 * Path of the file to pull.
	 */
	public final String path;

	/**
	 * Output stream for the file
	 */
	public final OutputStream output;

	/**
	 * Progress listener
	 */
	public ProgressListener progressListener;

	/**
	 * Thread that requests the file and writes the received data
	 * to the output stream.
	 */
	public class WriterThread extends Thread {

		/**
		 * Filled by enqueue from the packet handler and drained by run, both under this list's
		 * lock.
		 */
		public final List<ByteBuffer> queue = new ArrayList<ByteBuffer>();

		@Override
		public void run() {
			sendPacket(SyncTags.RECV, path);

			awaitAck();
			// If the stream closed while waiting, the thread closes the output and exits; a closed
			// stream takes no QUIT.
			if (closed) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}

			DataPacket data = new DataPacket();
			ByteBuffer b = ByteBuffer.allocate(8);
			b.order(ByteOrder.LITTLE_ENDIAN);
			((Buffer) b).clear();

			int written = 0;
			// state 0 expects an 8-byte header, state 1 copies data.size bytes of a DATA chunk;
			// written counts bytes copied of the current chunk.
			int state = 0;

			boolean error = false;

			receive:
			while (!closed) {
				ByteBuffer read;
				// Get next buffer in queue
				synchronized (queue) {
					// With nothing queued the loop runs again at once until a buffer arrives or
					// the stream closes.
					if (queue.isEmpty()) continue;
					read = queue.remove(0);
				}

				while (true) {
					// If no datagram identified, start reading it
					if (state == 0) {
						// A header may straddle two buffers: its first bytes wait in b for the
						// rest from the next buffer.
						while (b.hasRemaining() && read.hasRemaining())
							b.put(read.get());
						if (b.hasRemaining()) break;
						((Buffer) b).flip();

						data.id = b.getInt();
						data.size = b.getInt();
						((Buffer) b).clear();
						connection.logDebug(data.toString());

						// Datagram identified, start writing to output stream
						// Or end of file identified
						if (data.id == SyncTags.DATA) {
							state = 1;
						} else if (data.id == SyncTags.DONE) {
							// DONE ends the transfer; its size field is not used.
							break receive;
						} else {
							// FAIL, or anything else: the file did not come.
							connection.logDebug("pull file error !!!   " + data.id);
							error = true;
							break receive;
						}
					}

					// Write to output stream
					try {
						// If all bytes are to be written into the output stream
						if (written + read.remaining() < data.size) {
							// The whole remaining buffer belongs to the current chunk.
							int len = read.remaining();
							output.write(read.array(), read.position(), len);
							((Buffer) read).position(read.position() + len);
							written += len;

							// Notify progress
							if (progressListener != null)
								progressListener.onProgress(len);
						} else {
							// Take only the rest of the chunk, e.g. size 100 with 70 written
							// copies 30 and leaves the next header in the buffer.
							int len = data.size - written;
							output.write(read.array(), read.position(), len);
							((Buffer) read).position(read.position() + len);
							written += len;

							// Notify progress
							if (progressListener != null)
								progressListener.onProgress(len);

							if (written == data.size) {
								written = 0;
								// Chunk complete; the next header is read from the same buffer if
								// bytes remain.
								state = 0;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						connection.logDebug("write data error !!!");
						error = true;
						break receive;
					}

					// Should be closed?
					if (closed) break;
					// Buffer used up; state and written carry over, since a chunk can span several
					// buffers.
					if (!read.hasRemaining()) {
						break;
					}
				}
			}

			// Reached after DONE, an unknown tag (an error), a write error or a close seen in the loop.
			sendQuit();

			connection.logDebug("sendSyncQuit");

			if (progressListener != null) {
				progressListener.onComplete(error);
			}

			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void enqueue(ByteBuffer payload) {
			synchronized (queue) {
				queue.add(payload);
			}
		}

		public void cancel() {
			if (!isInterrupted())
				this.interrupt();
			// Buffers still queued are dropped.
			synchronized (queue) {
				queue.clear();
			}
		}
	}
	public WriterThread writerThread;

	public FilePuller(AdbUsbConnection adbUsbConnection, String path, OutputStream outStream) {
		super(adbUsbConnection);
		this.path = path;
		this.output = outStream;
	}

	public FilePuller setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
		return this;
	}

	/**
	 * When a CLSE is received, the stream is closed.
	 * When an OKAY is received, request the file from the device.
	 * When a WRTE is received, a buffer is directed to the thread in charge of
	 * writing the file by adding it to a queue.
	 */
	@Override
	public boolean onPacket(AdbPacket p) {
		switch (p.getCommand()) {
		case 1163086915: // "CLSE"
			sendClose();
			pump();

			break;

		case 1497451343: // "OKAY"
			// Only the first OKAY after OPEN starts the writer; later OKAYs start no further
			// thread.
			if (ackCounter.get() == 1) {
				ackCounter.getAndIncrement();
				writerThread = new WriterThread();
				writerThread.start();
			}
			break;

		case 1163154007: // "WRTE"
			// The flipped payload is read by the writer thread later; the packet is acknowledged
			// once queued, before its bytes are written.
			ByteBuffer payload = p.getPayload();
			((Buffer) payload).flip();
			writerThread.enqueue(payload);

			acknowledge();
			break;
		}
		// Every packet, including CLSE and WRTE, also goes to the superclass handler.
		return super.onPacket(p);
	}

	/**
	 * Closes the stream and also interrupts the thread directing the file writing.
	 */
	@Override
	public void close() {
		super.close();
		if (writerThread != null) {
			writerThread.cancel();
			writerThread = null;
		}
	}

	public interface ProgressListener {

	    public void onProgress(int increment);

	    public void onComplete(boolean error);
	}
}
