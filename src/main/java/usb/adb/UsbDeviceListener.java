/*
 * Callbacks for a USB device being attached or detached, a permission answer, and a USB state
 * change intent.
 */
package usb.adb;

import android.content.Intent;
import android.hardware.usb.UsbDevice;

public interface UsbDeviceListener {

    void onDeviceAttached(UsbDevice usbDevice);

    void onDeviceDetached(UsbDevice usbDevice);

    void onPermissionResult(boolean granted);

    void onUsbStateChanged(Intent intent);

}
