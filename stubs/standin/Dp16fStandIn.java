/*
 * Stand-in for the DP16F pest repeller, a Bluetooth LE device that is not rebuilt here. Under
 * Robolectric it advertises as "DP16F", offers service 2822 on connectGatt, answers each read from
 * its own state and applies each write to it, posting every answer to the main looper as a real
 * link does. Test classpath only.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Sets up a fake DP16F device at construction: it names the device, claims its connection attempts
 * and sends one scan result, both to scans already running and to later ones. On connect it builds
 * one service with four characteristics, each seeded from answer(), and wraps the phone's callback
 * in Link. Every read rebuilds its bytes from the public fields, so a test can change those fields
 * between reads; 2A51 packs the counters low byte first. Every write is decoded into those fields
 * and logged in requests before the phone is told, so the new state is already in place when its
 * callback runs.
 */
public class Dp16fStandIn {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final byte[] ADVERTISEMENT = {6, 0x09, 'D', 'P', '1', '6', 'F'};

    public int battery = 1;
    public int mode = 0;
    public int frequency = 3;
    public long currentCount = 513;
    public long totalCount = 70000;
    public boolean night, silent, working = true, isContinue = true;
    /** Per timer: flags (0x80 on, 0x40 off), on hour, on minute, off hour, off minute, repeat mask. */
    public final byte[][] timers = {{(byte) 0x80, 7, 30, 0, 0, 0x3E}, {0x40, 0, 0, 22, 15, 0x41}, new byte[6]};
    /** Hour, minute and weekday bit, as the phone last set them. */
    public byte[] clock = new byte[3];
    public String code = "1234";
    /** Each request in the order it reached the device, such as "read 2A51" or "write 2A54". */
    public final List<String> requests = new ArrayList<>();

    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Dp16fStandIn() {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("DP16F");
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        advertise();
    }

    /** Advertises to the LE scans running now and to those that start later. */
    private void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) matches |= filter.matches(result);
            if (matches && scan.scanCallback() != null) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) scan.onLeScan(device, -50, ADVERTISEMENT);
    }

    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(uuid("2822"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[]{"2A51", "2A53", "2A54", "2A57"}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(answer(id));
            service.addCharacteristic(characteristic);
        }
        link.addDiscoverableService(service);
        link.setGattCallback(new Link(link.getGattCallback()));
        link.notifyConnection(ADDRESS);
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static String id(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString().substring(4, 8).toUpperCase();
    }

    private byte[] answer(String id) {
        switch (id) {
            case "2A51":
                int flags = (night ? 0x01 : 0) | (silent ? 0x02 : 0) | (working ? 0x08 : 0) | (isContinue ? 0x10 : 0);
                return new byte[]{(byte) battery, (byte) mode, (byte) frequency,
                        (byte) currentCount, (byte) (currentCount >> 8), (byte) (currentCount >> 16), (byte) (currentCount >> 24),
                        (byte) totalCount, (byte) (totalCount >> 8), (byte) (totalCount >> 16), (byte) (totalCount >> 24), (byte) flags};
            case "2A53":
                byte[] all = new byte[18];
                for (int i = 0; i < 3; i++) System.arraycopy(timers[i], 0, all, i * 6, 6);
                return all;
            case "2A54":
                return clock.clone();
            default:
                return code.getBytes(StandardCharsets.UTF_8);
        }
    }

    private void apply(String id, byte[] value) {
        switch (id) {
            case "2A51":
                switch (value[0]) {
                    case 0x10: frequency = value[1]; break;
                    case 0x11: mode = value[1]; break;
                    case 0x12: currentCount = 0; break;
                    case 0x14: isContinue = value[1] != 0; break;
                    case 0x20: silent = value[1] != 0; break;
                }
                break;
            case "2A53":
                int sum = 0;
                for (int i = 0; i < 8; i++) sum += value[i];
                // A frame with a wrong checksum or index is dropped.
                if (value.length == 9 && (byte) sum == value[8] && value[0] >= 0 && value[0] < 3) {
                    timers[value[0]] = new byte[]{(byte) ((value[1] != 0 ? 0x80 : 0) | (value[4] != 0 ? 0x40 : 0)),
                            value[2], value[3], value[5], value[6], value[7]};
                }
                break;
            case "2A54":
                clock = value.clone();
                break;
            default:
                code = new String(value, StandardCharsets.UTF_8);
        }
    }

    /** The radio link: takes each request from the phone and answers it later on the main looper. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Link(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> phone.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> phone.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] ignored, int status) {
            requests.add("read " + id(characteristic));
            handler.post(() -> {
                byte[] value = answer(id(characteristic));
                characteristic.setValue(value);
                phone.onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            requests.add("write " + id(characteristic));
            apply(id(characteristic), characteristic.getValue().clone());
            // Reports GATT_SUCCESS whatever status arrives, so writes cannot fail here, while a
            // real Android link can deliver a failure status.
            handler.post(() -> phone.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        }
    }
}
