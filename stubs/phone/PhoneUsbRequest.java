package phone;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/**
 * Stand-in for the USB driver's asynchronous requests: a queued IN request waits on its
 * connection's link for the phone's next transfer.
 */
@Implements(UsbRequest.class)
public class PhoneUsbRequest {

    @RealObject
    public UsbRequest request;
    public UsbDeviceConnection connection;
    public UsbEndpoint endpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        return true;
    }

    @Implementation
    protected UsbEndpoint getEndpoint() {
        return endpoint;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        return PhoneUsbConnection.linkOf(connection).queue(request, buffer);
    }
}
