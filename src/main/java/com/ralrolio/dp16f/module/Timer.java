/*
 * Holds an on/off schedule, made of two times that each have an enable flag plus a set of repeat
 * weekdays, and passes it between Android components as a Parcelable. The weekdays travel as one
 * bitmask inside a Bundle. writeToParcel ORs the list into an int, and the private Parcel
 * constructor expands it back through setRepeat(int). The list therefore comes back in
 * Sunday-to-Saturday order with duplicates dropped.
 */
package com.ralrolio.dp16f.module;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Timer implements Parcelable{

    public enum Weekday{

        /**
         * One bit per day, so a set of days is their OR; MON and WED give 0x02|0x08 = 0x0A.
         */
        SUN(0x01), MON(0x02), TUE(0x04), WED(0x08), THU(0x10), FRI(0x20), SAT(0x40);

        private int value;
        Weekday(int value){
            this.value = value;
        }

        public int getValue(){
            return this.value;
        }
    }

    private Date mOnTime;
    private Date mOffTime;

    private List<Weekday> mRepeat;
    private boolean isOnEnable;
    private boolean isOffEnable;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Bundle bundle = new Bundle();
        // Both times must be non-null here, since getTime is called on each.
        bundle.putLong("on_time", mOnTime.getTime());
        bundle.putLong("off_time", mOffTime.getTime());
        bundle.putBoolean("on_enable", isOnEnable);
        bundle.putBoolean("off_enable", isOffEnable);
        int repeat = 0;
        // A day listed twice sets the same bit, so duplicates collapse.
        for(Weekday day : mRepeat){
            repeat |= day.getValue();
        }
        bundle.putInt("repeat", repeat);
        parcel.writeBundle(bundle);
    }

    public static final Parcelable.Creator<Timer> CREATOR = new Parcelable.Creator<Timer>(){

        @Override
        public Timer createFromParcel(Parcel parcel) {
            return new Timer(parcel);
        }

        @Override
        public Timer[] newArray(int i) {
            return new Timer[i];
        }
    };

    private Timer(Parcel parcel){
        // Keys must match those written in writeToParcel.
        Bundle bundle = parcel.readBundle();
        mOnTime = new Date(bundle.getLong("on_time"));
        mOffTime = new Date(bundle.getLong("off_time"));
        isOnEnable = bundle.getBoolean("on_enable");
        isOffEnable = bundle.getBoolean("off_enable");
        mRepeat = new ArrayList<>();
        setRepeat(bundle.getInt("repeat"));
    }

    public Timer(Date on_time, boolean on_enable, Date off_time, boolean off_enable){
        mOnTime = on_time;
        isOnEnable = on_enable;
        mOffTime = off_time;
        isOffEnable = off_enable;
        mRepeat = new ArrayList<>();
    }

    public void setTimer(Date on_time, boolean on_enable, Date off_time, boolean off_enable){
        // 0xff sets every weekday bit, so the timer repeats daily.
        setTimer(on_time, on_enable, off_time, off_enable, 0xff);
        setRepeat(0xff);
    }

    public void setTimer(Date on_time, boolean on_enable, Date off_time, boolean off_enable, int repeat){
        mOnTime = on_time;
        isOnEnable = on_enable;
        mOffTime = off_time;
        isOffEnable = off_enable;
        setRepeat(repeat);
    }

    public Date getOnTime() {
        return mOnTime;
    }

    public void setOnTime(Date on_time) {
        this.mOnTime = on_time;
    }

    public Date getOffTime() {
        return mOffTime;
    }

    public void setOffTime(Date off_time) {
        this.mOffTime = off_time;
    }

    public List<Weekday> getRepeat(){
        return mRepeat;
    }

    /**
     * Rebuilds the current list in place: 0x41 yields SUN and SAT, 0 yields an empty list, and bit
     * 0x80 is ignored.
     */
    public void setRepeat(int weekdays){
        mRepeat.clear();
        for(Weekday day : Weekday.values()){
            if((day.value & weekdays) >0)mRepeat.add(day);
        }
    }

    /**
     * Keeps the caller's list itself, so later add, remove or setRepeat(int) calls change that
     * list too.
     */
    public void setRepeat(List<Weekday> repeat) {
        this.mRepeat = repeat;
    }

    /**
     * No duplicate check is made; a day added twice is still one bit when parceled.
     */
    public void addRepeat(Weekday day){
        mRepeat.add(day);
    }

    public void removeRepeat(Weekday day){
        mRepeat.remove(day);
    }

    public boolean isOnEnable() {
        return isOnEnable;
    }

    public void setOnEnable(boolean onEnable) {
        this.isOnEnable = onEnable;
    }

    public boolean isOffEnable() {
        return isOffEnable;
    }

    public void setOffEnable(boolean offEnable) {
        this.isOffEnable = offEnable;
    }
}
