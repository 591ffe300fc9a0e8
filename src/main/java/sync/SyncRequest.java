package sync;

/**
 * ADB Sync request.
 */
public class SyncRequest {

	/**
	 * The message id, e.g. {@link SyncTags#RECV} or {@link SyncTags#QUIT}.
	 */
	public int id;

	/**
	 * Path length, in bytes.
	 */
	public int pathLength;

	/**
	 * pathLength stays 0 for requests sent without a path, such as QUIT.
	 */
	@Override
	public String toString() {
		return "SyncRequest{" +
				"id=" + id +
				", pathLength=" + pathLength +
				'}';
	}
}
