/*
 * Finds DP16F repellers by Bluetooth LE scan and wraps each hit in a RepellerDevice for the
 * caller's DiscoverCallback. From Lollipop on it uses BluetoothLeScanner with a name filter. Below
 * that it uses the older adapter scan on a worker thread and filters by name in onLeScan, which
 * also drops repeated addresses. The isDiscover flag ties startDiscover and stopDiscover together:
 * a start while scanning and a stop while idle do nothing. Connect and disconnect pass straight to
 * the Device.
 */
package com.ralrolio.dp16f.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralrolio.dp16f.module.Device;
import com.ralrolio.dp16f.module.RepellerDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleService extends DeviceDiscoverService implements BluetoothAdapter.LeScanCallback {

    private final static String TAG = BleService.class.getSimpleName();

    private static final int CONVERTER_SERVICE_UUID = 0x1822;

    private static final String DEVICE_NAME = "DP16F";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private ScanCallback mScanCallback;

    /**
     * Hides the base-class field of the same name; this class reads and writes only its own copy,
     * and isDiscover below does the same.
     */
    private DiscoverCallback mDiscoverCallback;

    /**
     * Devices already reported on the pre-Lollipop path; the Lollipop scan does not use it.
     */
    private List<BluetoothDevice> mBLEDeviceList;

    private static BleService mService;

    private boolean isDiscover = false;

    private Context mContext;

    public BleService(Context context){
        mContext = context;
        initDevices();
    }

    /**
     * If the system has no Bluetooth service or adapter, the error is logged and mBluetoothAdapter
     * stays null.
     */
    private void initDevices() {

        if (mBluetoothManager == null) {
            isDiscover = false;
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
            }else {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                }
            }
        }

        mBLEDeviceList = new ArrayList<>();

    }

    @Override
    public void startDiscover(DiscoverCallback callback) {

        Log.d(TAG, "startDiscover " + isDiscover);
        if(!isDiscover) {
            isDiscover = true;
            // Stored before the scan starts, because results go to whichever callback is held
            // here.
            mDiscoverCallback = callback;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (scanner == null) {
                    // Bluetooth is off: nothing is started, so a later call can try again.
                    isDiscover = false;
                    return;
                }
                // Low-latency mode reports results fastest at the highest power cost; the filter
                // limits results to devices advertising exactly this name.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                ScanFilter filter = new ScanFilter.Builder().setDeviceName(DEVICE_NAME).build();
                // Created once and reused, because stopScan must receive the same callback object
                // that was passed to startScan.
                if(mScanCallback==null){
                    mScanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                                Device device = new RepellerDevice(mContext, result.getDevice());
                                mDiscoverCallback.onDeviceDiscover(device);
                            }
                        }
                    };
                }
                scanner.startScan(Arrays.asList(filter), settings, mScanCallback);
            }else{
                // Each scan reports its devices afresh.
                mBLEDeviceList.clear();
                // startLeScan runs on its own thread. The lock on this service pairs with the
                // synchronized stopDiscover, so a start and a stop cannot interleave.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A stop that came first leaves nothing to start.
                        synchronized (BleService.this) {
                            if (isDiscover) mBluetoothAdapter.startLeScan(BleService.this);
                        }
                    }
                }).start();
            }
        }

    }

    @Override
    public synchronized void stopDiscover() {
        if(isDiscover) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                // With Bluetooth switched off there is no scanner, and no scan left to stop.
                if (scanner != null) scanner.stopScan(mScanCallback);
            }else{
                mBluetoothAdapter.stopLeScan(this);
            }
            // Cleared in both branches, so the next startDiscover starts a fresh scan.
            isDiscover = false;
        }
    }

    @Override
    public void connectToDevice(Device device) {
        device.connect();
    }

    @Override
    public void disconnectDevice(Device device) {
        device.disconnect();
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        Log.d(TAG, "onLeScan "+bluetoothDevice.getName());
        // The name check does the work that the Lollipop path gets from its ScanFilter, since the
        // older scan reports every nearby device.
        if(bluetoothDevice!=null && DEVICE_NAME.equals(bluetoothDevice.getName())){
            // report each device address only once
            for(BluetoothDevice d : mBLEDeviceList){
                if(d.getAddress().equals(bluetoothDevice.getAddress())) return ;
            }
            mBLEDeviceList.add(bluetoothDevice);
            Device device = new RepellerDevice(mContext, bluetoothDevice);
            mDiscoverCallback.onDeviceDiscover(device);
        }
    }
}
