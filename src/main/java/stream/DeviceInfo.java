package stream;

import packet.Packet;

/**
 * The phone's screen size, sent first on the video stream.
 */
public class DeviceInfo extends Packet {

    public int width;
    public int height;

    public DeviceInfo(int width, int height) {
        super(1);
        this.width = width;
        this.height = height;
    }

    public boolean isInvalid() {
        return width <= 0 || height <= 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isLandscape() {
        return width > height;
    }

    public void toggleOrientation() {
        int w = width;
        width = height;
        height = w;
    }
}
