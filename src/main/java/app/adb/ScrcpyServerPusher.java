package app.adb;

import android.content.Context;
import android.util.Base64;

import usb.adb.AdbPacket;
import usb.adb.AdbStream;
import usb.adb.AdbUsbConnection;
import usb.adb.BufferPools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 通过adb 将scrcpy-server.jar 从asset 读取 推送到手机上
 */
public class ScrcpyServerPusher extends AdbStream implements Runnable {

    /**
     * Runs run(); started by start().
     */
    public final Thread sendThread;

    public Context context;


    // 读取的缓冲区
    public byte[] pendingBytes = new byte[2];
    /**
     * Set after decoding, so the output of "exit" is no longer taken as a finished step.
     */
    public boolean finished;

    public ScrcpyServerPusher(AdbUsbConnection conn, Context context) {
        super(conn);
        this.context = context;
        sendThread = new Thread(this, "SendFileThread");
    }

    @Override
    public boolean onPacket(AdbPacket pkt) {
        switch (pkt.getCommand()) {
            // The OKAY answering the OPEN releases the first awaitAck in run().
            case 1497451343: // OKAY
                acknowledge();
                break;
            case 1163154007: // WRTE
                if (ackCounter.get() >= 1) {
                    String output = "";
                    int pktPayloadLength = pkt.getDataLength();
                    if (!finished) {
                        // Payloads of two bytes or less leave output empty and never acknowledge,
                        // so a lone "$ " packet is ignored.
                        if (pktPayloadLength > 2) {
                            pendingBytes[0] = pkt.getPayload().get(pktPayloadLength - 2);
                            pendingBytes[1] = pkt.getPayload().get(pktPayloadLength - 1);
                            output = new String(pendingBytes, 0, pendingBytes.length);
                        }
                        if (output.equals("# ") || output.equals("$ ")) {
                            // shell prompt is back, the last command finished
                            acknowledge();
                        }
                    }
                }
                break;
            case 1163086915: // CLSE
                // run() sets 10000 before "exit" (the OKAY for that write may raise it by one); the
                // shell's one CLSE then ends the push and lets the next step start.
                if (ackCounter.get() >= 10000) {
                    sendOkay();
                    sendClose();
                    connection.unregisterStream(this);
                    pump();
                    connection.logDebug("send done");
                }
                break;
        }
        return true;
    }

    @Override
    public boolean start() {
        sendThread.start();
        return true;
    }

    @Override
    public void run() {
        // read file from asset
        String assetFileName = "scrcpy-server.jar";
        byte[] rawBytes = readAssetBase64(assetFileName);
        if (rawBytes == null) {
            connection.logError("read scrcpy-server.jar error");
            return;
        }
        // send base64 string to phone
        openShell();
        awaitAck();
        if (closed) return;
        // remove leftover files
        writeString(" cd /data/local/tmp && rm serverBase64 scrcpy-server.jar \n");
        awaitAck();
        if (closed) return;

        // NO_WRAP Base64 is pure ASCII, so US_ASCII maps one byte to one char and a chunk never
        // splits a character.
        int writeIndex = 0;
        while (true) {
            if (closed) break;
            // write in chunks of at most 4032 characters
            int payloadSize = rawBytes.length - writeIndex;
            connection.logDebug(String.format(Locale.getDefault(), "writeIndex=%d , len=%d", writeIndex, payloadSize));
            // For example, 10000 chars are written as 4032, then 4032, then the last 1936 here.
            // Each line is 4032 + 24 = 4056 chars at most.
            if (payloadSize <= 4032) {
                // str buffer flush
                String readString = new String(rawBytes, writeIndex, payloadSize, StandardCharsets.US_ASCII);
                writeString(" echo " + readString + " >> serverBase64 \n");
                awaitAck();
                break;
            }
            // echo str >>
            String readString = new String(rawBytes, writeIndex, 4032, StandardCharsets.US_ASCII);
            writeIndex += 4032;
            writeString(" echo " + readString + " >> serverBase64 \n");
            awaitAck();
        }
        if (closed) return;
        // base64 decode
        writeString(" base64 -d < serverBase64 > scrcpy-server.jar && rm serverBase64 \n");
        awaitAck();
        finished = true;
        // Arms the CLSE state machine before "exit", as the shell's close may come back at once.
        ackCounter.getAndSet(10000);
        writeString(" exit \n");
    }

    public final byte[] readAssetBase64(String fileName) {
        byte[] data = null;
        InputStream assetInputStream = null;
        try {
            assetInputStream = context.getAssets().open(fileName);
            // Returns null on IOException, which run() reports and stops on. A read may return
            // fewer bytes than asked, so it reads until the end of the asset.
            ByteArrayOutputStream rawData = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = assetInputStream.read(buffer)) > 0; ) rawData.write(buffer, 0, n);
            data = Base64.encode(rawData.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (assetInputStream != null) {
                try {
                    assetInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return data;
    }

    public final boolean openShell() {
        AdbPacket pkt = BufferPools.obtainPacket();
        // OPEN
        pkt.init(1313165391, localId, 0, "shell:");
        if (!connection.enqueueWrite(pkt)) return false;
        ackCounter.getAndIncrement();
        return true;
    }
}
