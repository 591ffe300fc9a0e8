/*
 * Robolectric tests of a mirroring session against the simulated phone. They check that the
 * decoder is configured at the phone's size and fed frames, that touches arrive scaled to the
 * phone's pixels, that turning the phone reconfigures the decoder and turns the TextureView, that
 * pausing and resuming send type 3 controls, and that a recreated activity keeps the stream size.
 * Other cases cover failures: a zero width, a screen that never sends a frame size, and a port
 * already held. Each test records the service's messages in seen through Run.record and reads the
 * controls the phone logged by type; HostDecoder keeps the formats, surfaces and decoded buffers.
 */
package com.dorvadex.scrcpy;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.HostDecoder;
import phone.MirrorServer;
import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MirrorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public Phone phone;
    public ScrcpyActivity activity;
    public List<int[]> seen;

    public void mirror() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        activity = Run.launch();
        // Recording before Start catches every message the connection sends from its first step
        // on.
        seen = Run.record(activity);
        Run.startMirroring(activity);
    }

    /**
     * Sends one touch to the view and waits until the phone has the touch messages it expects.
     */
    public void touch(View view, int action, float x, float y, int expected) {
        Run.touch(view, action, x, y);
        // expected is the running count of type 1 controls, so each call waits for its own message
        // to arrive.
        assertTrue(Host.waitFor(() -> phone.controls(1).size() >= expected, 30000));
    }

    /**
     * action, x, y, width, height of the phone's last touch message.
     */
    public int[] lastTouch() {
        List<Phone.Control> touches = phone.controls(1);
        java.nio.ByteBuffer body = touches.get(touches.size() - 1).body;
        // The body ints are read at byte offsets 0, 8, 12, 16 and 20; offset 4 is skipped.
        return new int[]{body.getInt(0), body.getInt(8), body.getInt(12), body.getInt(16), body.getInt(20)};
    }

    public void turnPhone() {
        phone.landscape = true;
        // The wait needs the service to report landscape, message 1 to reach the screen, and no
        // pause pending, so the touches that follow use the new mapping.
        assertTrue(Host.waitFor(() -> activity.service.isLandscape() && Run.saw(seen, 1) && !activity.service.pausePending.get(), 30000));
    }

    @Test
    public void mirrorsThePhoneScreen() throws Exception {
        mirror();
        assertTrue(Run.saw(seen, 33));
        assertTrue(Run.saw(seen, 35));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The first format is portrait, 1080 wide and 1920 high, and it renders to the activity's
        // surface.
        assertTrue(Host.waitFor(() -> !HostDecoder.configured.isEmpty(), 30000));
        assertEquals(1080, HostDecoder.configured.get(0).getInteger("width"));
        assertEquals(1920, HostDecoder.configured.get(0).getInteger("height"));
        assertSame(activity.surface, HostDecoder.surfaces.get(0));
        assertTrue(Host.waitFor(() -> HostDecoder.decoded.size() >= 5 && !phone.controls(5006).isEmpty(), 30000));
        assertEquals(0x65, HostDecoder.decoded.get(0)[4]);
        assertEquals(0x41, HostDecoder.decoded.get(1)[4]);
        // requests go out once, after the first frame
        assertEquals(1, phone.controls(5006).size());
        assertTrue(phone.controls(5003).isEmpty());
    }

    @Test
    public void touchesReachThePhoneInItsCoordinates() throws Exception {
        mirror();
        View view = activity.textureView;
        // scale maps view pixels onto the phone's 1080-px portrait width; with a 540-px view, x =
        // 60 becomes 120.
        float scale = 1080f / view.getWidth();
        touch(view, MotionEvent.ACTION_DOWN, 40, 100, 1);
        touch(view, MotionEvent.ACTION_MOVE, 60, 150, 2);
        assertEquals(MotionEvent.ACTION_MOVE, lastTouch()[0]);
        assertEquals((int) (60 * scale), lastTouch()[1]);
        assertEquals((int) (150 * scale), lastTouch()[2]);
        // Offsets 16 and 20 carry the screen size that the coordinates refer to.
        assertEquals(1080, lastTouch()[3]);
        touch(view, MotionEvent.ACTION_UP, 60, 150, 3);

        turnPhone();
        // In landscape the view's height spans the phone's 1920 side and the axes swap: on a
        // 540x960 view the scale is 2, so the touch (40, 100) arrives as (200, (540 - 40) * 2 =
        // 1000).
        float landscapeScale = 1920f / view.getHeight();
        touch(view, MotionEvent.ACTION_DOWN, 40, 100, 4);
        assertEquals((int) (100 * landscapeScale), lastTouch()[1]);
        assertEquals((int) ((view.getWidth() - 40) * landscapeScale), lastTouch()[2]);
        assertEquals(1920, lastTouch()[3]);
        assertEquals(1080, lastTouch()[4]);
    }

    @Test
    public void turningThePhoneTurnsTheVideo() throws Exception {
        mirror();
        // The view transform starts as identity and stops being one after the turn; the decoder is
        // then configured a second time at 1920x1080 and keeps decoding frames.
        assertTrue(activity.textureView.getTransform(null).isIdentity());
        turnPhone();
        Matrix turned = activity.textureView.getTransform(null);
        assertFalse(turned.isIdentity());
        assertTrue(activity.isLandscape());
        assertTrue(activity.service.getDeviceInfo().isLandscape());
        assertTrue(Host.waitFor(() -> HostDecoder.configured.size() >= 2, 30000));
        assertEquals(1920, HostDecoder.configured.get(1).getInteger("width"));
        assertEquals(1080, HostDecoder.configured.get(1).getInteger("height"));
        int decoded = HostDecoder.decoded.size();
        assertTrue(Host.waitFor(() -> HostDecoder.decoded.size() > decoded + 2, 30000));
    }

    @Test
    public void leavingTheScreenPausesTheStream() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        ActivityController<ScrcpyActivity> controller = Run.launch(Robolectric.buildActivity(ScrcpyActivity.class));
        activity = controller.get();
        seen = Run.record(activity);
        Run.startMirroring(activity);
        // Pausing sends a type 3 control whose first int is 0, and resuming sends another whose
        // first int is 1, after which frames are decoded again.
        controller.pause();
        assertTrue(Host.waitFor(() -> phone.controls(3).size() == 1, 30000));
        assertEquals(0, phone.controls(3).get(0).body.getInt(0));
        controller.resume();
        assertTrue(Host.waitFor(() -> phone.controls(3).size() == 2, 30000));
        assertEquals(1, phone.controls(3).get(1).body.getInt(0));
        int decoded = HostDecoder.decoded.size();
        assertTrue(Host.waitFor(() -> HostDecoder.decoded.size() > decoded + 2, 30000));
    }

    @Test
    public void recreatedScreenSizesTheStreamAgain() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        ActivityController<ScrcpyActivity> controller = Run.launch(Robolectric.buildActivity(ScrcpyActivity.class));
        Run.startMirroring(controller.get());
        // After recreate the new activity finds the service still at 1080x1920, and its
        // TextureView is given a positive width.
        controller.recreate();
        ScrcpyActivity again = controller.get();
        assertTrue(Host.waitFor(() -> again.service != null && again.streamLayout.getVisibility() == View.VISIBLE, 30000));
        assertEquals(1080, again.service.width);
        assertEquals(1920, again.service.height);
        assertTrue(again.textureView.getLayoutParams().width > 0);
    }

    @Test
    public void unreadableDeviceInfoReturnsToIdle() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        // A zero width makes the device info unreadable: the string with id 2131689610 is toasted,
        // message 3 never arrives, and the app returns to idle, disconnected.
        phone.width = 0;
        activity = Run.launch();
        seen = Run.record(activity);
        // Start is clicked directly because Run.startMirroring would throw when mirroring never
        // begins.
        Host.waitFor(() -> activity.startButton.isEnabled(), 3000);
        activity.startButton.performClick();
        assertTrue(Host.waitFor(() -> activity.getString(2131689610).equals(ShadowToast.getTextOfLatestToast()), 60000));
        assertFalse(Host.waitFor(() -> Run.saw(seen, 3), 300));
        assertTrue(Host.waitFor(() -> activity.idleLayout.getVisibility() == View.VISIBLE, 2000));
        assertFalse(activity.service.isConnected());
    }

    @Test
    public void noFrameSizeWithin16SecondsLosesTheConnection() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        // With the screen off no frame size comes, so 16 s after message 35 the service reports
        // lost_connection and drops videoStream.
        phone.screenOn = false;
        activity = Run.launch();
        seen = Run.record(activity);
        Host.waitFor(() -> activity.startButton.isEnabled(), 3000);
        activity.startButton.performClick();
        assertTrue(Host.waitFor(() -> Run.saw(seen, 35), 60000));
        Host.idleFor(16000);
        assertEquals(activity.getString(R.string.lost_connection), ShadowToast.getTextOfLatestToast());
        assertNull(activity.service.videoStream);
    }

    @Test
    public void sessionStoppedBeforeDeviceInfoEndsTheReader() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        // a server left from before holds the port, so the new one aborts
        phone.ports.put(MirrorServer.PORT, new MirrorServer(phone, null, List.of()));
        activity = Run.launch();
        seen = Run.record(activity);
        Host.waitFor(() -> activity.startButton.isEnabled(), 3000);
        activity.startButton.performClick();
        // Once the phone has logged a server line, the reader thread is held so the test can see
        // it end after the 16 s wait brings message 3.
        assertTrue(Host.waitFor(() -> new ArrayList<>(phone.log).stream().anyMatch(line -> line.startsWith("server:")), 60000));
        ScrcpyService.ReaderThread reader = activity.service.readerThread;
        Host.idleFor(16000);
        assertTrue(Run.saw(seen, 3));
        assertTrue(Host.waitFor(() -> !reader.isAlive(), 30000));
    }
}
