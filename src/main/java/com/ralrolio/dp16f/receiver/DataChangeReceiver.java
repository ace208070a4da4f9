/*
 * Base for broadcast receivers, carrying the action strings for data-change and timer-update
 * broadcasts.
 */
package com.ralrolio.dp16f.receiver;

import android.content.BroadcastReceiver;

public abstract class DataChangeReceiver extends BroadcastReceiver {

    public static final String DATA_CHANGE = "com.ralrolio.converter.datachange";
    public static final String TIMER_UPDATE = "com.ralrolio.converter.timerupdate";

}
