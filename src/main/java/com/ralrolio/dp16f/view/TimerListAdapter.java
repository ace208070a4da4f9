/*
 * Backs a list of Timer rows, each with an on time, an off time, their enable switches and a set
 * of repeat weekdays. getView edits a copy of the stored timer: time pickers, switches and the
 * repeat dialog change only that copy and reveal a save and cancel bar. Save passes the copy and
 * its position to the TimerListItemClickListener; cancel resets both the copy and the row from the
 * stored timer. The isInit flags keep the bar hidden while setTimer fills a row, because
 * setChecked there fires the same switch listeners that a user tap does.
 */
package com.ralrolio.dp16f.view;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralrolio.dp16f.R;
import com.ralrolio.dp16f.TimerListItemClickListener;
import com.ralrolio.dp16f.module.Timer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TimerListAdapter extends BaseAdapter {

    /**
     * Holds one stored timer per row, used as given. Its length fixes getCount and the size of
     * isInit.
     */
    private Timer[] mTimerList;
    /**
     * Stays null until setOnTimerListItemClickListener is called; while it is null, the save
     * button does nothing.
     */
    private TimerListItemClickListener mTimerListItemClickListener;

    /**
     * An isInit flag is true while its row is being filled; while it is true, switch changes made
     * by setChecked do not reveal the save and cancel bar.
     */
    public boolean[] isInit;
    public boolean isAdd;

    /**
     * Every flag starts true, so each row counts as being filled until getView finishes building
     * it.
     */
    public TimerListAdapter(Timer[] timerList) {
        this.mTimerList = timerList;
        this.mTimerListItemClickListener = null;
        this.isAdd = true;
        this.isInit = new boolean[timerList.length];
        for (int i = 0; i < this.isInit.length; i++) this.isInit[i] = true;
    }

    @Override
    public int getCount() {
        return mTimerList.length;
    }

    @Override
    public Object getItem(int position) {
        return mTimerList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds a fresh row on every call, so the listeners and the edited copy belong to this row
     * view alone. The captured position indexes both mTimerList and isInit.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final Timer timer = mTimerList[position];
        // Edits go to this copy, which has a repeat list of its own, so that cancel can restore
        // the stored timer, which is never modified here.
        final Timer changed_timer = new Timer(timer.getOnTime(), timer.isOnEnable(), timer.getOffTime(), timer.isOffEnable());
        changed_timer.setRepeat(new ArrayList<>(timer.getRepeat()));
        final View rootView = View.inflate(parent.getContext(), R.layout.timer_list_item, null);
        // check_view is the save and cancel bar. Edits show it, and cancel hides it again.
        final View check_view = rootView.findViewById(R.id.check_layout);
        ImageView check_button = rootView.findViewById(R.id.timer_check);
        ImageView cancel_button = rootView.findViewById(R.id.timer_cancel);

        Switch power_on_switch = rootView.findViewById(R.id.timer_on_switch);
        Switch power_off_switch = rootView.findViewById(R.id.timer_off_switch);
        final Button on_timer_view = rootView.findViewById(R.id.on_time);
        final Button off_timer_view = rootView.findViewById(R.id.off_time);

        power_on_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The time button is enabled together with its switch and its text is redrawn from
                // the copy; when off, setOnTimerView shows "--:--".
                changed_timer.setOnEnable(isChecked);
                on_timer_view.setEnabled(isChecked);
                TimerListAdapter.this.setOnTimerView(rootView, changed_timer);
                // The bar appears only when isInit[position] is false, that is, for a change made
                // after the row was built.
                if (!TimerListAdapter.this.isInit[position]) check_view.setVisibility(View.VISIBLE);
            }
        });

        power_off_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changed_timer.setOffEnable(isChecked);
                off_timer_view.setEnabled(isChecked);
                TimerListAdapter.this.setOffTimerView(rootView, changed_timer);
                if (!TimerListAdapter.this.isInit[position]) check_view.setVisibility(View.VISIBLE);
            }
        });

        check_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("test", "check_button " + mTimerListItemClickListener);

                if (mTimerListItemClickListener != null) {
                    // An empty repeat list on the copy is replaced through setRepeat(255) before
                    // the copy is handed to the listener.
                    if (changed_timer.getRepeat().size() == 0) changed_timer.setRepeat(255);
                    mTimerListItemClickListener.onSave(position, changed_timer);
                }
            }
        });

        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the copy field by field and gives it a new list, so later repeat edits
                // still stay off the stored timer.
                changed_timer.setTimer(timer.getOnTime(), timer.isOnEnable(), timer.getOffTime(), timer.isOffEnable());
                changed_timer.setRepeat(new ArrayList<>(timer.getRepeat()));
                // isInit is false at this point, so switches that change state inside setTimer
                // fire listeners that show the bar. Hiding the bar on the next line must therefore
                // come after setTimer.
                TimerListAdapter.this.setTimer(rootView, timer);
                check_view.setVisibility(View.INVISIBLE);
            }
        });

        on_timer_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current time, not at the timer's stored on time, and
                // uses 24-hour mode.
                Calendar calendar = Calendar.getInstance();
                TimePickerDialog dialog = new TimePickerDialog(parent.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only the hour and minute of a fresh Calendar are replaced; the date,
                        // seconds and milliseconds stay those of now. For example, picking 07:30
                        // at 14:12:45 gives today at 07:30:45 plus the current milliseconds.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        changed_timer.setOnTime(calendar.getTime());
                        TimerListAdapter.this.setOnTimerView(rootView, changed_timer);
                        // The bar is shown without checking isInit, since a picker only opens from
                        // a tap.
                        check_view.setVisibility(View.VISIBLE);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                dialog.setTitle(R.string.timer_on_title);
                dialog.show();
            }
        });

        off_timer_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the on-time picker, but writes the off time and redraws the off button.
                Calendar calendar = Calendar.getInstance();
                TimePickerDialog dialog = new TimePickerDialog(parent.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        changed_timer.setOffTime(calendar.getTime());
                        TimerListAdapter.this.setOffTimerView(rootView, changed_timer);
                        check_view.setVisibility(View.VISIBLE);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                dialog.setTitle(R.string.timer_off_title);
                dialog.show();
            }
        });

        View weekdays_view = rootView.findViewById(R.id.weekdays);
        weekdays_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog edits the copy's repeat list in place.
                TimerListAdapter.this.showRepeatView(rootView, changed_timer);
            }
        });

        // The row is filled while isInit is set, so the switch listeners fired by setChecked here
        // leave the bar hidden, also when the row is built again.
        this.isInit[position] = true;
        this.setTimer(rootView, timer);
        this.isInit[position] = false;
        return rootView;
    }

    /**
     * Each checkbox starts from timer's repeat list and adds or removes its weekday as soon as it
     * changes, so the list already matches the dialog before OK is pressed. OK redraws the weekday
     * row and reveals the bar. Cancel closes the dialog without undoing those list changes and
     * without redrawing the row.
     */
    private void showRepeatView(final View itemView, final Timer timer) {
        final View check_view = itemView.findViewById(R.id.check_layout);
        AlertDialog.Builder repeatDialogBuilder = new AlertDialog.Builder(itemView.getContext());

        // Title Style
        TextView titleView = new TextView(itemView.getContext());
        titleView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.background_toolbar));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        titleView.setText(R.string.repeat_dialog_title);
        titleView.setPadding(32, 32, 32, 32);
        repeatDialogBuilder.setCustomTitle(titleView);

        View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.repeat_list, null);

        // setChecked runs before the listener is attached, so setting the starting state does not
        // modify the list.
        Checkbox checkbox = view.findViewById(R.id.check_sun);
        if (timer.getRepeat().contains(Timer.Weekday.SUN)) checkbox.setChecked(true);
        else checkbox.setChecked(false);
        checkbox.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox buttonView, boolean isChecked) {
                if (isChecked) timer.getRepeat().add(Timer.Weekday.SUN);
                else timer.getRepeat().remove(Timer.Weekday.SUN);
            }
        });

        checkbox = view.findViewById(R.id.check_mon);
        if (timer.getRepeat().contains(Timer.Weekday.MON)) checkbox.setChecked(true);
        else checkbox.setChecked(false);
        checkbox.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox buttonView, boolean isChecked) {
                if (isChecked) timer.getRepeat().add(Timer.Weekday.MON);
                else timer.getRepeat().remove(Timer.Weekday.MON);
            }
        });

        checkbox = view.findViewById(R.id.check_tue);
        if (timer.getRepeat().contains(Timer.Weekday.TUE)) checkbox.setChecked(true);
        else checkbox.setChecked(false);
        checkbox.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox buttonView, boolean isChecked) {
                if (isChecked) timer.getRepeat().add(Timer.Weekday.TUE);
                else timer.getRepeat().remove(Timer.Weekday.TUE);
            }
        });

        checkbox = view.findViewById(R.id.check_wed);
        if (timer.getRepeat().contains(Timer.Weekday.WED)) checkbox.setChecked(true);
        else checkbox.setChecked(false);
        checkbox.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox buttonView, boolean isChecked) {
                if (isChecked) timer.getRepeat().add(Timer.Weekday.WED);
                else timer.getRepeat().remove(Timer.Weekday.WED);
            }
        });

        checkbox = view.findViewById(R.id.check_thu);
        if (timer.getRepeat().contains(Timer.Weekday.THU)) checkbox.setChecked(true);
        else checkbox.setChecked(false);
        checkbox.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox buttonView, boolean isChecked) {
                if (isChecked) timer.getRepeat().add(Timer.Weekday.THU);
                else timer.getRepeat().remove(Timer.Weekday.THU);
            }
        });

        checkbox = view.findViewById(R.id.check_fri);
        if (timer.getRepeat().contains(Timer.Weekday.FRI)) checkbox.setChecked(true);
        else checkbox.setChecked(false);
        checkbox.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox buttonView, boolean isChecked) {
                if (isChecked) timer.getRepeat().add(Timer.Weekday.FRI);
                else timer.getRepeat().remove(Timer.Weekday.FRI);
            }
        });

        checkbox = view.findViewById(R.id.check_sat);
        if (timer.getRepeat().contains(Timer.Weekday.SAT)) checkbox.setChecked(true);
        else checkbox.setChecked(false);
        checkbox.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox buttonView, boolean isChecked) {
                if (isChecked) timer.getRepeat().add(Timer.Weekday.SAT);
                else timer.getRepeat().remove(Timer.Weekday.SAT);
            }
        });

        repeatDialogBuilder.setView(view);

        repeatDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        repeatDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is redrawn from the edited copy; an empty list makes every weekday
                // visible.
                TimerListAdapter.this.setRepeatView(itemView, timer);
                check_view.setVisibility(View.VISIBLE);
            }
        });
        repeatDialogBuilder.create().show();
    }

    private void setOnTimerView(View itemView, Timer timer) {
        // Formats in 24-hour hours and minutes; for example, 9:05 pm becomes "21:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Button on_timer_view = itemView.findViewById(R.id.on_time);
        // An enabled timer only gets its text here; the switch listener is what enables the button
        // again.
        if (timer.isOnEnable()) {
            on_timer_view.setText(sdf.format(timer.getOnTime()));
        } else {
            on_timer_view.setText("--:--");
            // A disabled timer's button is disabled here so that its picker cannot open.
            on_timer_view.setEnabled(false);
        }
    }

    private void setOffTimerView(View itemView, Timer timer) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Button off_timer_view = itemView.findViewById(R.id.off_time);
        if (timer.isOffEnable()) {
            off_timer_view.setText(sdf.format(timer.getOffTime()));
        } else {
            off_timer_view.setText("--:--");
            off_timer_view.setEnabled(false);
        }
    }

    private void setRepeatView(View itemView, Timer timer) {
        // Walks every weekday and hides each one missing from the repeat list. For example, a list
        // of MON and FRI leaves only item_mon and item_fri visible.
        for (Timer.Weekday weekday: Timer.Weekday.values()) {
            View view = null;
            switch (weekday) {
                case SUN:
                    view = itemView.findViewById(R.id.item_sun);
                    break;
                case MON:
                    view = itemView.findViewById(R.id.item_mon);
                    break;
                case TUE:
                    view = itemView.findViewById(R.id.item_tue);
                    break;
                case WED:
                    view = itemView.findViewById(R.id.item_wed);
                    break;
                case THU:
                    view = itemView.findViewById(R.id.item_thu);
                    break;
                case FRI:
                    view = itemView.findViewById(R.id.item_fri);
                    break;
                case SAT:
                    view = itemView.findViewById(R.id.item_sat);
                    break;
            }
            // An empty repeat set shows every weekday
            if (timer.getRepeat().size() == 0) view.setVisibility(View.VISIBLE);
            else if (timer.getRepeat().contains(weekday)) view.setVisibility(View.VISIBLE);
            else view.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the texts before the switches, then the repeat days. setChecked fires a switch listener
     * only when its state changes, and that listener redraws the matching text from the copy,
     * which holds the same values at this point.
     */
    private void setTimer(View itemView, Timer timer) {
        setOnTimerView(itemView, timer);
        setOffTimerView(itemView, timer);

        Switch power_on_switch = itemView.findViewById(R.id.timer_on_switch);
        power_on_switch.setChecked(timer.isOnEnable());
        Switch power_off_switch = itemView.findViewById(R.id.timer_off_switch);
        power_off_switch.setChecked(timer.isOffEnable());

        setRepeatView(itemView, timer);
    }

    /**
     * The listener receives the row position and the edited copy when save is tapped; until it is
     * set, taps on save do nothing.
     */
    public void setOnTimerListItemClickListener(TimerListItemClickListener timerListItemClickListener) {
        this.mTimerListItemClickListener = timerListItemClickListener;
    }
}
