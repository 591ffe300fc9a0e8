/*
 * Runs a shell command on the device over its own ADB stream: runThread opens a "shell:" stream,
 * calls awaitAck, writes command and calls awaitAck again. onPacket reads the shell's WRTE output
 * once ackCounter is at least 1: a prompt ending "# " or "$ ", or a "\r\n" ending, calls
 * acknowledge; output containing "ServerSocket#bind#" calls pump, while "Address already in use"
 * or "Aborted" logs and closes the stream. CLSE packets step ackCounter through 10000, 10001 and
 * 10002 before the stream is unregistered.
 */
package app.adb;

import android.text.TextUtils;

import usb.adb.AdbPacket;
import usb.adb.AdbStream;
import usb.adb.AdbUsbConnection;
import usb.adb.BufferPools;

public class ApkServerRunner extends AdbStream implements Runnable {

    /**
     * Created once in the constructor, so start can run only once; a second Thread.start throws
     * IllegalThreadStateException.
     */
    public final Thread runThread;

    public String command;

    /**
     * While true, WRTE output is ignored, so neither prompts nor the bind and abort markers
     * trigger anything.
     */
    public boolean outputPaused;


    public ApkServerRunner(AdbUsbConnection adbConnection, String runApkCommand) {
        super(adbConnection);
        runThread = new Thread(this, "RunServerApkThread");
        command = runApkCommand;
    }

    /**
     * @return packet write success
     */
    public final boolean runShellCheck() {
        AdbPacket pkt = BufferPools.obtainPacket();
        // OPEN
        pkt.init(1313165391, localId, 0, "shell:");
        // Counted before queueing, as the shell's first output may come back at once.
        ackCounter.getAndIncrement();
        return connection.enqueueWrite(pkt);
    }

    @Override
    public boolean onPacket(AdbPacket pkt) {
        switch (pkt.getCommand()) {
            case 1163154007: // WRTE
                if (ackCounter.get() >= 1) {
                    String output = pkt.getPayloadString();
                    if (!TextUtils.isEmpty(output) && !outputPaused) {
                        if (output.contains("ServerSocket#bind#")) {
                            pump();
                        } else if (output.contains("Address already in use")) {
                            logAborted();
                            sendClose();
                        } else if (output.contains("Aborted")) {
                            logAborted();
                            sendClose();
                        }
                        // The marker checks above use the whole payload; only the prompt test uses
                        // the last two characters, e.g. "shell@x:/ $ " becomes "$ ".
                        if (output.length() > 2) {
                            output = output.substring(output.length() - 2);
                        }
                        if (output.equals("# ") || output.equals("$ ")) {
                            acknowledge();
                        } else if (output.equals("\r\n")) {
                            acknowledge();
                        }
                    }
                }
                break;
            case 1163086915: // CLSE
                // At 10000 this side answers the close with OKAY and its own CLSE and moves to
                // 10001; the next CLSE moves to 10002, the one after that unregisters the stream,
                // and at any other count CLSE is ignored.
                if (ackCounter.get() == 10000) {
                    sendOkay();
                    sendClose();
                    ackCounter.getAndSet(10001);
                } else {
                    if (ackCounter.get() == 10001) {
                        ackCounter.getAndSet(10002);
                    } else {
                        if (ackCounter.get() == 10002) {
                            connection.unregisterStream(this);
                        }
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public boolean start() {
        runThread.start();
        connection.logDebug(" RunServerApk ");
        return true;
    }

    @Override
    public void run() {
        //shell:
        runShellCheck();
        awaitAck();
        // release() sets closed, so the command is not written after a release.
        if (closed) return;
        //run apk server
        writeString(command);
        awaitAck();
    }

    public void release() {
        // closed is set before the interrupt so the check in run after its first wait already sees
        // it.
        closed = true;
        runThread.interrupt();
    }

    public void logAborted() {
        connection.logDebug("run apk Aborted ");
    }

}
