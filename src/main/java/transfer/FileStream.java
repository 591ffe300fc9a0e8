package transfer;

import android.content.Context;

import app.adb.ApkServerRunner;
import usb.adb.AdbUsbConnection;

/**
 * Runs the phone's file service, which serves tcp:9192, over its own shell stream, as the
 * mirroring server is run. The phone ends the service when that shell closes.
 */
public class FileStream extends ApkServerRunner {

    public static final String COMMAND = " CLASSPATH=/data/local/tmp/scrcpy-server.jar app_process / com.dorvadex.scrcpy.server.Server file; \n";

    /**
     * The shell of a restarted service.
     */
    public ApkServerRunner rerun;

    public FileStream(AdbUsbConnection conn, Context context) {
        super(conn, COMMAND);
    }

    /**
     * Ends the running service and runs it anew on a new shell stream.
     */
    public void restartTransfer() {
        shutdown();
        rerun = new ApkServerRunner(connection, command);
        rerun.start();
    }

    public void shutdown() {
        sendClose();
        release();
        if (rerun != null) {
            rerun.sendClose();
            rerun.release();
            rerun = null;
        }
    }
}
