/*
 * Lists the repellers that the shared discovery service finds while this screen is in front.
 * onResume checks the Bluetooth permissions and starts discovery with this activity as the
 * callback, and onPause stops it. Found devices are added to the adapter on the UI thread, and a
 * tapped row is handed to DeviceActivity through its static setter before that screen starts.
 */
package com.ralrolio.dp16f;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralrolio.dp16f.module.Device;
import com.ralrolio.dp16f.module.RepellerDevice;
import com.ralrolio.dp16f.service.DeviceDiscoverService;
import com.ralrolio.dp16f.view.DeviceListAdapter;

/**
 * Launcher screen: lists the repellers found while it is in front; a chosen row opens its device
 * screen.
 */
public class DeviceListActivity extends AppCompatActivity implements DeviceDiscoverService.DiscoverCallback, AdapterView.OnItemClickListener
{
    private DeviceListAdapter mAdapter = new DeviceListAdapter();

    /**
     * Kept per activity instance, so each launcher instance makes the request at most once, even
     * if the user refuses.
     */
    private boolean isPermissionAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_list);

        ListView listView = (ListView) findViewById(R.id.device_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A name or icon may have been changed on the device screen.
        mAdapter.notifyDataSetChanged();

        // From Android 12 the scan and connect permissions must be granted at run time as well as
        // location; older versions need location only.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            {
                // Asked once; the screen resumes again once the user has answered.
                if (!isPermissionAsked)
                {
                    isPermissionAsked = true;
                    ActivityCompat.requestPermissions(this, permissions, 0);
                }
                // Any missing permission skips discovery for this resume, so the list stays empty
                // until all of them are granted.
                return;
            }
        }

        DeviceDiscoverService.getDiscoverService(getApplicationContext()).startDiscover(this);
    }

    @Override
    public void onPause()
    {
        // Stopping here means no scan runs while DeviceActivity is in front.
        DeviceDiscoverService.getDiscoverService(getApplicationContext()).stopDiscover();
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The cast holds only while every item that onDeviceDiscover puts into the adapter is a
        // RepellerDevice.
        DeviceActivity.setDevice((RepellerDevice) mAdapter.getItem(position));
        startActivity(new Intent(this, DeviceActivity.class));
    }

    /**
     * The legacy scan reports from a Bluetooth thread, so the list is changed on the UI thread.
     */
    @Override
    public void onDeviceDiscover(final Device device)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mAdapter.addDevice(device);
            }
        });
    }

    /**
     * Neither the end of a scan nor a disconnect changes the list.
     */
    @Override
    public void onDiscoverFinish()
    {
    }

    @Override
    public void onDeviceDisconnect(Device device)
    {
    }
}
