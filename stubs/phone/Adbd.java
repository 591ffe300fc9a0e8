/*
 * Acts as the phone's ADB daemon, on its own daemon thread: fromHost and linkClosed only queue
 * messages, so each packet is handled in arrival order on that thread. A CNXN starts a new session
 * with an AUTH token. A valid signature, or a key the phone allows, brings the session online, and
 * after that each OPEN becomes a PhoneSocket keyed by its local id.
 */
package phone;

import com.tananaev.adblib.AdbCrypto;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;

/**
 * Stand-in for the phone's adbd: the connection handshake with RSA authentication, and the
 * streams the host opens (shell:, sync:, tcp:<port>), on a thread of its own.
 */
public class Adbd implements Runnable {

    public static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    public static final int VERSION = 0x01000001;

    public final Phone phone;
    public final LinkedBlockingQueue<Object[]> inbox = new LinkedBlockingQueue<>();
    public final Map<Integer, PhoneSocket> sockets = new ConcurrentHashMap<>();
    public final Thread thread = new Thread(this, "phone-adbd");
    public volatile UsbLink link;
    public byte[] token;
    public boolean online;
    public int maxData = 4096;
    public int nextId = 1;

    public Adbd(Phone phone) {
        this.phone = phone;
        thread.setDaemon(true);
        thread.start();
    }

    public void fromHost(UsbLink from, byte[] header, byte[] payload) {
        inbox.add(new Object[]{from, header, payload});
    }

    public void linkClosed(UsbLink from) {
        inbox.add(new Object[]{from, null, null});
    }

    @Override
    public void run() {
        try {
            while (true) {
                Object[] message = inbox.take();
                UsbLink from = (UsbLink) message[0];
                if (message[1] == null) {
                    if (from == link) endSession();
                } else {
                    ByteBuffer header = ByteBuffer.wrap((byte[]) message[1]).order(ByteOrder.LITTLE_ENDIAN);
                    // adbd drops a packet whose magic is not its command inverted
                    if (header.getInt(20) != ~header.getInt(0)) {
                        phone.log("adbd: bad magic");
                        continue;
                    }
                    handle(from, header.getInt(0), header.getInt(4), header.getInt(8), (byte[]) message[2]);
                }
            }
        } catch (InterruptedException e) {
            endSession();
        }
    }

    public void handle(UsbLink from, int command, int arg0, int arg1, byte[] payload) {
        if (command == CNXN) {
            endSession();
            link = from;
            maxData = Math.min(arg1, 256 * 1024);
            sendToken();
            return;
        }
        if (from != link) return;
        switch (command) {
            case AUTH:
                if (arg0 == 2 && verify(payload)) {
                    phone.log("auth: signature accepted");
                    connect();
                } else if (arg0 == 2) {
                    phone.log("auth: signature refused");
                    sendToken();
                } else if (arg0 == 3 && phone.allowDebugging) {
                    phone.keys.add(parseKey(payload));
                    phone.log("auth: key accepted");
                    connect();
                }
                break;
            case OPEN:
                if (!online) break;
                String service = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                PhoneSocket socket = phone.openService(service);
                phone.log("open: " + service + (socket == null ? " refused" : ""));
                if (socket == null) {
                    send(CLSE, 0, arg0, new byte[0]);
                    break;
                }
                socket.adbd = this;
                socket.id = nextId++;
                socket.hostId = arg0;
                sockets.put(socket.id, socket);
                send(OKAY, socket.id, arg0, new byte[0]);
                socket.start();
                break;
            case OKAY:
                PhoneSocket ready = sockets.get(arg1);
                if (ready != null) ready.okay();
                break;
            case WRTE:
                PhoneSocket target = sockets.get(arg1);
                if (target != null) {
                    send(OKAY, arg1, arg0, new byte[0]);
                    target.onData(payload);
                }
                break;
            case CLSE:
                PhoneSocket closing = sockets.remove(arg1);
                if (closing != null) closing.closedByHost();
                break;
        }
    }

    public void sendToken() {
        token = new byte[20];
        new SecureRandom().nextBytes(token);
        send(AUTH, 1, 0, token);
    }

    public void connect() {
        online = true;
        // The banner is fixed, whereas a real adbd reports the device's own product name, model
        // and device properties.
        send(CNXN, VERSION, maxData, "device::ro.product.name=standin;ro.product.model=StandIn;ro.product.device=standin;features=shell_v2,cmd".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The signature is the token signed with PKCS#1 v1.5 over SHA-1, by a key the phone accepted.
     */
    public boolean verify(byte[] signature) {
        byte[] expected = new byte[AdbCrypto.SIGNATURE_PADDING.length + token.length];
        System.arraycopy(AdbCrypto.SIGNATURE_PADDING, 0, expected, 0, AdbCrypto.SIGNATURE_PADDING.length);
        System.arraycopy(token, 0, expected, AdbCrypto.SIGNATURE_PADDING.length, token.length);
        for (PublicKey key : phone.keys) {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
                rsa.init(Cipher.DECRYPT_MODE, key);
                if (Arrays.equals(rsa.doFinal(signature), expected)) return true;
            } catch (Exception e) {
                phone.log("auth: " + e);
            }
        }
        return false;
    }

    /**
     * ADB's key format, base64 then a comment: word count, n0inv, modulus, R^2 (all little-endian
     * words), exponent.
     */
    public static PublicKey parseKey(byte[] payload) {
        String base64 = new String(payload, StandardCharsets.US_ASCII).split("[ \\x00]")[0];
        ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
        int words = key.getInt();
        key.getInt();
        byte[] modulus = new byte[words * 4];
        for (int i = modulus.length - 1; i >= 0; i--) modulus[i] = key.get();
        key.position(key.position() + words * 4);
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(key.getInt())));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void send(int command, int arg0, int arg1, byte[] payload) {
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte b : payload) sum += b & 0xff;
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command);
        UsbLink to = link;
        if (to != null) to.toHost(header.array(), payload);
    }

    /**
     * A new connection or a gone link ends every stream, and the servers with them.
     */
    public void endSession() {
        online = false;
        for (PhoneSocket socket : sockets.values()) {
            sockets.remove(socket.id);
            socket.closed = true;
            socket.onClose();
        }
    }
}
