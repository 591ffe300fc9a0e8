package sync;

/**
 * Base of the packets the device sends in a sync session.
 */
public class SyncPacket {
}
