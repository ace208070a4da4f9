/*
 * Shows one repeller and drives it: the static device handed over by the list screen is connected
 * on resume if it is not already, showStatus writes its fields into the layout, and the click
 * handlers send commands through the device. None of those calls returns new values; instead the
 * device's data-change broadcast, received only between onResume and onPause, runs showStatus
 * again. Name, code and clear go through DialogFactory dialogs, and the icon goes through a
 * content picker whose result arrives in onActivityResult.
 */
package com.ralrolio.dp16f;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ralrolio.dp16f.module.RepellerDevice;
import com.ralrolio.dp16f.receiver.DataChangeReceiver;
import com.ralrolio.dp16f.service.DeviceDiscoverService;
import com.ralrolio.dp16f.utillity.DialogFactory;
import com.ralrolio.dp16f.view.NumberView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Screen of the device set through setDevice: connects it, shows its status and sends its
 * commands. Leaving the screen disconnects the device.
 */
public class DeviceActivity extends AppCompatActivity
{
    public static final int ICON_REQUEST = 1;

    /**
     * Static so it survives the hand-over between activities; setDevice must run before this
     * screen starts, since onResume and showStatus dereference it without a null check.
     */
    private static RepellerDevice mDevice;

    public static void setDevice(RepellerDevice device)
    {
        mDevice = device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered here and unregistered in onPause, so redraws only happen while the screen is
        // in front; the explicit showStatus below covers any change missed while paused.
        registerReceiver(mBroadcast, new IntentFilter(DataChangeReceiver.DATA_CHANGE));
        // Also reconnects a device that was disconnected while the app was in the background.
        if (!mDevice.isConnected())
        {
            DeviceDiscoverService.getDiscoverService(getApplicationContext()).connectToDevice(mDevice);
        }
        showStatus();
    }

    @Override
    public void onPause()
    {
        unregisterReceiver(mBroadcast);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        DeviceDiscoverService.getDiscoverService(getApplicationContext()).disconnectDevice(mDevice);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled picker or another request code is ignored, and data is null when the picker
        // returns nothing.
        if (requestCode == ICON_REQUEST && resultCode == RESULT_OK && data != null)
        {
            try
            {
                // A missing or unreadable content Uri throws FileNotFoundException, which is an
                // IOException, so the catch below leaves the icon unchanged.
                InputStream in = getContentResolver().openInputStream(data.getData());
                Bitmap image = BitmapFactory.decodeStream(in);
                in.close();
                // decodeStream gives null for content that is not a decodable image, and the old
                // icon is then kept.
                if (image != null)
                {
                    mDevice.setIcon(image);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showStatus()
    {
        ((TextView) findViewById(R.id.device_name)).setText(mDevice.getName());
        ((NumberView) findViewById(R.id.frequency)).setNumber(mDevice.getFrequency());
        // Each string resource is a format with one placeholder; with battery NORMAL this line
        // reads "Battery: NORMAL".
        showText(R.id.battery, R.string.battery, mDevice.getBattery());
        showText(R.id.mode, R.string.mode, mDevice.getWorkingMode());
        showText(R.id.current_count, R.string.current_count, mDevice.getCurrentCount());
        showText(R.id.total_count, R.string.total_count, mDevice.getTotalCount());
        showText(R.id.silent, R.string.silent, mDevice.isSilent());
        showText(R.id.continue_state, R.string.continue_state, mDevice.isContinue());
    }

    private void showText(int id, int format, Object value)
    {
        ((TextView) findViewById(id)).setText(getString(format, value));
    }

    public void onRefresh(View view)
    {
        // Only sends the request; the new values appear once the device broadcasts its data change
        // and the receiver calls showStatus.
        mDevice.updateStatus();
    }

    public void onFrequency(View view)
    {
        mDevice.changeFrq();
    }

    public void onMode(View view)
    {
        mDevice.changeMode();
    }

    public void onContinue(View view)
    {
        mDevice.changeContinue();
    }

    public void onClear(View view)
    {
        // clearCount runs only from the confirm callback, so the count is untouched until the user
        // confirms.
        DialogFactory.showAlertDialog(this, getString(R.string.action_clear), getString(R.string.clear_message), new DialogFactory.OnConfirmCallback()
        {
            @Override
            public void onConfirm(String text)
            {
                mDevice.clearCount();
            }
        });
    }

    public void onTest(View view)
    {
        mDevice.testMode();
    }

    public void onTimers(View view)
    {
        // The same static hand-over as this screen's own setDevice, so the timer screen works on
        // this already connected device.
        TimerListActivity.setDevice(mDevice);
        startActivity(new Intent(this, TimerListActivity.class));
    }

    public void onName(View view)
    {
        DialogFactory.showNameEditDialog(this, new DialogFactory.OnConfirmCallback()
        {
            @Override
            public void onConfirm(String text)
            {
                mDevice.setName(text);
            }
        });
    }

    /**
     * The current code is asked first; only a code equal to the one read from the device lets a
     * new code be written.
     */
    public void onCode(View view)
    {
        DialogFactory.showCodeEditDialog(this, new DialogFactory.OnConfirmCallback()
        {
            @Override
            public void onConfirm(String code)
            {
                if (!mDevice.checkDeviceCode(code))
                {
                    // The callback is empty, so confirming only closes the message.
                    DialogFactory.showAlertDialog(DeviceActivity.this, getString(R.string.code_dialog_title), getString(R.string.code_wrong_message), new DialogFactory.OnConfirmCallback()
                    {
                        @Override
                        public void onConfirm(String text)
                        {
                        }
                    });
                    // Returning here keeps the second dialog, which writes the new code, from
                    // opening.
                    return;
                }
                DialogFactory.showCodeEditDialog(DeviceActivity.this, new DialogFactory.OnConfirmCallback()
                {
                    @Override
                    public void onConfirm(String newCode)
                    {
                        mDevice.setDeviceCode(newCode);
                    }
                });
            }
        });
    }

    public void onIcon(View view)
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The chosen content Uri comes back to onActivityResult under ICON_REQUEST.
        startActivityForResult(intent, ICON_REQUEST);
    }

    /**
     * Every status change of the device redraws the screen.
     */
    DataChangeReceiver mBroadcast = new DataChangeReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            showStatus();
        }
    };
}
