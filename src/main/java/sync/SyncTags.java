package sync;

/**
 * ADB Sync tags definitions.
 */
public class SyncTags {

	/**
	 * RECV tag.<br>
	 * Requests a file from the device; the path follows the header.
	 */
	public static final int RECV = fourCc('R', 'E', 'C', 'V');

	/**
	 * DONE tag.<br>
	 * Marks the end of a file transfer.
	 */
	public static final int DONE = fourCc('D', 'O', 'N', 'E');

	/**
	 * DATA tag.<br>
	 * Header of a data chunk, followed by its length.
	 */
	public static final int DATA = fourCc('D', 'A', 'T', 'A');

	/**
	 * QUIT tag.<br>
	 * Ends the sync session.
	 */
	public static final int QUIT = fourCc('Q', 'U', 'I', 'T');

	/**
	 * Utility to convert 4 bytes to a little-endian integer.
	 */
	public static int fourCc(int a, int b, int c, int d) {
		// The first character lands in the lowest byte, so the int written little-endian reads as
		// the four letters in order.
		return a | b << 8 | c << 16 | d << 24;
	}
}
