/*
 * Abstract entry point for device discovery and connection, with a lazily created shared instance
 * that is always a BleService.
 */
package com.ralrolio.dp16f.service;

import android.content.Context;

import com.ralrolio.dp16f.module.Device;

public abstract class DeviceDiscoverService {

    private static final String TAG = DeviceDiscoverService.class.getSimpleName();

    static Context mContext;

    public static DeviceDiscoverService mInstance;
    /**
     * Creates the instance on the first call with that context; later calls only replace the
     * static mContext, while the existing instance keeps its first context.
     */
    public static DeviceDiscoverService getDiscoverService(Context context){
        mContext = context;
        if(mInstance==null) mInstance = new BleService(context);
        return mInstance;
    }

    /**
     * Receives discovery results; BleService calls only onDeviceDiscover.
     */
    public interface DiscoverCallback{
        void onDeviceDiscover(Device device);

        void onDiscoverFinish();

        void onDeviceDisconnect(Device device);
    }

    boolean isDiscover = false;

    DiscoverCallback mDiscoverCallback;

    public abstract void startDiscover(DiscoverCallback callback);

    public abstract void stopDiscover();

    public abstract void connectToDevice(Device device);

    public abstract void disconnectDevice(Device device);


}
