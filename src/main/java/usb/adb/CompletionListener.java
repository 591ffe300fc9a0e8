/*
 * A callback with no arguments, run once some piece of work is complete.
 */
package usb.adb;

public interface CompletionListener {

    void onComplete();

}
