package phone;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server's file part, on tcp:9192: it lists the phone's files when the app connects,
 * sends the control packets 20000, 20001 and 20002 with a sequence number, each only after the
 * app's answer to the one before, keeps the app's messages in Phone.controls, and once the 20002
 * answer echoes its sequence number answers each file request (5004, index) with 5004, 5000, then
 * the file's index, size and path on the phone. Until then a wrong or missing answer leaves it
 * waiting, and file requests wait with it.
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
        // what the app answers to 20000, 20001 and 20002
        ByteBuffer[] answers = {ByteBuffer.allocate(4).putInt(5000).flip(),
                ByteBuffer.allocate(8).putInt(5000).putInt(30).flip(), ByteBuffer.allocate(8).putInt(5000).putInt(3).flip()};
        int answered = 0;
        List<Integer> requests = new ArrayList<>();
        client.send(20000, ByteBuffer.allocate(4).putInt(1).flip());
        while (!stopped()) {
            ByteBuffer message = read(in);
            int type = message.getInt();
            phone.controls.add(new Phone.Control(type, message.slice()));
            if (answered < answers.length && type == 20000 + answered && message.equals(answers[answered])) {
                answered++;
                if (answered < answers.length) client.send(20000 + answered, ByteBuffer.allocate(4).putInt(answered + 1).flip());
            } else if (type == 5004) {
                requests.add(message.getInt());
            }
            for (; answered == answers.length && !requests.isEmpty(); requests.remove(0)) {
                int index = requests.get(0);
                if (index < 0 || index >= files.size()) continue;
                byte[] path = phone.pathOf(files.get(index)).getBytes(StandardCharsets.UTF_8);
                client.send(5004, ByteBuffer.allocate(20 + path.length).putInt(5000).putInt(index)
                        .putLong(sizes[index]).putInt(path.length).put(path).flip());
            }
        }
    }
}
