package phone;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the device-side server that the app pushes and runs with app_process: it binds its
 * port on the phone, says so through the shell ("ServerSocket#bind#"), serves the app's tcp:
 * streams, and ends when the app closes a stream or the shell that runs it closes. Messages both
 * ways are an int length of what follows, an int type and the body, big-endian.
 */
public abstract class Server {

    public static final String CLASS = "com.dorvadex.scrcpy.server.Server";

    public final Phone phone;
    public final Shell shell;
    public final int port;
    public final CountDownLatch done = new CountDownLatch(1);
    public final List<Client> clients = new CopyOnWriteArrayList<>();

    public class Client extends StreamSocket {
        public Client() {
            super("phone-server-" + port);
        }

        @Override
        public void serve(DataInputStream in) throws IOException {
            Server.this.serve(this, in);
        }

        @Override
        public void onClose() {
            stop();
        }

        public void send(int type, ByteBuffer body) {
            ByteBuffer message = ByteBuffer.allocate(8 + body.remaining());
            message.putInt(4 + body.remaining()).putInt(type).put(body);
            write(message.array());
        }
    }

    public Server(Phone phone, Shell shell, int port) {
        this.phone = phone;
        this.shell = shell;
        this.port = port;
    }

    /**
     * Serves one client stream until it or the server ends.
     */
    public abstract void serve(Client client, DataInputStream in) throws IOException;

    public int run() {
        if (phone.ports.putIfAbsent(port, this) != null) {
            print("java.net.BindException: bind failed: EADDRINUSE (Address already in use)");
            return 1;
        }
        print("ServerSocket#bind# 0.0.0.0:" + port);
        try {
            done.await();
        } catch (InterruptedException ignored) {
        }
        phone.ports.remove(port, this);
        for (Client client : clients) client.close();
        return 0;
    }

    public Client connect() {
        Client client = new Client();
        clients.add(client);
        return client;
    }

    /**
     * The server's process ends: its port is free at once, before adbd takes its next packet.
     */
    public void stop() {
        phone.ports.remove(port, this);
        done.countDown();
    }

    public boolean stopped() {
        return done.getCount() == 0;
    }

    public void print(String line) {
        shell.print(line + "\r\n");
    }

    /**
     * Reads one message: its type, then the body.
     */
    public static ByteBuffer read(DataInputStream in) throws IOException {
        byte[] message = new byte[in.readInt()];
        in.readFully(message);
        return ByteBuffer.wrap(message);
    }
}
