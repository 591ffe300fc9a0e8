package packet;

/**
 * One message from the phone's server; type -1 marks one that could not be read.
 */
public class Packet {

    public final int type;

    public Packet(int type) {
        this.type = type;
    }
}
