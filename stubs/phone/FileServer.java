package phone;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The stand-in server's file part, on tcp:9192: it lists the phone's files when the app connects,
 * sends the control packets 20000, 20001 and 20002 with a sequence number, keeps the app's answers
 * in Phone.controls, and answers each file request (5004, index) with 5004, 5000, then the file's
 * index, size and path on the phone.
 */
public class FileServer extends Server {

    public static final int PORT = 9192;

    public FileServer(Phone phone, Shell shell) {
        super(phone, shell, PORT);
    }

    @Override
    public void serve(Client client, DataInputStream in) throws IOException {
        List<File> files = phone.storageFiles();
        long[] sizes = new long[files.size()];
        for (int i = 0; i < sizes.length; i++) sizes[i] = files.get(i).length();
        for (int type = 20000; type <= 20002; type++) {
            client.send(type, ByteBuffer.allocate(4).putInt(type - 19999).flip());
        }
        while (!stopped()) {
            ByteBuffer message = read(in);
            int type = message.getInt();
            phone.controls.add(new Phone.Control(type, message.slice()));
            if (type == 5004) {
                int index = message.getInt();
                if (index < 0 || index >= files.size()) continue;
                File file = files.get(index);
                byte[] path = phone.pathOf(file).getBytes(StandardCharsets.UTF_8);
                client.send(5004, ByteBuffer.allocate(20 + path.length).putInt(5000).putInt(index)
                        .putLong(sizes[index]).putInt(path.length).put(path).flip());
            }
        }
    }
}
