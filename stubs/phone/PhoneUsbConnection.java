package phone;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the USB driver under an opened device: each connection gets its own link to the
 * plugged-in phone (Robolectric's own shadow does not carry the app's ADB reader).
 */
@Implements(UsbDeviceConnection.class)
public class PhoneUsbConnection {

    public UsbLink link;

    public static UsbLink linkOf(UsbDeviceConnection connection) {
        return ((PhoneUsbConnection) Shadow.extract(connection)).link();
    }

    public UsbLink link() {
        if (link == null) link = Phone.current().open();
        return link;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return !link().dropped;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return link().fromHost(buffer, offset, length);
    }

    @Implementation
    protected UsbRequest requestWait() {
        return link().requestWait();
    }

    @Implementation
    protected void close() {
        link().close();
    }
}
