package phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the phone's shell: a terminal that shows a prompt ending in "$ ", echoes each line,
 * then runs it and prints its output and the prompt again. It knows cd, rm, echo, base64 -d, exit
 * and app_process, which runs the stand-in server in the foreground.
 */
public class Shell extends PhoneSocket implements Runnable {

    public final Phone phone;
    public final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    public final StringBuilder input = new StringBuilder();
    public String cwd = "/";
    public volatile Server foreground;

    public Shell(Phone phone) {
        this.phone = phone;
    }

    @Override
    public void start() {
        Thread thread = new Thread(this, "phone-shell");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onData(byte[] data) {
        input.append(new String(data, StandardCharsets.UTF_8));
        for (int end; (end = input.indexOf("\n")) >= 0; input.delete(0, end + 1)) {
            lines.add(input.substring(0, end));
        }
    }

    @Override
    public void onClose() {
        lines.add("");
        Server server = foreground;
        if (server != null) server.stop();
    }

    @Override
    public void run() {
        print(prompt());
        try {
            while (!closed) {
                String line = lines.take();
                if (closed) break;
                print(line + "\r\n");
                StringBuilder out = new StringBuilder();
                execute(line, out);
                if (!closed) print(out + prompt());
            }
        } catch (InterruptedException ignored) {
        }
    }

    public String prompt() {
        return "standin:" + cwd + " $ ";
    }

    public void print(String text) {
        write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs commands joined by ";" and "&&".
     */
    public void execute(String line, StringBuilder out) {
        phone.log("shell: " + line.trim());
        // Commands are split on ";" and "&&" and then on whitespace, with no quoting, so quotes,
        // "||" and pipes are not handled as a POSIX shell handles them, and a quoted ";" still
        // ends a command here.
        for (String sequence : line.split(";")) {
            int status = 0;
            for (String command : sequence.split("&&")) {
                if (status != 0 || closed) break;
                status = run(command.trim().split("\\s+"), out);
            }
        }
    }

    public int run(String[] words, StringBuilder out) {
        Map<String, String> env = new HashMap<>();
        List<String> args = new ArrayList<>();
        String from = null, to = null;
        boolean append = false;
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            // Redirections are only recognised as separate words, so "> out" redirects but ">out"
            // stays an argument, unlike sh.
            if (word.equals("<")) {
                from = words[++i];
            } else if (word.equals(">") || word.equals(">>")) {
                append = word.equals(">>");
                to = words[++i];
            } else if (args.isEmpty() && word.matches("\\w+=.*")) {
                env.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
            } else if (!word.isEmpty()) {
                args.add(word);
            }
        }
        if (args.isEmpty()) return 0;
        String name = args.get(0);
        try {
            switch (name) {
                case "cd":
                    String dir = path(args.size() > 1 ? args.get(1) : "/");
                    if (!phone.file(dir).isDirectory()) {
                        out.append("cd: ").append(args.get(1)).append(": No such file or directory\r\n");
                        return 1;
                    }
                    cwd = dir;
                    return 0;
                case "rm":
                    int status = 0;
                    // Each argument goes to File.delete, so options such as -f are taken as file
                    // names and an empty directory is removed, where rm without -r refuses a
                    // directory.
                    for (String arg : args.subList(1, args.size())) {
                        if (!file(arg).delete()) {
                            out.append("rm: ").append(arg).append(": No such file or directory\r\n");
                            status = 1;
                        }
                    }
                    return status;
                case "echo":
                    byte[] text = (String.join(" ", args.subList(1, args.size())) + "\n").getBytes(StandardCharsets.UTF_8);
                    if (to == null) {
                        out.append(new String(text, StandardCharsets.UTF_8).replace("\n", "\r\n"));
                    } else {
                        try (OutputStream file = new FileOutputStream(file(to), append)) {
                            file.write(text);
                        }
                    }
                    return 0;
                case "base64":
                    if (!args.contains("-d") || from == null || to == null) throw new IOException("usage: base64 -d < in > out");
                    Files.write(file(to).toPath(), Base64.getMimeDecoder().decode(Files.readAllBytes(file(from).toPath())));
                    return 0;
                case "exit":
                    close();
                    return 0;
                case "app_process":
                    return appProcess(env.get("CLASSPATH"), args, out);
                default:
                    out.append("/system/bin/sh: ").append(name).append(": not found\r\n");
                    return 127;
            }
        } catch (IOException | IllegalArgumentException e) {
            out.append(name).append(": ").append(e.getMessage()).append("\r\n");
            return 1;
        }
    }

    /**
     * app_process / CLASS ARGS...: the stand-in server, when the class path names a file the phone
     * holds; it runs until it ends.
     */
    public int appProcess(String classPath, List<String> args, StringBuilder out) {
        if (classPath == null || !file(classPath).isFile() || args.size() < 3 || !args.get(2).equals(Server.CLASS)) {
            out.append("java.lang.ClassNotFoundException: ").append(args.size() > 2 ? args.get(2) : "").append("\r\nAborted\r\n");
            return 134;
        }
        List<String> serverArgs = args.subList(3, args.size());
        phone.log("server: " + String.join(" ", serverArgs));
        Server server = serverArgs.size() == 1 && serverArgs.get(0).equals("file") ? new FileServer(phone, this) : new MirrorServer(phone, this, serverArgs);
        foreground = server;
        if (closed) server.stop();
        int status = server.run();
        foreground = null;
        return status;
    }

    public String path(String name) {
        String path = name.startsWith("/") ? name : cwd + "/" + name;
        path = path.replaceAll("/+", "/");
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public File file(String name) {
        return phone.file(path(name));
    }
}
