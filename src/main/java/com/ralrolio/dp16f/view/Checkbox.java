/*
 * Wraps the platform check box so that a change listener receives the Checkbox itself, which lets
 * callers use it without casting from CompoundButton.
 */
package com.ralrolio.dp16f.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * A check box whose listener is told the Checkbox itself.
 */
@SuppressLint("AppCompatCustomView")
public class Checkbox extends CheckBox {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(Checkbox checkbox, boolean isChecked);
    }

    public Checkbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener is called without a null check, so passing null fails at the first
                // change rather than at registration.
                listener.onCheckedChanged(Checkbox.this, isChecked);
            }
        });
    }
}
