/*
 * Callbacks for a timer row, by row position: save with the edited timer, or cancel.
 */
package com.ralrolio.dp16f;

import com.ralrolio.dp16f.module.Timer;

public interface TimerListItemClickListener
{
    void onSave(int pos, Timer timer);
    void onCancel(int pos);
}
