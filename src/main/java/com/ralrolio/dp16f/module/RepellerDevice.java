/*
 * Models one DP16F repeller over Bluetooth LE. Of the characteristic types it registers, only the
 * data characteristic is kept once discovered. Reads of it arrive in onDataRead, which decodes the
 * 12-byte status record into battery, mode, frequency, two counters and flag bits, then calls
 * dataChange. The command methods build short byte arrays from that cached status and write them
 * to the same characteristic, so each toggling or cycling command depends on an earlier status
 * read; until then the fields hold their defaults. Every command does nothing before the data
 * characteristic has been discovered.
 */
package com.ralrolio.dp16f.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

public class RepellerDevice extends Device {

    public static final String C_DP169_DATA_UUID = "2A51";
    public static final String C_DP169_TIME_SYNC_UUID = "2A54";
    public static final String C_DP169_TIMER_UUID = "2A53";
    public static final String C_DP169_INPUT_DATA_UUID = "2A56";
    public static final String C_DP169_RUN_TIME_UUID = "2A55";
    public static final String C_DP169_CODE_UUID = "2A57";
    public static final String C_DP169_ON_OFF_UUID = "2A52";

    /**
     * Short characteristic UUIDs handed to the base class through getCharacteristicTypes; the
     * on/off, input-data and run-time constants are not listed here, so they are never passed on.
     */
    private enum RepellerCharacteristicType implements CharacteristicType {
        DATA_INPUT(C_DP169_DATA_UUID),
        TIME_SYNC(C_DP169_TIME_SYNC_UUID),
        TIMER(C_DP169_TIMER_UUID),
        CODE(C_DP169_CODE_UUID);

        String uuid;

        RepellerCharacteristicType(String uuid){
            this.uuid = uuid;
        }

        @Override
        public String getUUID() {
            return uuid;
        }

    }

    /**
     * First byte of each command written to the data characteristic; any bytes after it are the
     * command's argument.
     */
    public static final byte CMD_CHANGE_FRQ = 0x10;
    public static final byte CMD_CHANGE_MODE = 0x11;
    public static final byte CMD_CLEAR_COUNT = 0x12;
    public static final byte CMD_CHANGE_CONTINUE = 0x14;
    public static final byte CMD_TEST=0x20;

    public enum BatteryStatus{
        HIGH, NORMAL, LOW, EXTRA_LOW;

        /**
         * Maps status bytes 0 to 3 onto the constants in declaration order; any other value,
         * including a negative byte, gives null.
         */
        static BatteryStatus getStatus(int value){
            switch (value){
                case 0:
                    return HIGH;
                case 1:
                    return NORMAL;
                case 2:
                    return LOW;
                case 3:
                    return EXTRA_LOW;
            }
            return null;
        }
    }

    public enum WorkingMode{
        NORMAL, NIGHT, DAY;

        static WorkingMode getMode(int value){
            WorkingMode mode = null;
            switch (value){
                case 0:
                    mode = NORMAL;
                    break;
                case 1:
                    mode = NIGHT;
                    break;
                case 2:
                    mode = DAY;
                    break;
            }
            return mode;
        }

        /**
         * Inverse of getMode, so getValue(getMode(n)) equals n for n from 0 to 2.
         */
        static int getValue(WorkingMode mode){
            int value = 0;
            switch(mode){
                case NORMAL:
                    value = 0;
                    break;
                case NIGHT:
                    value = 1;
                    break;
                case DAY:
                    value = 2;
                    break;
            }
            return value;
        }
    }

    /**
     * Set in onDiscovered and null until then; every command method checks it before writing.
     */
    private BluetoothGattCharacteristic mDataCharacteristic;

    private BatteryStatus mBattery;
    private WorkingMode mWorkingMode;
    private int mFrequency;
    private long mCurrentCount;
    private long mTotalCount;
    private boolean isNight;
    private boolean isSilent;
    private boolean isWorking;
    /**
     * Starts true, so changeContinue sends 0 if it is called before any status read.
     */
    private boolean isContinue = true;

    @Override
    CharacteristicType[] getCharacteristicTypes() {
        return RepellerCharacteristicType.values();
    }

    @Override
    void onDiscovered(CharacteristicType type, BluetoothGattCharacteristic gattCharacteristic) {
        switch ((RepellerCharacteristicType)type){
            case DATA_INPUT:
                mDataCharacteristic = gattCharacteristic;
                break;
        }
    }

    @Override
    void onDataWrite(CharacteristicType type, BluetoothGattCharacteristic gattCharacteristic) {
        switch ((RepellerCharacteristicType)type){

        }
    }

    @Override
    void onDataRead(CharacteristicType type, BluetoothGattCharacteristic gattCharacteristic) {
        switch ((RepellerCharacteristicType)type){
            case DATA_INPUT:
                readData(gattCharacteristic.getValue());
                break;
        }
    }

    /**
     * Expects at least 12 bytes: 0 battery, 1 mode, 2 frequency, 3-6 current count, 7-10 total
     * count, 11 flags. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    private void readData(byte[] data){
        mBattery = BatteryStatus.getStatus(data[0]);
        mWorkingMode = WorkingMode.getMode(data[1]);
        Log.d("test", "mWorkingMode " + mWorkingMode);
        // Stored unmasked, so a byte above 0x7f becomes negative.
        mFrequency = data[2];
        Log.d("test", "mFrequency " + mFrequency);
        // counters are 32-bit little-endian values
        mCurrentCount = data[6] & 0xff;
        mCurrentCount = (mCurrentCount << 8) + (data[5] & 0xff);
        mCurrentCount = (mCurrentCount << 8) + (data[4] & 0xff);
        mCurrentCount = (mCurrentCount << 8) + (data[3] & 0xff);
        Log.d("test", "mCurrentCount " + mCurrentCount);
        mTotalCount = data[10] & 0xff;
        mTotalCount = (mTotalCount << 8) + (data[9] & 0xff);
        mTotalCount = (mTotalCount << 8) + (data[8] & 0xff);
        mTotalCount = (mTotalCount << 8) + (data[7] & 0xff);
        Log.d("test", "mTotalCount " + mTotalCount);
        // Flag bits in byte 11 are 0x01 night, 0x02 silent, 0x08 working and 0x10 continue; bit
        // 0x04 is not read. For 0x19, night, working and continue are true and silent is false.
        isNight = (data[11] & 0x01) > 0;
        Log.d("test", "isNight " + isNight);
        isSilent = (data[11] & 0x02) > 0;
        Log.d("test", "isSilent " + isSilent);
        isWorking = (data[11] & 0x08) > 0;
        Log.d("test", "isWorking " + isWorking);
        isContinue = (data[11] & 0x10) > 0;
        Log.d("test", "isContinue " + isContinue);
        // Runs after all fields are set, so anything it triggers sees the whole new record.
        dataChange();
    }

    public RepellerDevice(Context context, BluetoothDevice device){
        super(context, device);
    }

    public void changeFrq(){
        if(mDataCharacteristic!=null){
            byte[] cmd = new byte[2];
            cmd[0]=CMD_CHANGE_FRQ;
            // Cycles 1 through 8 from the last read value: 3 sends 4, 8 sends 1 (8%8+1), and the
            // default 0 sends 1.
            cmd[1]=(byte)(mFrequency%8 + 1);
            mDataCharacteristic.setValue(cmd);
            writeData(mDataCharacteristic);
        }
    }

    public void changeMode(){
        if(mDataCharacteristic!=null){
            byte[] cmd = new byte[3];
            cmd[0] = CMD_CHANGE_MODE;
            // Advances NORMAL to NIGHT to DAY and back: DAY (2) sends (2+1)%3 = 0. The third byte
            // of the array stays zero.
            cmd[1] = (byte) ((WorkingMode.getValue(mWorkingMode)+1)%3);
            mDataCharacteristic.setValue(cmd);
            writeData(mDataCharacteristic);
        }
    }

    public void changeContinue(){
        if(mDataCharacteristic!=null){
            byte[] cmd = new byte[2];
            cmd[0]  = CMD_CHANGE_CONTINUE;
            // Requests the opposite of the last reported continue flag: 1 when it is off, 0 when
            // it is on.
            cmd[1] = (byte) (isContinue? 0 : 1);
            mDataCharacteristic.setValue(cmd);
            writeData(mDataCharacteristic);
        }
    }

    public void clearCount(){
        if(mDataCharacteristic!=null){
            byte[] cmd = new byte[1];
            cmd[0] = CMD_CLEAR_COUNT;
            mDataCharacteristic.setValue(cmd);
            writeData(mDataCharacteristic);
        }
    }

    public void testMode(){
        if(mDataCharacteristic!=null){
            byte[] cmd = new byte[2];
            cmd[0] = CMD_TEST;
            // Argument is the inverse of the cached silent flag: 0 when silent, 1 otherwise.
            cmd[1] = (byte) (isSilent ? 0 : 1);
            mDataCharacteristic.setValue(cmd);
            writeData(mDataCharacteristic);
        }
    }

    public void updateStatus(){
        // Passes the characteristic itself, which the byte-array decoder here cannot accept, so a
        // different readData overload is called.
        readData(mDataCharacteristic);
    }

    public BatteryStatus getBattery() {
        return mBattery;
    }

    public WorkingMode getWorkingMode() {
        return mWorkingMode;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public boolean isSilent() {
        return isSilent;
    }

    public long getCurrentCount(){
        return mCurrentCount;
    }

    public long getTotalCount(){
        return mTotalCount;
    }

    public boolean isContinue() {
        return isContinue;
    }


}
