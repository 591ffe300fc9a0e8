/*
 * Drives the copy-to-phone flow end to end under Robolectric. Each test plugs a Phone rooted in a
 * fresh temporary folder and writes its files with put. openTransport then goes from
 * ScrcpyActivity to TransportActivity and stores the new controller and activity in the shared
 * fields. start, task, finished and copy all read those fields, so openTransport must run before
 * them. The assertions check the files saved under Downloads, the phone's log, toasts, the
 * notification and dialogs, and Host.waitFor keeps the main looper running while the app's threads
 * work.
 */
package com.dorvadex.scrcpy;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import host.Host;
import phone.Phone;
import transfer.TransferTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Gives each test an empty directory as the phone's storage root, removed afterwards, so one
     * test's files never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test sets this before openTransport; the helpers create files through it and read its
     * log and controls.
     */
    public Phone phone;
    /**
     * openTransport replaces both fields, and the notification test replaces them again when it
     * rebuilds the screen.
     */
    public ActivityController<TransportActivity> controller;
    public TransportActivity activity;

    /**
     * Fills size bytes from a Random seeded with size, so two files of equal size get equal bytes;
     * 300 and 301 bytes differ. Returns the bytes so the copies can be compared with
     * assertArrayEquals.
     */
    public byte[] put(String path, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        phone.file(path).getParentFile().mkdirs();
        Files.write(phone.file(path).toPath(), data);
        return data;
    }

    /**
     * From the main screen, Transport hands over to the setup screen.
     */
    public void openTransport() {
        ActivityController<ScrcpyActivity> main = Run.launch(Robolectric.buildActivity(ScrcpyActivity.class));
        // The result is not checked; if the button never enables, the click does nothing and the
        // assertion on handedOver reports the phone's log.
        Host.waitFor(() -> main.get().transportButton.isEnabled(), 3000);
        main.get().transportButton.performClick();
        boolean handedOver = Host.waitFor(() -> main.get().isFinishing(), 60000);
        assertTrue("no hand-over; the phone saw " + phone.log, handedOver);
        // The intent the main screen fired builds the setup screen, so whatever extras it carries
        // reach TransportActivity.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop().destroy();
        controller = Robolectric.buildActivity(TransportActivity.class, next).setup();
        activity = controller.get();
        // Returns on either outcome: the setup views exist, or the activity is finishing, as when
        // storage permission is refused.
        Host.waitFor(() -> activity.startButton != null || activity.isFinishing(), 30000);
    }

    /**
     * mode is 1-based and picks radio child mode - 1: 1 keeps both, 2 skips, 3 replaces, as
     * secondRunKeepsBothSkipsOrReplaces relies on.
     */
    public void start(String name, int mode) {
        activity.nameEdit.setText(name);
        ((RadioButton) activity.typeGroup.getChildAt(mode - 1)).setChecked(true);
        activity.startButton.performClick();
        assertTrue(Host.waitFor(() -> activity.transferLayout.getVisibility() == View.VISIBLE, 60000));
    }

    /**
     * Reads through activity.service, so it only works while the screen is bound to its service.
     */
    public TransferTask task() {
        return activity.service.getFileListState();
    }

    /**
     * Copies land in the public Downloads directory, so every expected path is resolved from
     * there.
     */
    public File saved(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /**
     * The action button reads uhf_status_cancel during a copy and switches to confirm_hint when
     * the run ends.
     */
    public boolean finished() {
        return activity.getString(R.string.confirm_hint).equals(activity.actionButton.getText().toString());
    }

    /**
     * One run into folder name with the given conflict mode, left with Confirm at its end.
     */
    public void copy(String name, int mode) {
        openTransport();
        start(name, mode);
        assertTrue(Host.waitFor(this::finished, 60000));
        // Pressing Confirm and destroying the screen lets the next copy call begin from the main
        // screen again.
        activity.actionButton.performClick();
        controller.pause().stop().destroy();
    }

    @Test
    public void setupScreenChecksTheFolderName() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        put("/sdcard/a.txt", 1000);
        put("/sdcard/b.txt", 24);
        openTransport();
        // the main screen asked for the file summary once and ended its service
        assertEquals(1, phone.controls(5003).size());
        assertNull(host.Services.get(ScrcpyService.class));
        // 1000 + 24 = 1024 bytes over two files, shown as 1.02 kB, so the summary counts 1000
        // bytes to a kB.
        assertEquals(String.format(activity.getString(R.string.uhf_file_summary), 2, "1.02 kB"), activity.sizeText.getText().toString());
        String name = activity.nameEdit.getText().toString();
        // The default name is YN plus eight digits, all of it selected so typing replaces it.
        assertTrue(name.matches("YN\\d{8}"));
        assertEquals(0, activity.nameEdit.getSelectionStart());
        assertEquals(name.length(), activity.nameEdit.getSelectionEnd());
        // pathText is read only after 100 ms of looper time have passed.
        Host.idleFor(100);
        assertTrue(activity.pathText.getText().toString().endsWith("Download/" + name));
        assertEquals(View.VISIBLE, activity.clearView.getVisibility());
        RadioButton keepBoth = (RadioButton) activity.typeGroup.getChildAt(0);
        RadioButton skip = (RadioButton) activity.typeGroup.getChildAt(1);
        assertTrue(keepBoth.isChecked());
        // Only the checked option has the 0xFF1B7F2A text colour and a right-hand drawable (index
        // 2 of left, top, right, bottom).
        assertEquals(0xFF1B7F2A, keepBoth.getCurrentTextColor());
        assertNotNull(keepBoth.getCompoundDrawables()[2]);
        assertNull(skip.getCompoundDrawables()[2]);
        skip.setChecked(true);
        assertNull(keepBoth.getCompoundDrawables()[2]);
        assertEquals(0xFF1B7F2A, skip.getCurrentTextColor());

        // Clearing empties the name, hides the clear icon as INVISIBLE rather than GONE, and
        // leaves the path at Download itself.
        activity.clearView.performClick();
        Host.idleFor(100);
        assertEquals(View.INVISIBLE, activity.clearView.getVisibility());
        assertTrue(activity.pathText.getText().toString().endsWith("Download"));
        // An empty name and a name containing a slash each raise their own toast and create no
        // transferTask.
        activity.startButton.performClick();
        assertEquals(activity.getString(R.string.uhf_enter_filename_prompt), ShadowToast.getTextOfLatestToast());
        activity.nameEdit.setText("a/b");
        activity.startButton.performClick();
        assertEquals(activity.getString(R.string.uhf_filename_hint), ShadowToast.getTextOfLatestToast());
        assertNull(activity.transferTask);
        // With the toasts reset, a null latest toast proves the valid name raised none.
        ShadowToast.reset();
        activity.nameEdit.setText("照片_1");
        activity.startButton.performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("照片_1", activity.transferTask.folderName);
        // Skip is still checked from before, which is mode 2.
        assertEquals(2, activity.transferTask.conflictMode);
    }

    @Test
    public void refusedStoragePermissionReturnsToTheMainScreen() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        // The permission dialog now denies, so openTransport returns once the activity finishes.
        phone.allowStorage = false;
        put("/sdcard/a.txt", 10);
        openTransport();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.uhf_file_permission), ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScrcpyActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void copiesEveryFileByteForByte() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        byte[] big = put("/sdcard/DCIM/big.bin", 150000);
        byte[] photo = put("/sdcard/DCIM/photo.jpg", 20000);
        byte[] note = put("/sdcard/note.txt", 5);
        // its DONE header straddles two 16 KiB packets
        byte[] odd = put("/sdcard/odd.bin", 16384 - 8 - 3);
        // holdStorage stalls the copy so the mid-file state can be checked; clearing it later lets
        // the run finish.
        phone.holdStorage = true;
        openTransport();
        start("trip", 1);
        // mid-file: the bars and the notification have moved
        assertTrue(Host.waitFor(() -> activity.totalProgressBar.getLayoutParams().width > 0, 30000));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 on channel NotifyTransport carries the overall percentage, which must
        // lie strictly between 1 and 100 mid-copy.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("NotifyTransport", notification.getChannelId());
        int progress = notification.extras.getInt(Notification.EXTRA_PROGRESS);
        assertTrue(progress > 1 && progress < 100);
        // The total bar shows progress as a pixel width, so mid-copy it must be wider than zero
        // and narrower than its parent.
        int width = ((View) activity.totalProgressBar.getParent()).getWidth();
        int bar = activity.totalProgressBar.getLayoutParams().width;
        assertTrue(bar > 0 && bar < width);
        assertEquals(activity.getString(R.string.uhf_status_cancel), activity.actionButton.getText().toString());

        phone.holdStorage = false;
        assertTrue(Host.waitFor(this::finished, 60000));
        assertEquals(activity.getString(R.string.uhf_copy_finished), ShadowToast.getTextOfLatestToast());
        assertTrue(task().isFinished());
        assertArrayEquals(big, Files.readAllBytes(saved("trip/big.bin").toPath()));
        assertArrayEquals(photo, Files.readAllBytes(saved("trip/photo.jpg").toPath()));
        assertArrayEquals(note, Files.readAllBytes(saved("trip/note.txt").toPath()));
        assertArrayEquals(odd, Files.readAllBytes(saved("trip/odd.bin").toPath()));
        // The phone must receive the pulls in order: big.bin before photo.jpg before note.txt.
        assertTrue(phone.log.indexOf("sync: RECV /sdcard/DCIM/big.bin") < phone.log.indexOf("sync: RECV /sdcard/DCIM/photo.jpg"));
        assertTrue(phone.log.indexOf("sync: RECV /sdcard/DCIM/photo.jpg") < phone.log.indexOf("sync: RECV /sdcard/note.txt"));
        // Four entries, one for each of the four files.
        assertEquals(4, phone.controls(5004).size());
        // each pull ends with a QUIT that the phone reads as one
        assertTrue(Host.waitFor(() -> Collections.frequency(new ArrayList<>(phone.log), "sync: QUIT") == 4, 30000));
        assertFalse(phone.log.contains("sync: bad request"));
    }

    @Test
    public void secondRunKeepsBothSkipsOrReplaces() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        byte[] first = put("/sdcard/a.txt", 300);
        put("/sdcard/noext", 40);
        copy("same", 1);
        // The same path gets 301 new bytes, so a second keep-both run must save them beside the
        // first copy.
        byte[] second = put("/sdcard/a.txt", 301);
        copy("same", 1);
        assertArrayEquals(first, Files.readAllBytes(saved("same/a.txt").toPath()));
        // Keep-both puts the counter before the extension, a.txt becoming a(1).txt, and at the end
        // of an extensionless name, noext becoming noext(1).
        assertArrayEquals(second, Files.readAllBytes(saved("same/a(1).txt").toPath()));
        assertTrue(saved("same/noext(1)").exists());

        byte[] third = put("/sdcard/a.txt", 302);
        // Skip mode leaves the first a.txt untouched and adds no a(2).txt.
        copy("same", 2);
        assertArrayEquals(first, Files.readAllBytes(saved("same/a.txt").toPath()));
        assertFalse(saved("same/a(2).txt").exists());
        // Replace mode overwrites a.txt with the 302 bytes.
        copy("same", 3);
        assertArrayEquals(third, Files.readAllBytes(saved("same/a.txt").toPath()));
        // The folder holds four entries: a.txt, a(1).txt, noext and noext(1).
        assertEquals(6, saved("same").list().length + 2);
    }

    @Test
    public void failedPullStopsTheTransfer() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        put("/sdcard/big.bin", 150000);
        put("/sdcard/gone.txt", 10);
        put("/sdcard/later.txt", 10);
        phone.holdStorage = true;
        openTransport();
        start("broken", 1);
        // Waits until the first file has started arriving, then deletes gone.txt so its later pull
        // fails.
        assertTrue(Host.waitFor(() -> task().items[0] != null && task().items[0].receivedBytes > 0, 30000));
        assertTrue(phone.file("/sdcard/gone.txt").delete());
        phone.holdStorage = false;
        // The copy_exit toast marks the stopped run: big.bin was saved, gone.txt was not, and
        // later.txt is never requested within 500 ms.
        assertTrue(Host.waitFor(() -> activity.getString(R.string.uhf_toast_copy_exit).equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertTrue(saved("broken/big.bin").exists());
        assertFalse(saved("broken/gone.txt").exists());
        assertTrue(task().isFailed());
        assertFalse(Host.waitFor(() -> phone.log.contains("sync: RECV /sdcard/later.txt"), 500));
        // The run leaves the IsRunTransport system property at "false".
        assertEquals("false", System.getProperty("IsRunTransport"));
    }

    @Test
    public void folderNameTakenByAFileStopsTheTransfer() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        put("/sdcard/a.txt", 10);
        // A one-byte file already sits at the folder's path, so the folder cannot be created
        // there.
        saved("taken").getParentFile().mkdirs();
        Files.write(saved("taken").toPath(), new byte[1]);
        openTransport();
        start("taken", 1);
        assertTrue(Host.waitFor(() -> activity.getString(R.string.uhf_toast_copy_exit).equals(ShadowToast.getTextOfLatestToast()), 30000));
        // This case ends as stopped, unlike the failed pull above, which ends as failed.
        assertTrue(task().isStopped());
        assertEquals("false", System.getProperty("IsRunTransport"));
    }

    @Test
    public void cancelStopsAfterTheCurrentFileAndTheNotificationReopensTheTransfer() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        put("/sdcard/big.bin", 150000);
        put("/sdcard/next.txt", 10);
        phone.holdStorage = true;
        openTransport();
        // Back on the setup screen asks first
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The negative button dismisses the question and keeps the setup screen, so start can
        // continue on it.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        start("cancelled", 1);
        assertTrue(Host.waitFor(() -> task().items[0] != null && task().items[0].receivedBytes > 0, 30000));
        // and so does Back during the copy
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AlertDialog during = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(during.isShowing());
        during.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());

        // the notification opens the transfer screen with its progress
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The PendingIntent's saved intent is what tapping the notification would launch; the
        // current screen is destroyed and a new one is built from it.
        Intent reopen = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(TransportActivity.class, reopen).setup();
        activity = controller.get();
        // transferLayout is checked for null because the rebuilt screen may not have made its
        // views yet.
        assertTrue(Host.waitFor(() -> activity.transferLayout != null && activity.transferLayout.getVisibility() == View.VISIBLE, 30000));
        assertTrue(Host.waitFor(() -> activity.fileProgressBar.getLayoutParams().width > 0, 30000));
        assertTrue(activity.fileInfoText.getText().toString().endsWith("big.bin"));

        // The button reads cancel here: the task is marked cancelled at once, but big.bin still
        // completes and next.txt is never requested.
        activity.actionButton.performClick();
        assertTrue(task().cancelled);
        phone.holdStorage = false;
        assertTrue(Host.waitFor(() -> task().items[0].isCompleted(), 30000));
        assertFalse(Host.waitFor(() -> phone.log.contains("sync: RECV /sdcard/next.txt"), 500));
        assertFalse(saved("cancelled/next.txt").exists());
        // Even after the cancel, Home still asks before leaving.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void transportDuringACopyShowsTheRunningDialog() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        put("/sdcard/big.bin", 150000);
        phone.holdStorage = true;
        openTransport();
        start("busy", 1);
        // The main screen is launched again while the copy runs, so Transport shows the
        // already_transport dialog instead of handing over.
        ScrcpyActivity main = Run.launch();
        Host.waitFor(() -> main.transportButton.isEnabled(), 12000);
        main.transportButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.already_transport), ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void leavingAFinishedCopyMirrorsAgain() throws Exception {
        phone = Phone.plug(folder.newFolder(), true);
        put("/sdcard/a.txt", 10);
        openTransport();
        start("done", 1);
        assertTrue(Host.waitFor(this::finished, 60000));
        // Confirm on a finished run closes the screen and starts the main screen with connect set
        // to true.
        activity.actionButton.performClick();
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("connect", false));
        controller.pause().stop().destroy();
        // Once the screen is destroyed, TransportService is no longer running, and the main screen
        // built from that intent goes back to mirroring.
        assertNull(host.Services.get(TransportService.class));
        ScrcpyActivity again = Run.launch(Robolectric.buildActivity(ScrcpyActivity.class, main)).get();
        assertTrue(Host.waitFor(() -> Run.mirroring(again), 60000));
    }
}
