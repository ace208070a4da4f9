/*
 * Shows the timers of one shared RepellerDevice as a list and passes edits back to it. setDevice
 * must be called before the activity starts, because onCreate and onResume read the static device
 * directly. onResume builds a fresh adapter and listens for TIMER_UPDATE broadcasts, and each
 * broadcast rebuilds the adapter on the UI thread. Saving a row shows the progress view and hands
 * the timer to the device.
 */
package com.ralrolio.dp16f;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.ralrolio.dp16f.module.RepellerDevice;
import com.ralrolio.dp16f.module.Timer;
import com.ralrolio.dp16f.receiver.DataChangeReceiver;
import com.ralrolio.dp16f.view.TimerListAdapter;

public class TimerListActivity extends AppCompatActivity implements TimerListItemClickListener
{
    public static final int TIMER_SETTING_REQUEST = 3;

    private View mProgressView;

    private ListView mTimerListView;
    /**
     * Static, so it can be set before the activity exists, and every instance shows this same
     * device.
     */
    private static RepellerDevice mDevice;

    public static void setDevice(RepellerDevice device)
    {
        mDevice = device;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("test", "onActivityResult");
        if (requestCode == TIMER_SETTING_REQUEST && resultCode == RESULT_OK && data != null && data.getExtras() != null)
        {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume()
    {

        super.onResume();

        TimerListAdapter adapter = new TimerListAdapter(mDevice.getTimers());
        adapter.setOnTimerListItemClickListener(this);
        mTimerListView.setAdapter(adapter);

        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // screen is in front.
        registerReceiver(mBroadcast, new IntentFilter(DataChangeReceiver.TIMER_UPDATE));
    }

    @Override
    public void onPause()
    {
        unregisterReceiver(mBroadcast);
        // Ends the activity on every pause, so each visit to the list starts again from onCreate.
        finish();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timer_list);

        mProgressView = findViewById(R.id.progress);
        mTimerListView = (ListView) findViewById(R.id.timer_list);

        // Progress shows while the device is not yet connected; the receiver hides it once a
        // broadcast arrives while the device is connected.
        if (mDevice.isConnected())
        {
            mProgressView.setVisibility(View.GONE);
        }
        else
        {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    public void onSave(int position, Timer timer)
    {
        // Stays visible until a TIMER_UPDATE broadcast arrives while the device is connected.
        mProgressView.setVisibility(View.VISIBLE);
        mDevice.setTimer(position, timer);
    }

    public void onCancel(int position)
    {

    }

    DataChangeReceiver mBroadcast = new DataChangeReceiver()
    {
        public void onReceive(final Context context, Intent intent)
        {
            // Builds a new adapter from the device's current timer array instead of refreshing the
            // old one, and attaches this activity again as the click listener.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mDevice.isConnected())
                    {
                        mProgressView.setVisibility(View.GONE);
                    }

                    TimerListAdapter adapter = new TimerListAdapter(mDevice.getTimers());
                    mTimerListView.setAdapter(adapter);
                    adapter.setOnTimerListItemClickListener(TimerListActivity.this);
                    mTimerListView.requestLayout();
                }
            });
        }
    };
}
