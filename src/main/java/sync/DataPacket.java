package sync;

/**
 * Data packet, sent by the device.
 */
public class DataPacket extends SyncPacket {

        /**
         * The message id.
         */
        public int id;

        /**
         * Size of the chunk, in bytes.
         */
        public int size;

        /**
         * The id is printed as the raw tag integer, not as its four letters.
         */
        @Override
        public String toString() {
            return "Data{" +
                    "id=" + id +
                    ", size=" + size +
                    '}';
        }
    }
