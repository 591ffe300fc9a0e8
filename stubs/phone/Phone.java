package phone;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the second phone, a device that is not rebuilt here: its USB port (an ADB
 * interface), its adbd, its shell, sync and the device-side servers, over a storage folder of the
 * run's making. What it sees is kept in log for the run to read.
 */
public class Phone {

    public static final String SERIAL = "STANDIN0001";
    public static final String USB_STATE = "android.hardware.usb.action.USB_STATE";
    public static Phone current;
    public static Application application;

    public final File root;
    public final Adbd adbd = new Adbd(this);
    public final List<PublicKey> keys = new CopyOnWriteArrayList<>();
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final Map<Integer, Server> ports = new ConcurrentHashMap<>();
    public final UsbDevice device;
    public final List<Control> controls = new CopyOnWriteArrayList<>();
    /**
     * The screen in portrait; landscape while the phone is turned.
     */
    public volatile int width = 1080, height = 1920;
    public volatile boolean landscape;
    /**
     * While the screen is off the encoder gives no frames.
     */
    public volatile boolean screenOn = true;
    /**
     * Held storage sends a file's first chunk, then waits until the run lets it go.
     */
    public volatile boolean holdStorage;
    /**
     * What the person holding the phones answers: USB access and storage on the app's phone, USB
     * debugging for the app's key on this one.
     */
    public boolean allowUsb = true, allowStorage = true, allowDebugging = true;
    public UsbLink link;

    public Phone(File root) {
        this.root = root;
        file("/data/local/tmp").mkdirs();
        file("/sdcard").mkdirs();
        UsbInterface adb = new UsbInterface(0, 0, "ADB Interface", 0xff, 0x42, 1);
        adb.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "adb", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{adb});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18d1, 0x4ee7, 0, 0, 0, "Stand-in", "Phone", "1.0",
                new UsbConfiguration[]{configuration}, SERIAL, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return SERIAL;
            }
        });
    }

    /**
     * The phone of this run, or null before one is plugged in.
     */
    public static Phone current() {
        return application == RuntimeEnvironment.getApplication() ? current : null;
    }

    /**
     * Plugs a new phone in, as the system reports it: the device is listed, then attached and USB
     * state broadcasts follow. Without broadcast it is only listed, as found by the app's poll.
     */
    public static Phone plug(File root, boolean broadcast) {
        if (current != null) current.end();
        current = new Phone(root);
        application = RuntimeEnvironment.getApplication();
        shadowOf(usbManager()).addOrUpdateUsbDevice(current.device, false);
        if (broadcast) current.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, true);
        return current;
    }

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    public void broadcast(String action, boolean connected) {
        broadcast(action);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(USB_STATE).putExtra("host_connected", connected));
    }

    /**
     * The device broadcast alone, without the USB state one the system sends after it.
     */
    public void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void unplug() {
        shadowOf(usbManager()).removeUsbDevice(device);
        dropLink();
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, false);
    }

    /**
     * The cable stops carrying data, as when it is pulled mid-session.
     */
    public void dropLink() {
        if (link != null) link.drop();
    }

    /**
     * The phone goes away with its run: the link drops and adbd stops.
     */
    public void end() {
        dropLink();
        adbd.thread.interrupt();
    }

    public UsbLink open() {
        link = new UsbLink(this);
        return link;
    }

    public void log(String line) {
        log.add(line);
    }

    /**
     * A path on the phone, inside the storage folder.
     */
    public File file(String path) {
        return new File(root, path);
    }

    /**
     * A message the app sent to the server: its type and body.
     */
    public static class Control {
        public final int type;
        public final ByteBuffer body;

        public Control(int type, ByteBuffer body) {
            this.type = type;
            this.body = body;
        }
    }

    public List<Control> controls(int type) {
        List<Control> found = new ArrayList<>();
        for (Control control : controls) {
            if (control.type == type) found.add(control);
        }
        return found;
    }

    /**
     * The screen as the phone is held now.
     */
    public int[] screen() {
        return landscape ? new int[]{height, width} : new int[]{width, height};
    }

    /**
     * The files in the phone's storage folder, /sdcard, in path order.
     */
    public List<File> storageFiles() {
        List<File> files = new ArrayList<>();
        collect(file("/sdcard"), files);
        files.sort(null);
        return files;
    }

    public static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collect(child, files);
            else files.add(child);
        }
    }

    public String pathOf(File file) {
        return file.getAbsolutePath().substring(root.getAbsolutePath().length());
    }

    public PhoneSocket openService(String service) {
        if (service.equals("shell:")) return new Shell(this);
        if (service.equals("sync:")) return new Sync(this);
        if (service.startsWith("tcp:")) {
            Server server = ports.get(Integer.parseInt(service.substring(4)));
            return server == null ? null : server.connect();
        }
        return null;
    }
}
