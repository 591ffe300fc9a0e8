package dispatch;

import android.util.Base64;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbCrypto;

import java.io.File;

import usb.adb.AdbPacket;
import usb.adb.AdbUsbConnection;
import usb.adb.BufferPools;

/**
 * ADB authentication: the first TOKEN is answered with its signature, a later one with the public
 * key, which the phone then asks its user to accept.
 */
public class PacketDispatcher {

    public final AdbUsbConnection connection;
    public final AdbBase64 base64 = data -> Base64.encodeToString(data, Base64.NO_WRAP);
    public AdbCrypto crypto;
    public boolean signatureSent;

    public PacketDispatcher(AdbUsbConnection connection) {
        this.connection = connection;
    }

    /**
     * Loads the app's key pair from its files directory, or makes and stores one.
     */
    public void prepare() {
        File dir = connection.getContext().getFilesDir();
        File privateKey = new File(dir, "adbkey");
        File publicKey = new File(dir, "adbkey.pub");
        try {
            if (privateKey.exists() && publicKey.exists()) {
                crypto = AdbCrypto.loadAdbKeyPair(base64, privateKey, publicKey);
            } else {
                crypto = AdbCrypto.generateAdbKeyPair(base64);
                crypto.saveAdbKeyPair(privateKey, publicKey);
            }
        } catch (Exception e) {
            connection.logError("adb key pair error " + e);
        }
    }

    /**
     * Answers an AUTH packet; arg0 is its type, 1 = TOKEN.
     */
    public boolean dispatch(AdbPacket packet) {
        if (crypto == null || packet.getRemoteId() != 1) return false;
        byte[] answer;
        int type;
        try {
            if (!signatureSent) {
                byte[] token = new byte[packet.getDataLength()];
                System.arraycopy(packet.getPayload().array(), 0, token, 0, token.length);
                answer = crypto.signAdbTokenPayload(token);
                // SIGNATURE
                type = 2;
                signatureSent = true;
            } else {
                answer = crypto.getAdbPublicKeyPayload();
                // RSAPUBLICKEY
                type = 3;
            }
        } catch (Exception e) {
            connection.logError("adb auth error " + e);
            return false;
        }
        AdbPacket reply = BufferPools.obtainPacket();
        // AUTH
        reply.setHeaderBytes(1213486401, type, 0, answer, 0, answer.length);
        return connection.enqueueWrite(reply);
    }
}
