package com.ralrolio.dp16f;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ralrolio.dp16f.module.Device;

/**
 * The app itself, registered as its own activity lifecycle callbacks when it starts. It keeps the
 * connected device and disconnects it once no activity of the app is started any more.
 */
public class LifeCycleCallbacks extends Application implements Application.ActivityLifecycleCallbacks
{
    /**
     * Set in onCreate; get() returns null before the application is created.
     */
    private static LifeCycleCallbacks mInstance;

    /**
     * When one activity opens another, Android starts the new one before it stops the old one. So
     * this count does not reach zero while moving between screens.
     */
    private int mStartedCount;
    private Device mConnectedDevice;

    public static LifeCycleCallbacks get()
    {
        return mInstance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mInstance = this;
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Replaces any earlier device without disconnecting it.
     */
    public void setConnectedDevice(Device device)
    {
        mConnectedDevice = device;
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        mStartedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // The count is increased and decreased only by these two callbacks, so it is never
        // negative.
        mStartedCount--;
        // The app went to the background.
        if (mStartedCount == 0 && mConnectedDevice != null)
        {
            mConnectedDevice.disconnect();
            // Cleared so the disconnect happens once per background trip.
            mConnectedDevice = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}
