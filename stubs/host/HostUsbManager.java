package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import phone.Phone;

/**
 * Stand-in for the system's USB permission dialog: the person answers as Phone.allowUsb says, and
 * the answer goes back to the app's PendingIntent, as the system sends it.
 */
@Implements(UsbManager.class)
public class HostUsbManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent intent) {
        Phone phone = Phone.current();
        boolean allow = phone != null && phone.allowUsb;
        if (allow) grantPermission(device);
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow);
        try {
            intent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
