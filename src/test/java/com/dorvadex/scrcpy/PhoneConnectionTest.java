/*
 * Robolectric tests of finding the phone over USB and of the first full connection. Plugging with
 * false lists the device without a broadcast, so it is found only by an attach broadcast, a USB
 * state broadcast or the 10 s poll; plugging with true is used where a test just needs a phone to
 * be found. A refused permission leaves the app idle. A full start authenticates, pushes
 * scrcpy-server.jar, runs the server with the spinner choices, and reuses the accepted key after
 * the app exits. A dropped link ends the session.
 */
package com.dorvadex.scrcpy;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import host.Host;
import phone.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneConnectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void buttonsFollowThePhone() throws Exception {
        ScrcpyActivity activity = Run.launch();
        assertFalse(activity.startButton.isEnabled());
        // listed without a broadcast: the attach broadcast (5) alone finds it
        Phone phone = Phone.plug(folder.newFolder(), false);
        // Nothing finds the phone within 200 ms, so the enabling that follows comes from the
        // broadcast.
        assertFalse(Host.waitFor(() -> activity.startButton.isEnabled(), 200));
        phone.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertTrue(Host.waitFor(() -> activity.startButton.isEnabled() && activity.transportButton.isEnabled(), 2000));
        // statusText is invisible while a phone is found and becomes visible once it is gone.
        assertEquals(View.INVISIBLE, activity.statusText.getVisibility());
        // each broadcast restarts the 10 s poll 500 ms on: let it run before the next one
        Host.idleFor(700);

        // the detach broadcast (6) alone
        shadowOf(Phone.usbManager()).removeUsbDevice(phone.device);
        phone.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        assertTrue(Host.waitFor(() -> !activity.startButton.isEnabled() && !activity.transportButton.isEnabled(), 2000));
        Host.idleFor(700);

        // a USB state broadcast (8) finds a listed one, and tells when it is gone
        phone = Phone.plug(folder.newFolder(), false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Phone.USB_STATE));
        assertTrue(Host.waitFor(() -> activity.startButton.isEnabled() && activity.transportButton.isEnabled(), 2000));
        phone.unplug();
        assertTrue(Host.waitFor(() -> !activity.startButton.isEnabled() && activity.statusText.getVisibility() == View.VISIBLE, 2000));

        // found by the 10 s poll alone
        Host.idleFor(700);
        Phone.plug(folder.newFolder(), false);
        // Once the last broadcast's poll restart has passed, 5 s is too early and 10 s is enough,
        // which only the 10 s poll tick explains.
        Host.idleFor(5000);
        assertFalse(activity.startButton.isEnabled());
        Host.idleFor(5000);
        assertTrue(activity.startButton.isEnabled());
    }

    @Test
    public void refusedUsbPermissionAsksToStartAgain() throws Exception {
        Phone phone = Phone.plug(folder.newFolder(), true);
        // With USB refused the app toasts start_scrcpy and stays idle with Start still enabled,
        // and the phone logs nothing.
        phone.allowUsb = false;
        ScrcpyActivity activity = Run.launch();
        Run.record(activity);
        Host.waitFor(() -> activity.startButton.isEnabled(), 2000);
        activity.startButton.performClick();
        assertTrue(Host.waitFor(() -> activity.getString(R.string.start_scrcpy).equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals(View.VISIBLE, activity.idleLayout.getVisibility());
        assertTrue(activity.startButton.isEnabled());
        assertTrue(phone.log.isEmpty());
    }

    @Test
    public void connectsPushesAndRunsTheServer() throws Exception {
        Phone phone = Phone.plug(folder.newFolder(), true);
        ScrcpyActivity activity = Run.launch();
        List<int[]> seen = Run.record(activity);
        ((Spinner) activity.findViewById(R.id.spinner_resolution)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinner_bitrate)).setSelection(1);
        Host.waitFor(() -> activity.startButton.isEnabled(), 2000);
        activity.startButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.waitFor(() -> Run.mirroring(activity), 60000));

        // The first start uses a new key: the phone refuses its signature, then accepts the public
        // key.
        assertEquals("auth: signature refused", phone.log.get(0));
        assertEquals("auth: key accepted", phone.log.get(1));
        assertTrue(Run.saw(seen, 2));
        int steps = 0;
        // Message 7 must arrive exactly twice during the start, each time with arg1 equal to 1.
        for (int[] message : seen) {
            if (message[0] == 7) {
                assertEquals(1, message[2]);
                steps++;
            }
        }
        assertEquals(2, steps);
        // The pushed jar must match the app's asset byte for byte, and serverBase64 must be gone
        // from /data/local/tmp.
        try (InputStream asset = activity.getAssets().open("scrcpy-server.jar")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(phone.file("/data/local/tmp/scrcpy-server.jar").toPath()));
        }
        assertFalse(phone.file("/data/local/tmp/serverBase64").exists());
        assertTrue(phone.log.contains("server: /0.0.0.0 1280 4000000"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // after the app ends, the next connection is signed with the accepted key
        Host.trapExit();
        assertThrows(Host.ProcessExit.class, () -> activity.findViewById(R.id.exit_btn).performClick());
        phone.log.clear();
        ScrcpyActivity again = Run.launch();
        Run.startMirroring(again);
        assertEquals("auth: signature accepted", phone.log.get(0));
        assertEquals(1, phone.keys.size());
    }

    @Test
    public void droppedLinkEndsTheSession() throws Exception {
        Phone phone = Phone.plug(folder.newFolder(), true);
        ScrcpyActivity activity = Run.launch();
        Run.startMirroring(activity);
        // The session ends with lost_connection, a disconnected service, no videoStream, and the
        // idle screen shown again.
        phone.dropLink();
        assertTrue(Host.waitFor(() -> activity.getString(R.string.lost_connection).equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertFalse(activity.service.isConnected());
        assertNull(activity.service.videoStream);
        assertTrue(Host.waitFor(() -> activity.idleLayout.getVisibility() == View.VISIBLE, 2000));
    }
}
