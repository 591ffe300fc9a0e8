package usb.adb;

public interface StatusListener {

    /**
     * One connection step: its status code, whether it succeeded, and a text for the log.
     */
    void onStatus(int status, boolean success, String message);

}
