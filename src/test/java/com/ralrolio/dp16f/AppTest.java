/*
 * Runs the app under Robolectric against the repeller object and drives it through its screens as
 * a user would: tapping list rows, clicking buttons, confirming dialogs and picking files. setUp
 * grants the Bluetooth permissions and clears the shared discovery service before building the
 * launcher, whose resume starts discovery. The helpers open the device screen from the first row,
 * step back to the list and idle the main looper after each action, because connection, commands
 * and reads complete through posted work. The assertions then check both the screens and the
 * repeller's stored fields.
 */
package com.ralrolio.dp16f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrolio.dp16f.module.Device;
import com.ralrolio.dp16f.module.RepellerDevice;
import com.ralrolio.dp16f.module.Timer;
import com.ralrolio.dp16f.service.DeviceDiscoverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import standin.Dp16fStandIn;

/**
 * Each job from the launcher, on the DP16F stand-in, clicking as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Dp16fStandIn repeller;
    private ActivityController<DeviceListActivity> launcher;
    private ActivityController<DeviceActivity> screen;

    @Before
    public void setUp() {
        // getDiscoverService hands out one shared instance, and clearing it keeps discovery or
        // connection state from an earlier test out of this one.
        DeviceDiscoverService.mInstance = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        repeller = new Dp16fStandIn();
        launcher = Robolectric.buildActivity(DeviceListActivity.class).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        ListView list = (ListView) launcher.get().findViewById(R.id.device_list);
        // Under Robolectric a ListView creates no rows until asked, so without this getChildAt
        // would return null.
        shadowOf(list).populateItems();
        return list;
    }

    private Device listed() {
        return (Device) list().getAdapter().getItem(0);
    }

    private DeviceActivity open() {
        ListView list = list();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Mirrors what Android does when the device screen covers the launcher; pausing the
        // launcher also stops discovery.
        launcher.pause().stop();
        // Builds the device screen from the intent that onItemClick started, so it runs with the
        // device that setDevice received; setup resumes it, and resuming connects.
        screen = Robolectric.buildActivity(DeviceActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
        idle();
        return screen.get();
    }

    private void back() {
        // Destroying the screen runs its disconnect, and resuming the launcher refreshes the list
        // and restarts discovery.
        screen.pause().stop().destroy();
        launcher.restart().resume();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        idle();
    }

    private static void confirm(String input) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Null is for plain confirmations; for any other input, the dialog's custom view is taken
        // to be the text field that the callback reads.
        if (input != null) ((EditText) shadowOf(dialog).getView()).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets any write sent by the callback reach the repeller before the caller asserts.
        idle();
    }

    @Test
    public void launcherListsTheRepellerByName() {
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("DP16F", ((TextView) list().getChildAt(0).findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void launcherScansOnlyOnceThePermissionIsGranted() {
        DeviceDiscoverService.mInstance = null;
        // Only BLUETOOTH_SCAN is refused, which is enough for the resume check to skip the scan;
        // the requested list contains it only on Android 12 or later.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        launcher = Robolectric.buildActivity(DeviceListActivity.class).setup();

        assertEquals(0, list().getAdapter().getCount());
        assertTrue(Arrays.asList(shadowOf(launcher.get()).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
    }

    @Test
    public void choosingTheRepellerConnectsAndShowsItsStatus() {
        open();

        assertTrue(listed().isConnected());
        // The repeller's stored frequency 3 is shown as drawable g_3, and after one change to 4 it
        // shows as g_4.
        assertEquals(R.drawable.g_3, shadowOf(((ImageView) screen.get().findViewById(R.id.frequency)).getDrawable()).getCreatedFromResId());
        assertEquals("Current count: 513", text(R.id.current_count));
        assertEquals("Total count: 70000", text(R.id.total_count));
        assertEquals("Battery: NORMAL", text(R.id.battery));

        back();
        // Destroying the device screen has disconnected the same device object that the row holds.
        assertFalse(listed().isConnected());
    }

    @Test
    public void goingToTheBackgroundDisconnects() {
        open();
        // The screen is stopped but not destroyed, so onDestroy's disconnect never runs; the
        // disconnect checked next comes from the app leaving the foreground.
        screen.pause().stop();
        assertFalse(listed().isConnected());
    }

    @Test
    public void commandButtonsChangeTheRepellerAndTheScreen() {
        open();

        click(R.id.action_frequency);
        assertEquals(4, repeller.frequency);
        assertEquals(R.drawable.g_4, shadowOf(((ImageView) screen.get().findViewById(R.id.frequency)).getDrawable()).getCreatedFromResId());
        click(R.id.action_mode);
        assertEquals("Mode: NIGHT", text(R.id.mode));
        click(R.id.action_continue);
        assertFalse(repeller.isContinue);
        assertEquals("Continue: false", text(R.id.continue_state));
        click(R.id.action_test);
        assertTrue(repeller.silent);
        assertEquals("Silent: true", text(R.id.silent));
        // Clear only opens a confirmation, so the count stays at 513 until confirm presses the
        // positive button.
        click(R.id.action_clear);
        assertEquals(513, repeller.currentCount);
        confirm(null);
        assertEquals(0, repeller.currentCount);
        assertEquals("Current count: 0", text(R.id.current_count));
        // Set directly on the repeller, so only the refresh's read can bring 9 to the screen.
        repeller.totalCount = 9;
        click(R.id.action_refresh);
        assertEquals("Total count: 9", text(R.id.total_count));
    }

    @Test
    public void newNameShowsOnTheScreenInTheListAndIsKept() {
        open();

        click(R.id.action_name);
        confirm("Barn");
        assertEquals("Barn", text(R.id.device_name));
        back();
        assertEquals("Barn", ((TextView) list().getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        // A fresh RepellerDevice for the same Bluetooth device reads the new name, so the name is
        // stored outside the first object.
        assertEquals("Barn", new RepellerDevice(RuntimeEnvironment.getApplication(), repeller.device).getName());
    }

    @Test
    public void codeChangeNeedsTheCurrentCode() {
        open();

        click(R.id.action_code);
        // A code that differs from the 1234 read at connection only brings up the wrong-code alert
        // and writes nothing.
        confirm("0000");
        assertEquals(screen.get().getString(R.string.code_wrong_message),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("1234", repeller.code);

        click(R.id.action_code);
        // The right code opens a second code dialog, and the next confirm enters the new code into
        // it.
        confirm("1234");
        confirm("5678");
        assertEquals("5678", repeller.code);
    }

    @Test
    public void pickedImageBecomesTheListIcon() throws Exception {
        open();
        File file = new File(screen.get().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 60 by 40 picture; the list later shows it 480 wide, and a fresh device reads it
            // back 480 high.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        click(R.id.action_icon);
        Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Delivers the picked file's Uri to onActivityResult as if the picker had returned it.
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        back();

        ImageView icon = (ImageView) list().getChildAt(0).findViewById(R.id.device_icon);
        assertEquals(480, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals(480, new RepellerDevice(RuntimeEnvironment.getApplication(), repeller.device).getIcon().getHeight());
    }

    @Test
    public void timerListOpensWithThreeRows() {
        // Made from a remote device that is never connected, so no timer data arrives.
        TimerListActivity.setDevice(new RepellerDevice(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")));
        TimerListActivity timers = Robolectric.buildActivity(TimerListActivity.class).setup().get();

        ListView list = (ListView) timers.findViewById(R.id.timer_list);
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        // Three rows exist before any data, and the progress bar stays shown while nothing has
        // been read.
        assertEquals(View.VISIBLE, timers.findViewById(R.id.progress).getVisibility());
    }

    private TimerListActivity openTimers() {
        open();
        click(R.id.action_timers);
        // Started from the device screen's timer button, so the timer screen gets the connected
        // device.
        return Robolectric.buildActivity(TimerListActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup().get();
    }

    private static View row(TimerListActivity timers, int position) {
        ListView list = (ListView) timers.findViewById(R.id.timer_list);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** Turns the row's on switch, picks an on time and adds Monday in the repeat dialog. */
    private static void edit(View row, int hour, int minute) {
        row.findViewById(R.id.timer_on_switch).performClick();
        row.findViewById(R.id.on_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        row.findViewById(R.id.weekdays).performClick();
        AlertDialog repeat = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        repeat.findViewById(R.id.check_mon).performClick();
        repeat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The edits bring up the row's confirm and cancel bar, which the tests then use.
        assertEquals(View.VISIBLE, row.findViewById(R.id.check_layout).getVisibility());
    }

    @Test
    public void editedTimerIsSavedToTheRepellerAndShown() {
        TimerListActivity timers = openTimers();
        // Hidden at once here, unlike with the unconnected device, because the timers were read
        // during the connection.
        assertEquals(View.GONE, timers.findViewById(R.id.progress).getVisibility());

        View row = row(timers, 2);
        edit(row, 6, 45);
        row.findViewById(R.id.timer_check).performClick();
        // The save shows progress until the write and its read-back finish on the looper.
        assertEquals(View.VISIBLE, timers.findViewById(R.id.progress).getVisibility());
        idle();

        assertEquals(View.GONE, timers.findViewById(R.id.progress).getVisibility());
        // Byte 0 is 0x80 with only the on switch set, and byte 5 is the repeat mask, where Monday
        // alone gives 0x02.
        assertEquals((byte) 0x80, repeller.timers[2][0]);
        assertEquals(Arrays.asList((byte) 6, (byte) 45), Arrays.asList(repeller.timers[2][1], repeller.timers[2][2]));
        assertEquals(0x02, repeller.timers[2][5]);
        // The row is fetched again because the list may have rebuilt its views after the
        // read-back.
        row = row(timers, 2);
        assertEquals("06:45", ((TextView) row.findViewById(R.id.on_time)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_mon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.item_sun).getVisibility());
    }

    @Test
    public void cancelRestoresTheStoredTimer() {
        TimerListActivity timers = openTimers();
        View row = row(timers, 1);
        // A row built again, as on scrolling, shows no bar before an edit.
        ListView list = (ListView) timers.findViewById(R.id.timer_list);
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.check_layout).getVisibility());

        edit(row, 5, 0);
        row.findViewById(R.id.timer_cancel).performClick();

        assertEquals(View.INVISIBLE, row.findViewById(R.id.check_layout).getVisibility());
        // As stored, timer 1 has its on time disabled, shown as --:--, and an off time of 22:15;
        // cancel brings these back and drops the added Monday.
        assertEquals("--:--", ((TextView) row.findViewById(R.id.on_time)).getText().toString());
        assertEquals("22:15", ((TextView) row.findViewById(R.id.off_time)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.item_mon).getVisibility());
        Timer stored = listed().getTimers()[1];
        assertFalse(stored.isOnEnable());
        assertEquals(Arrays.asList(Timer.Weekday.SUN, Timer.Weekday.SAT), stored.getRepeat());
    }
}
