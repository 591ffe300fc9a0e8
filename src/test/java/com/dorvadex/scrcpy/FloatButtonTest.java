/*
 * Robolectric tests of the floating button strip shown while mirroring: its fade to 0.3 alpha when
 * left alone, its snap to the nearer side after a drag, the position saved in the "default"
 * preferences, and what its slots do on the simulated phone. Each test plugs a simulated phone
 * into a fresh temporary folder, launches the activity, sets the back and system UI switches, and
 * starts mirroring through Run. Touches go to floatLayout through Run.touch, and the waits give
 * the app's own timers time to run before each assertion.
 */
package com.dorvadex.scrcpy;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import phone.FileServer;
import phone.Phone;
import phone.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FloatButtonTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public Phone phone;
    public ScrcpyActivity activity;

    /**
     * Both switches get the same value, so a test shows either all slots or only the last one; the
     * session counts as ready once the button reaches full alpha, within 30 s.
     */
    public void mirror(boolean switches) throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        activity = Run.launch();
        activity.backSwitch.setChecked(switches);
        activity.systemUiSwitch.setChecked(switches);
        Run.startMirroring(activity);
        assertTrue(Host.waitFor(() -> activity.dragButton.getAlpha() == 1f, 30000));
    }

    public void touch(int action, float x, float y) {
        Run.touch(activity.floatLayout, action, x, y);
    }

    /**
     * Taps the strip's button in the given slot, counted from its top.
     */
    public void tapSlot(int slot) {
        DragButton2 button = activity.dragButton;
        float x = button.getLeft() + button.buttonSize / 2f;
        // Slots are buttonSize tall with a 10 dp gap scaled by density; with buttonSize 120 and
        // density 2, slot 2's centre is 60 + 2 * (120 + 20) = 340 px below the strip's top.
        float y = button.getTop() + button.buttonSize / 2f + slot * (button.buttonSize + 10 * button.getResources().getDisplayMetrics().density);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        Host.idleFor(100);
    }

    public void drag(float toX, float toY) {
        DragButton2 button = activity.dragButton;
        // The grab point sits 10 px inside the button's top-left corner, and the move passes one
        // midpoint before the target; the 1 s idle lets the snap and the save finish before the
        // caller asserts.
        float x = button.getLeft() + 10, y = button.getTop() + 10;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
        Host.idleFor(1000);
    }

    @Test
    public void buttonFadesSnapsToTheNearerEdgeAndComesBackThere() throws Exception {
        mirror(true);
        assertEquals(View.VISIBLE, activity.floatLayout.getVisibility());
        // Idling just over 4 s with no touch leaves time for the fade to finish.
        Host.idleFor(4100);
        assertEquals(0.3f, activity.dragButton.getAlpha(), 0.001);

        // right is the left edge of a button flush with the layout's right side: a drop at 60% of
        // the width snaps there and is saved as float_button_x, a drop at 40% snaps to 0.
        int right = activity.floatLayout.getWidth() - activity.dragButton.getWidth();
        drag(activity.floatLayout.getWidth() * 0.6f, 200);
        assertEquals(right, activity.dragButton.getLeft());
        assertEquals(right, activity.getSharedPreferences("default", Context.MODE_PRIVATE).getInt("float_button_x", -1));
        int top = activity.getSharedPreferences("default", Context.MODE_PRIVATE).getInt("float_button_y", -1);
        assertTrue(top > 150);
        drag(activity.floatLayout.getWidth() * 0.4f, 180);
        assertEquals(0, activity.dragButton.getLeft());
        // The last drop, at 70% of the width, leaves the button on the right near the saved height
        // before home ends the session.
        drag(activity.floatLayout.getWidth() * 0.7f, top + 10);

        // home (2) resets to the idle screen; Start mirrors again, the button where it was left
        tapSlot(2);
        assertTrue(Host.waitFor(() -> activity.idleLayout.getVisibility() == View.VISIBLE, 2000));
        assertFalse(activity.service.isConnected());
        Host.idleFor(1500);
        Run.startMirroring(activity);
        // Control 5006 goes out once per session, so after the second session the phone holds
        // exactly 2 of them.
        assertTrue(Host.waitFor(() -> activity.dragButton.getLeft() == right && phone.controls(5006).size() >= 2, 30000));
        assertEquals(2, phone.controls(5006).size());
    }

    @Test
    public void savedPositionSurvivesTheFirstShow() throws Exception {
        // Only y is preset, so the button's first layout must keep 200 rather than write a default
        // over it.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE).edit().putInt("float_button_y", 200).commit();
        mirror(true);
        assertTrue(Host.waitFor(() -> activity.dragButton.getTop() == 200, 2000));
        assertEquals(200, activity.getSharedPreferences("default", Context.MODE_PRIVATE).getInt("float_button_y", -1));
    }

    @Test
    public void backAndSystemUiButtonsActOnThePhone() throws Exception {
        mirror(true);
        // Slot 0 sends one type 2 control, whose body starts with the int 4.
        tapSlot(0);
        assertTrue(Host.waitFor(() -> phone.controls(2).size() == 1, 30000));
        assertEquals(4, phone.controls(2).get(0).body.getInt(0));
        // a new file service serves tcp:9192 once the old one has ended
        Server files = phone.ports.get(FileServer.PORT);
        tapSlot(1);
        assertTrue(Host.waitFor(() -> phone.ports.get(FileServer.PORT) != null && phone.ports.get(FileServer.PORT) != files, 30000));
        assertTrue(activity.service.isConnected());

        // the icons turn with the device
        activity.rotationListener.onOrientationChanged(95);
        // Orientations of 95° and 350° turn the icons to 90 and 0, the nearest quarter turns.
        assertEquals(90f, activity.dragButton.rotation, 0);
        activity.rotationListener.onOrientationChanged(350);
        assertEquals(0f, activity.dragButton.rotation, 0);
    }

    @Test
    public void switchedOffButtonsAreHidden() throws Exception {
        // With both switches off, only slot 2 shows and the strip is one buttonSize tall, so slot
        // 0 now holds home: the tap returns to idle and no type 2 control is sent.
        mirror(false);
        assertFalse(activity.dragButton.buttons[0].visible);
        assertFalse(activity.dragButton.buttons[1].visible);
        assertTrue(activity.dragButton.buttons[2].visible);
        assertEquals(activity.dragButton.buttonSize, activity.dragButton.getMeasuredHeight());
        tapSlot(0);
        assertTrue(Host.waitFor(() -> activity.idleLayout.getVisibility() == View.VISIBLE, 2000));
        assertTrue(phone.controls(2).isEmpty());
    }
}
