/*
 * Wraps one Bluetooth LE peripheral. It connects through a GATT callback, uses the first service
 * whose UUID contains 2822, and sends reads and writes through one queue guarded by a busy flag,
 * so a new request starts only after a callback clears that flag. Subclasses name the
 * characteristics they handle through getCharacteristicTypes and receive discovery, read and write
 * callbacks. Name, code and icon path are saved in shared preferences keyed by the device address.
 * Three timers are kept in memory and encoded to and decoded from the timer characteristic;
 * changes are announced with DATA_CHANGE broadcasts and timer reads with TIMER_UPDATE.
 */
package com.ralrolio.dp16f.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.ralrolio.dp16f.LifeCycleCallbacks;
import com.ralrolio.dp16f.R;
import com.ralrolio.dp16f.receiver.DataChangeReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

public abstract class Device extends BaseModule
{
    /**
     * Implemented by subclasses to name a characteristic; getUUID is matched as a substring of the
     * upper-case characteristic UUID, so any hex letters in it must be upper case to match.
     */
    public interface CharacteristicType
    {
        String getUUID();
    }

    /**
     * Short identifiers matched as substrings of the full UUID string, not full UUIDs.
     */
    public static final String C_TIMER_UUID = "2A53";
    public static final String C_TIME_SYNC_UUID = "2A54";
    public static final String C_CODE_UUID = "2A57";
    public static final String INVERTER_SERVICE = "2822";

    /**
     * A new instance is created by each connect call; it stores the gatt handle and feeds each
     * read and write completion back into the request queue.
     */
    @SuppressWarnings("deprecation")
    class BluetoothGattCallback extends android.bluetooth.BluetoothGattCallback
    {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // isConnected stays false until service discovery runs; the queue is cleared so that
            // requests from an earlier link are not sent on this one.
            if (newState == BluetoothGatt.STATE_CONNECTED)
            {
                mBLEDeviceGatt = gatt;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    mBLEDeviceGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                LifeCycleCallbacks.get().setConnectedDevice(Device.this);

                mQueue.clear();
                mBLEDeviceGatt.discoverServices();
            }
            else if (newState == BluetoothGatt.STATE_DISCONNECTED)
            {
                if (mBLEDeviceGatt != null)
                {
                    mBLEDeviceGatt.disconnect();
                    mBLEDeviceGatt.close();
                }
                else
                {
                    // An attempt that failed before it connected still holds its client.
                    gatt.close();
                }
                mBLEDeviceGatt = null;

                // Pending requests are discarded on disconnect; the busy flag is left as is.
                mQueue.clear();

                isConnected = false;

                setConnected(false);
            }
        }

        /**
         * Runs once the GATT client has listed the services. Only the first service whose UUID
         * contains INVERTER_SERVICE is used; each of its characteristics is classified, the time
         * characteristic is written at once, and each typed one is queued for a read.
         */
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            isConnected = true;

            for (BluetoothGattService service : gatt.getServices())
            {
                if (service.getUuid().toString().contains(Device.INVERTER_SERVICE))
                {
                    setConnected(true);
                    // Clears the busy flag before anything is queued, so the first updateData call
                    // below can start a request at once.
                    isBusy = false;
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                    {
                        CharacteristicType type = checkCharacteristic(characteristic);
                        // Checked before the type test, so the clock is written even when no
                        // subclass type matches; checkCharacteristic above has already recorded
                        // any timer or code characteristic.
                        if(characteristic.getUuid().toString().toUpperCase().contains(C_TIME_SYNC_UUID))
                        {
                            timeSync(characteristic);
                        }
                        if (type != null)
                        {
                            onDiscovered(type, characteristic);
                            // Each typed characteristic is queued for a read; a read of the same
                            // object is not queued twice.
                            updateData(characteristic, false);
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Code and timer characteristics are handled whatever their type, but the queue moves on
         * only when the characteristic matches a subclass type, because only then is the busy flag
         * cleared.
         */
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (characteristic.getUuid().toString().toUpperCase().contains(C_CODE_UUID))
            {
                // The value is read as a string from offset 0 and kept both as the device code
                // and, through setCode, as the saved code.
                String code = characteristic.getStringValue(0);

                Log.d("device", "code read");
                mDeviceCode = code;
                setCode(code);
            }
            else if(characteristic.getUuid().toString().toUpperCase().contains(C_TIMER_UUID))
            {
                updateTimers();
            }
            CharacteristicType type = checkCharacteristic(characteristic);

            if (type != null)
            {
                onDataRead(type, characteristic);
                isBusy = false;
                // With a null argument nothing is queued; this only starts the next pending
                // request.
                updateData(null, false);
            }
        }

        private int unsignedbyte(byte b)
        {
            return b & 0xFF;
        }

        /**
         * Writes a 3-byte clock value: hour of day, minute, and the Timer.Weekday value for today.
         * For example, 14:05 on a Monday gives 14, 5 and the value of MON. The write is queued at
         * the head.
         */
        private void timeSync(BluetoothGattCharacteristic characteristic)
        {
            Calendar calendar = Calendar.getInstance();

            byte[] values = new byte[3];
            values[0] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
            values[1] = (byte) calendar.get(Calendar.MINUTE);
            switch(calendar.get(Calendar.DAY_OF_WEEK))
            {
                case Calendar.SUNDAY:
                    values[2] = (byte) Timer.Weekday.SUN.getValue();
                    break;
                case Calendar.MONDAY:
                    values[2] = (byte) Timer.Weekday.MON.getValue();
                    break;
                case Calendar.TUESDAY:
                    values[2] = (byte) Timer.Weekday.TUE.getValue();
                    break;
                case Calendar.WEDNESDAY:
                    values[2] = (byte) Timer.Weekday.WED.getValue();
                    break;
                case Calendar.THURSDAY:
                    values[2] = (byte) Timer.Weekday.THU.getValue();
                    break;
                case Calendar.FRIDAY:
                    values[2] = (byte) Timer.Weekday.FRI.getValue();
                    break;
                case Calendar.SATURDAY:
                    values[2] = (byte) Timer.Weekday.SAT.getValue();
                    break;
            }
            Log.d("time sync", values[0] + ":" + values[1] + " : " + values[2]);
            characteristic.setValue(values);

            updateData(characteristic, true);
        }

        /**
         * Returns the first subclass type whose UUID occurs in this characteristic's upper-case
         * UUID, or null. As a side effect it remembers the timer and code characteristics, but it
         * does so only inside the loop, so nothing is recorded when getCharacteristicTypes is
         * empty.
         */
        private CharacteristicType checkCharacteristic(BluetoothGattCharacteristic characteristic)
        {
            CharacteristicType type = null;
            for (CharacteristicType t : getCharacteristicTypes())
            {
                type = t;

                if (characteristic.getUuid().toString().toUpperCase().contains(C_TIMER_UUID))
                {
                    mTimerCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().toString().toUpperCase().contains(C_CODE_UUID))
                {
                    mCodeCharacteristic = characteristic;
                }

                if (characteristic.getUuid().toString().toUpperCase().contains(t.getUUID()))
                {
                    break;
                }

                // Reset so that a loop ending without a match returns null instead of the last
                // type tried.
                type = null;
            }
            return type;
        }

        /**
         * After a typed write completes, the same characteristic is queued for a read unless one
         * is already pending, so the write is followed by a read-back of its value.
         */
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            CharacteristicType type = checkCharacteristic(characteristic);

            if (type != null)
            {
                onDataWrite(type, characteristic);
                isBusy = false;
                updateData(characteristic, false);
            }
        }
    }

    /**
     * Called for each typed characteristic of the service during discovery, before its first read
     * is queued.
     */
    abstract void onDiscovered(CharacteristicType type, BluetoothGattCharacteristic characteristic);

    abstract void onDataRead(CharacteristicType type, BluetoothGattCharacteristic characteristic);

    abstract void onDataWrite(CharacteristicType type, BluetoothGattCharacteristic characteristic);

    abstract CharacteristicType[] getCharacteristicTypes();

    /**
     * Set while a GATT request is outstanding; cleared by typed read and write completions and by
     * service discovery.
     */
    private boolean isBusy;
    private boolean isConnected;
    private BluetoothDevice mBLEDevice;
    private BluetoothGatt mBLEDeviceGatt;
    /**
     * Pending requests: writes go to the head and reads to the tail. Only the BluetoothDevice
     * constructor creates this list.
     */
    private LinkedList<RequestQueue> mQueue;
    private BluetoothGattCharacteristic mTimerCharacteristic = null;
    private BluetoothGattCharacteristic mCodeCharacteristic = null;
    private String mName;
    private String mCode;
    private String mDeviceCode;
    private Bitmap mIcon;
    /**
     * Always three entries; the index passed to setTimer must be 0 to 2.
     */
    private Timer mTimerList[];

    /**
     * Sets defaults only: the name from resources, code 0000, no icon, and three disabled timers
     * at the current time.
     */
    public Device(final Context context, final String id)
    {
        super(context, id);

        mName = context.getString(R.string.default_name);
        mIcon = null;
        mCode = "0000";
        mDeviceCode = null;

        mTimerList = new Timer[3];
        for (int i = 0; i < 3; i++)
        {
            mTimerList[i] = new Timer(new Date(), false, new Date(), false);
        }
    }

    /**
     * Each preference key is a prefix plus the Bluetooth address, so each peripheral keeps its own
     * name, code and icon path.
     */
    private String getNamePreference()
    {
        if (mBLEDevice != null)
        {
            return "name_" + mBLEDevice.getAddress();
        }

        return "";
    }

    private String getCodePreference()
    {
        if (mBLEDevice != null)
        {
            return "code_" + mBLEDevice.getAddress();
        }

        return "";
    }

    private String getIconPreference()
    {
        if (mBLEDevice != null)
        {
            return "icon_" + mBLEDevice.getAddress();
        }

        return "";
    }

    private SharedPreferences getPreferences()
    {
        // One preferences file named after the package holds the settings of all devices.
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public Device(final Context context)
    {
        // No peripheral is attached, so connect does nothing and the preference keys do not
        // include an address.
        this(context, UUID.randomUUID().toString());
    }

    /**
     * Constructor for a real peripheral: the id is its address, and the saved name, code and icon
     * replace the defaults when present.
     */
    public Device(final Context context, BluetoothDevice device)
    {
        this(context, device.getAddress());

        mBLEDevice = device;
        mQueue = new LinkedList<RequestQueue>();

        SharedPreferences settings = getPreferences();

        if (settings.contains(getNamePreference()))
        {
            mName = settings.getString(getNamePreference(), mName);
        }

        if (settings.contains(getCodePreference()))
        {
            mCode = settings.getString(getCodePreference(), mCode);
        }

        if (settings.contains(getIconPreference()))
        {
            String path = settings.getString(getIconPreference(), "");

            if (path != "")
            {
                mIcon = BitmapFactory.decodeFile(path);
            }
        }
    }

    public boolean isConnected()
    {
        return isConnected;
    }

    public String toString()
    {
        return mBLEDevice.getAddress();
    }

    public boolean equals(Object o)
    {
        if (o instanceof Device)
        {
            return super.equals(o);
        }

        return false;
    }

    /**
     * Starts an asynchronous connection with autoConnect off; all results arrive on the new
     * BluetoothGattCallback.
     */
    public void connect()
    {
        if (mBLEDevice != null)
        {
            Log.d("test", "connect " + mBLEDeviceGatt);
            //noinspection deprecation
            mBLEDevice.connectGatt(mContext, false, new BluetoothGattCallback());
        }
    }

    public void disconnect()
    {
        // The device code is dropped on every call, even when nothing is connected, so
        // checkDeviceCode returns false until a code is read again.
        mDeviceCode = null;

        if (mBLEDevice != null && mBLEDeviceGatt != null)
        {
            isConnected = false;
            mBLEDeviceGatt.disconnect();
            mBLEDeviceGatt.close();
            // close() unregisters the callback, so the disconnected state is applied here.
            mBLEDeviceGatt = null;
            mQueue.clear();
            setConnected(false);
        }
    }

    /**
     * False while no code has been read or set; otherwise an exact string comparison.
     */
    public boolean checkDeviceCode(String code)
    {
        if (mDeviceCode != null)
        {
            return mDeviceCode.equals(code);
        }

        return false;
    }

    public String getDeviceCode()
    {
        return mDeviceCode;
    }

    public void setConnected(boolean isConnected)
    {
        this.isConnected = isConnected;

        dataChange();
    }

    public void setName(String name)
    {
        this.mName = name;

        SharedPreferences settings = getPreferences();

        settings.edit().putString(getNamePreference(), mName).commit();
        dataChange();
    }

    public void setCode(String code)
    {
        this.mCode = code;

        SharedPreferences settings = getPreferences();

        settings.edit().putString(getCodePreference(), mCode).commit();
        dataChange();
    }

    /**
     * Stores the code locally and in preferences; once the code characteristic is known, it also
     * writes the code to the peripheral ahead of queued requests.
     */
    public void setDeviceCode(String code)
    {
        mDeviceCode = code;
        setCode(mDeviceCode);

        if (mCodeCharacteristic != null)
        {
            mCodeCharacteristic.setValue(mCode);
            updateData(mCodeCharacteristic, true);
        }
    }

    public String getCode()
    {
        return mCode;
    }

    /**
     * Encodes one timer into 9 bytes: index, on flag, on hour, on minute, off flag, off hour, off
     * minute, the OR of the repeat weekday values, and a checksum. index must be 0 to 2, and the
     * timer characteristic must already have been recorded by checkCharacteristic.
     */
    public void setTimer(int index, Timer timer)
    {
        mTimerList[index] = timer;

        final int OFFSET = 1;

        byte[] values = new byte[9];
        values[0] = (byte) index;
        values[OFFSET + 0] = (byte) (timer.isOnEnable() ? 1 : 0);
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(timer.getOnTime());
            values[OFFSET + 1] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
            values[OFFSET + 2] = (byte) calendar.get(Calendar.MINUTE);
        }

        values[OFFSET + 3] = (byte) (timer.isOffEnable() ? 1 : 0);
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(timer.getOffTime());
            values[OFFSET + 4] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
            values[OFFSET + 5] = (byte) calendar.get(Calendar.MINUTE);
        }

        values[OFFSET + 6] = 0;
        // Reads the repeat days from the timer just stored at index.
        for (Timer.Weekday day : mTimerList[index].getRepeat())
        {
            values[OFFSET + 6] |= day.getValue();
        }

        // The checksum is the low byte of the sum of the first 8 bytes taken as signed values,
        // which equals the unsigned sum modulo 256. For example, index 1, on flag 1 at 7:30, off
        // flag 0 at 22:00 and no repeat days sum to 61.
        int checksum = 0;
        for(int i=0;i<(values.length-1);i++)
        {
            checksum += values[i];
        }
        values[OFFSET + 7] = (byte)(checksum & 0xFF);
        mTimerCharacteristic.setValue(values);
        // Queued at the head, so this write runs before any pending reads.
        updateData(mTimerCharacteristic, true);
    }

    public Timer[] getTimers()
    {
        return mTimerList;
    }

    public String getName()
    {
        return mName;
    }

    public Bitmap getIcon()
    {
        return mIcon;
    }

    /**
     * Keeps a 480 by 480 copy (stretched if the source is not square) and saves it as a
     * quality-100 JPEG in app files, named after the connected address or a random UUID. It then
     * stores the file path and sends DATA_CHANGE even if saving failed.
     */
    public void setIcon(final Bitmap image)
    {
        mIcon = image;

        final int SIZE = 480;
        mIcon = Bitmap.createScaledBitmap(image, SIZE, SIZE, false);

        File file;
        if (mBLEDeviceGatt != null)
        {
            file = new File(mContext.getFilesDir(), mBLEDeviceGatt.getDevice().getAddress() + ".jpg");
        }
        else
        {
            file = new File(mContext.getFilesDir(), UUID.randomUUID().toString() + ".jpg");
        }
        FileOutputStream out = null;

        try
        {
            out = new FileOutputStream(file);
            mIcon.compress(Bitmap.CompressFormat.JPEG, 100, out);

            SharedPreferences settings = getPreferences();

            settings.edit().putString(getIconPreference(), file.getAbsolutePath()).commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        dataChange();
    }

    /**
     * Decodes the timer characteristic into the timer array. For example, a 20-byte value gives
     * min(3, 3) = 3 records, while a 10-byte value gives only 1 and leaves the later timers
     * unchanged. Flag bit 0x80 enables the on time and bit 0x40 the off time.
     */
    void updateTimers()
    {
        byte[] values = mTimerCharacteristic.getValue();
        // one 6-byte record per timer: flags, on hour, on minute, off hour, off minute, repeat mask
        int count = Math.min(values.length / 6, mTimerList.length);
        for (int i = 0; i < count; i++)
        {
            boolean on_enable = (values[i * 6] & 0x80) == 0x80;
            boolean off_enable = (values[i * 6] & 0x40) == 0x40;
            int on_hour = values[i * 6 + 1];
            int on_minute = values[i * 6 + 2];
            int off_hour = values[i * 6 + 3];
            int off_minute = values[i * 6 + 4];
            // Bytes are signed, so a repeat byte of 0x80 becomes -128 here.
            int repeats = values[i * 6 + 5];

            // Only hour and minute are set; the date, seconds and milliseconds stay at the current
            // moment.
            Calendar on_time = Calendar.getInstance();
            on_time.set(Calendar.HOUR_OF_DAY, on_hour);
            on_time.set(Calendar.MINUTE, on_minute);

            Calendar off_time = Calendar.getInstance();
            off_time.set(Calendar.HOUR_OF_DAY, off_hour);
            off_time.set(Calendar.MINUTE, off_minute);

            mTimerList[i].setTimer(on_time.getTime(), on_enable, off_time.getTime(), off_enable, repeats);
        }

        // TimerListActivity listens for TIMER_UPDATE to rebuild its list.
        Intent intent = new Intent();
        intent.setAction(DataChangeReceiver.TIMER_UPDATE);
        mContext.sendBroadcast(intent);
    }

    void writeData(BluetoothGattCharacteristic characteristic)
    {
        updateData(characteristic, true);
    }

    void readData(BluetoothGattCharacteristic characteristic)
    {
        updateData(characteristic, false);
    }

    /**
     * Adds a request and, if none is in flight, starts the one at the head. A read is appended
     * unless the same characteristic object is already queued; a write is put first with no check,
     * so the latest write runs next. The method is synchronized on the device, so callback threads
     * and callers do not interleave queue changes.
     */
    private synchronized void updateData(BluetoothGattCharacteristic characteristic, boolean isWrite)
    {
        Log.d("device", "==>updateData " + characteristic + " size " + mQueue.size() + " write " + isWrite);
        if (characteristic != null)
        {
            if (isWrite == false)
            {
                boolean isContain = false;
                for (RequestQueue request : mQueue)
                {
                    if (request.characteristic == characteristic)
                    {
                        isContain = true;
                        break;
                    }
                }

                if (!isContain)
                {
                    mQueue.add(new RequestQueue(characteristic, characteristic.getValue(), isWrite));
                }
            }
            else
            {
                // head insert & don't check previous task
                mQueue.addFirst(new RequestQueue(characteristic, characteristic.getValue(), isWrite));
            }
        }

        if (isBusy != true && mQueue.size() > 0)
        {
            isBusy = true;
            RequestQueue request = mQueue.get(0);
            if (mBLEDeviceGatt != null)
            {
                if (request.isWrite)
                {
                    // Puts back the array recorded when the request was queued, because the
                    // characteristic object is shared with later setValue calls.
                    request.characteristic.setValue(request.data);
                    mBLEDeviceGatt.writeCharacteristic(request.characteristic);
                }
                else
                {
                    mBLEDeviceGatt.readCharacteristic(request.characteristic);
                }
            }
            // The request is removed once started; the recursive call does nothing more while
            // isBusy is set.
            mQueue.removeFirst();
            updateData(null, false);
        }
    }

    /**
     * One pending GATT operation: the characteristic, the value array it held when queued, and
     * whether to write or read it.
     */
    class RequestQueue
    {
        BluetoothGattCharacteristic characteristic;
        byte[] data;
        boolean isWrite;

        RequestQueue(BluetoothGattCharacteristic characteristic, byte[] data, boolean isWrite)
        {
            this.characteristic = characteristic;
            this.data = data;
            this.isWrite = isWrite;
        }
    }

    private boolean refreshDeviceCache(BluetoothGatt gatt)
    {
        boolean result = false;
        try
        {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null)
            {
                result = ((Boolean) refresh.invoke(gatt)).booleanValue();
            }
        }
        catch (Exception e)
        {

        }

        return result;
    }
}
