/*
 * Checks the repeller's decoding without a connection. read feeds a byte sequence to
 * RepellerDevice as if the status characteristic had just been read. The timer test checks the
 * weekday mask and that a Timer survives a write to a Parcel and a read back from it.
 */
package com.ralrolio.dp16f.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    private static RepellerDevice read(int... bytes) {
        RepellerDevice device = new RepellerDevice(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF"));
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(
                UUID.fromString("00002a51-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        byte[] value = new byte[bytes.length];
        // The cast keeps the low eight bits, so 0xFF is stored as the byte -1.
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        status.setValue(value);
        // The first characteristic type is the one the status value is decoded from.
        device.onDataRead(device.getCharacteristicTypes()[0], status);
        return device;
    }

    @Test
    public void statusValueGivesBatteryModeFrequencyCountsAndFlags() {
        RepellerDevice device = read(2, 1, 8, 0x01, 0x02, 0x00, 0x80, 0xFF, 0xFF, 0xFF, 0xFF, 0x12);

        assertEquals(RepellerDevice.BatteryStatus.LOW, device.getBattery());
        assertEquals(RepellerDevice.WorkingMode.NIGHT, device.getWorkingMode());
        assertEquals(8, device.getFrequency());
        // The four count bytes 01 02 00 80 are read low byte first into 0x80000201, which a long
        // keeps positive; four 0xFF bytes give 0xFFFFFFFF.
        assertEquals(0x80000201L, device.getCurrentCount());
        assertEquals(0xFFFFFFFFL, device.getTotalCount());
        assertTrue(device.isSilent());
        assertTrue(device.isContinue());

        device = read(4, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0x09);
        // Battery 4 and mode 3 lie outside the known values and decode to null, and flag byte 0x09
        // sets neither flag where 0x12 set both.
        assertNull(device.getBattery());
        assertNull(device.getWorkingMode());
        assertFalse(device.isSilent());
        assertFalse(device.isContinue());
    }

    @Test
    public void timerRepeatMaskAndParcelRoundTrip() {
        Timer timer = new Timer(new Date(1000L), true, new Date(2000L), false);
        timer.setRepeat(0x41 | 0x80);
        // Bit 0 is Sunday and bit 6 is Saturday; the extra 0x80 bit names no weekday and is left
        // out.
        assertEquals(Arrays.asList(Timer.Weekday.SUN, Timer.Weekday.SAT), timer.getRepeat());

        Parcel parcel = Parcel.obtain();
        timer.writeToParcel(parcel, 0);
        // Rewinding is needed before reading back what was just written.
        parcel.setDataPosition(0);
        Timer copy = Timer.CREATOR.createFromParcel(parcel);
        assertEquals(1000L, copy.getOnTime().getTime());
        assertEquals(2000L, copy.getOffTime().getTime());
        assertTrue(copy.isOnEnable());
        assertFalse(copy.isOffEnable());
        assertEquals(timer.getRepeat(), copy.getRepeat());
    }
}
