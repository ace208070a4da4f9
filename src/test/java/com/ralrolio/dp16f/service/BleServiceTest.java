/*
 * Exercises the discovery service and RepellerDevice against the repeller object on Robolectric's
 * Bluetooth shadows. It covers scanning with Bluetooth on and off, connecting, a failed
 * connection, commands with their read-back, request ordering and the timer frame. Each test
 * starts from a fresh shared service, and connected() idles the main looper so the connection's
 * reads and clock write have finished before any assertion.
 */
package com.ralrolio.dp16f.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.ralrolio.dp16f.module.Device;
import com.ralrolio.dp16f.module.RepellerDevice;
import com.ralrolio.dp16f.module.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.Dp16fStandIn;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    private Dp16fStandIn repeller;
    private DeviceDiscoverService service;

    @Before
    public void setUp() {
        // The service is a shared instance; without clearing it, one test's scan or connection
        // would carry into the next.
        DeviceDiscoverService.mInstance = null;
        repeller = new Dp16fStandIn();
        service = DeviceDiscoverService.getDiscoverService(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RepellerDevice connected() {
        RepellerDevice device = new RepellerDevice(RuntimeEnvironment.getApplication(), repeller.device);
        service.connectToDevice(device);
        idle();
        return device;
    }

    @Test
    public void discoveryReportsTheRepellerOnceUntilStopped() {
        final List<Device> found = new ArrayList<>();
        DeviceDiscoverService.DiscoverCallback callback = new DeviceDiscoverService.DiscoverCallback() {
            public void onDeviceDiscover(Device device) { found.add(device); }
            public void onDiscoverFinish() { }
            public void onDeviceDisconnect(Device device) { }
        };
        // With Bluetooth off there is no scanner: nothing is found, and a start once it is on works.
        shadowOf(repeller.adapter).setBleScanAlwaysAvailable(false);
        shadowOf(repeller.adapter).setEnabled(false);
        service.startDiscover(callback);
        shadowOf(repeller.adapter).setEnabled(true);
        // The start made while the adapter was off found nothing, and turning Bluetooth on does
        // not by itself start a scan.
        assertTrue(found.isEmpty());
        service.startDiscover(callback);
        // A start with Bluetooth on reports the repeller once, without any idling.
        assertEquals(1, found.size());
        assertTrue(found.get(0) instanceof RepellerDevice);
        assertEquals(Dp16fStandIn.ADDRESS, found.get(0).getId());

        service.stopDiscover();
        // Stopping leaves no scan registered with the LE scanner.
        assertTrue(shadowOf(repeller.adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

        // Bluetooth switched off during a scan: stopping still ends it, so the next start scans again.
        service.startDiscover(callback);
        shadowOf(repeller.adapter).setEnabled(false);
        service.stopDiscover();
        shadowOf(repeller.adapter).setEnabled(true);
        service.startDiscover(callback);
        // Each of the three starts made with Bluetooth on has reported the repeller once.
        assertEquals(3, found.size());
    }

    @Test
    public void connectReadsStatusCodeTimersAndSyncsTheClock() {
        RepellerDevice device = connected();
        Calendar now = Calendar.getInstance();

        assertTrue(device.isConnected());
        assertEquals(RepellerDevice.BatteryStatus.NORMAL, device.getBattery());
        assertEquals(RepellerDevice.WorkingMode.NORMAL, device.getWorkingMode());
        assertEquals(3, device.getFrequency());
        assertEquals(513, device.getCurrentCount());
        assertEquals(70000, device.getTotalCount());
        assertTrue(device.isContinue());
        assertTrue(device.checkDeviceCode("1234"));
        Timer timer = device.getTimers()[0];
        assertTrue(timer.isOnEnable());
        assertFalse(timer.isOffEnable());
        assertEquals(Arrays.asList(Timer.Weekday.MON, Timer.Weekday.TUE, Timer.Weekday.WED, Timer.Weekday.THU, Timer.Weekday.FRI), timer.getRepeat());
        // The clock write carries hour, minute and a one-bit weekday: on a Wednesday, DAY_OF_WEEK
        // is 4, which gives 1 << 3, or 0x08.
        assertEquals(now.get(Calendar.HOUR_OF_DAY), repeller.clock[0]);
        assertEquals(now.get(Calendar.MINUTE), repeller.clock[1]);
        assertEquals(1 << (now.get(Calendar.DAY_OF_WEEK) - 1), repeller.clock[2]);

        service.disconnectDevice(device);
        assertFalse(device.isConnected());
    }

    @Test
    public void aFailedConnectionClosesItsLink() {
        final BluetoothGatt[] link = new BluetoothGatt[1];
        // Out of range: the repeller never answers, and the stack reports the attempt failed.
        shadowOf(repeller.device).setGattConnectionInterceptor(gatt -> link[0] = gatt);
        RepellerDevice device = new RepellerDevice(RuntimeEnvironment.getApplication(), repeller.device);
        service.connectToDevice(device);
        // The attempt ends with a non-zero status and the disconnected state, and no answer ever
        // arrives from the repeller.
        shadowOf(link[0]).getGattCallback().onConnectionStateChange(link[0], 133, BluetoothGatt.STATE_DISCONNECTED);

        assertTrue(shadowOf(link[0]).isClosed());
        assertFalse(device.isConnected());
    }

    @Test
    public void commandsChangeTheRepellerAndAreReadBack() {
        RepellerDevice device = connected();

        device.changeFrq();
        idle();
        assertEquals(4, repeller.frequency);
        assertEquals(4, device.getFrequency());
        device.changeMode();
        idle();
        assertEquals(1, repeller.mode);
        assertEquals(RepellerDevice.WorkingMode.NIGHT, device.getWorkingMode());
        device.changeContinue();
        idle();
        assertFalse(repeller.isContinue);
        assertFalse(device.isContinue());
        device.clearCount();
        idle();
        assertEquals(0, repeller.currentCount);
        assertEquals(0, device.getCurrentCount());
        device.testMode();
        idle();
        assertTrue(repeller.silent);
        assertTrue(device.isSilent());
    }

    @Test
    public void aWriteGoesAheadOfQueuedReads() {
        RepellerDevice device = connected();
        // Clearing the log leaves only the requests made by the three calls below.
        repeller.requests.clear();

        device.updateStatus();
        device.updateStatus();
        device.changeFrq();
        idle();

        // The read in flight ends first; the queued read then also serves as the write's read-back.
        assertEquals(Arrays.asList("read 2A51", "write 2A51", "read 2A51"), repeller.requests);
        // Two reads and a write give three requests, and the read-back still shows the new
        // frequency.
        assertEquals(4, device.getFrequency());
    }

    @Test
    public void setTimerSendsTheNineByteFrameAndReadsItBack() {
        RepellerDevice device = connected();
        Timer timer = new Timer(time(20, 59), true, time(23, 59), true);
        // 0x7E sets bits 1 to 6, every day but Sunday, which the checks below expect.
        timer.setRepeat(0x7E);

        // A byte sum of 291 is 0x123, so the checksum the repeller accepts is 0x23.
        device.setTimer(2, timer);
        idle();

        // The frame's eight bytes add up to 291, so only a checksum of its low byte is accepted.
        assertArrayEquals(new byte[]{(byte) 0xC0, 20, 59, 23, 59, 0x7E}, repeller.timers[2]);
        // Reading the timer back through the device turns the stored hour and minute into a Date.
        Calendar on = Calendar.getInstance();
        on.setTime(device.getTimers()[2].getOnTime());
        assertEquals(20, on.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, on.get(Calendar.MINUTE));
        assertEquals(6, device.getTimers()[2].getRepeat().size());
        assertFalse(device.getTimers()[2].getRepeat().contains(Timer.Weekday.SUN));
    }

    private static java.util.Date time(int hour, int minute) {
        // Only hour and minute are set and the rest keeps today's date and time, since the frame
        // carries just those two fields.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTime();
    }
}
