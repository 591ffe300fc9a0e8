/*
 * Callbacks through which the connection code reports connect results and disconnection.
 */
package usb.adb;

public interface ConnectListener {

    void onConnected(AdbUsbConnection adbUsbConnection);

    void onConnectFailed();

    void onDisconnected();

}
