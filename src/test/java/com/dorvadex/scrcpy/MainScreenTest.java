/*
 * Robolectric tests of the idle screen and of leaving the app, with no phone plugged in, so Start
 * and the transport button stay disabled. The resolution, bitrate and switch choices are saved to
 * preferences and come back after the activity is destroyed and launched again. The exit button,
 * and a second back press within a second, kill the process; Host.trapExit turns that exit into a
 * thrown Host.ProcessExit so the test goes on. An unsupported model makes the activity finish in
 * onCreate and open ErrorInstallActivity, with no service started.
 */
package com.dorvadex.scrcpy;

import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import host.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void idleScreenKeepsChoicesAcrossRestart() {
        // Launching through a controller lets the test pause, stop and destroy this same activity
        // later.
        ActivityController<ScrcpyActivity> first = Run.launch(Robolectric.buildActivity(ScrcpyActivity.class));
        ScrcpyActivity activity = first.get();
        assertEquals(View.VISIBLE, activity.idleLayout.getVisibility());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        Spinner resolution = activity.findViewById(R.id.spinner_resolution);
        Spinner bitrate = activity.findViewById(R.id.spinner_bitrate);
        // The defaults are the first resolution entry and the back switch on.
        assertEquals("1920x1080", resolution.getSelectedItem());
        assertTrue(activity.backSwitch.isChecked());
        assertFalse(activity.startButton.isEnabled());
        assertFalse(activity.transportButton.isEnabled());

        // Indices 1 and 2 read back after the restart as 1280x720 and 2 Mbps.
        resolution.setSelection(1);
        bitrate.setSelection(2);
        activity.systemUiSwitch.setChecked(false);
        // the spinners save their choice once laid out
        Host.waitFor(() -> activity.preferences.getInt("spinner_resolution", 0) == 1 && activity.preferences.getInt("spinner_bitrate", 0) == 2, 30000);
        first.pause().stop().destroy();

        ScrcpyActivity again = Run.launch();
        assertEquals("1280x720", ((Spinner) again.findViewById(R.id.spinner_resolution)).getSelectedItem());
        assertEquals("2 Mbps", ((Spinner) again.findViewById(R.id.spinner_bitrate)).getSelectedItem());
        assertFalse(((SwitchCompat) again.findViewById(R.id.system_ui_switch)).isChecked());
        assertTrue(again.backSwitch.isChecked());
    }

    @Test
    public void exitButtonEndsTheApp() {
        ScrcpyActivity activity = Run.launch();
        // The process kill is still recorded even though the exit itself is thrown and caught.
        Host.trapExit();
        assertThrows(Host.ProcessExit.class, () -> activity.findViewById(R.id.exit_btn).performClick());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(Services.get(ScrcpyService.class));
    }

    @Test
    public void secondBackWithinASecondEndsTheApp() {
        ScrcpyActivity activity = Run.launch();
        Host.trapExit();
        // The first press only shows the double_click_back toast and starts the one-second timer.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.double_click_back), ShadowToast.getTextOfLatestToast());
        // a second press after the second has passed only clears the timer
        Host.idleFor(1500);
        activity.onBackPressed();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ShadowToast.reset();
        // A new first press starts the timer again, and a second press 500 ms later falls within
        // the second and exits.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.double_click_back), ShadowToast.getTextOfLatestToast());
        Host.idleFor(500);
        assertThrows(Host.ProcessExit.class, activity::onBackPressed);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unsupportedModelOpensTheErrorScreen() {
        ShadowBuild.setModel("YN433");
        // Android resumes no activity that finished in onCreate
        ScrcpyActivity activity = Robolectric.buildActivity(ScrcpyActivity.class).create().get();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorInstallActivity.class.getName(), next.getComponent().getClassName());
        assertNull(Services.get(ScrcpyService.class));
        assertNull(activity.idleLayout);

        ErrorInstallActivity error = Robolectric.buildActivity(ErrorInstallActivity.class, next).setup().get();
        // The error screen's text is the first child of its content view.
        TextView text = (TextView) ((android.view.ViewGroup) error.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(error.getString(R.string.error_install), text.getText().toString());
    }
}
