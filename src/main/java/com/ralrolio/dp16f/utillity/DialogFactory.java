/*
 * Builds and shows styled AlertDialogs: a confirm/cancel prompt, and a text-input prompt that
 * hands the typed text to an OnConfirmCallback when the positive button is pressed.
 * showNameEditDialog and showCodeEditDialog only choose string resources and an InputType, then
 * delegate to showDialog. Each dialog replaces the platform title with a padded TextView on the
 * toolbar background colour. The cancel buttons have no listener, so dismissing a dialog calls
 * nothing.
 */
package com.ralrolio.dp16f.utillity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrolio.dp16f.R;

public class DialogFactory {

    /**
     * Receives the dialog's result when the positive button is pressed. showAlertDialog always
     * passes an empty string; showDialog passes the EditText contents, which may also be empty.
     */
    public interface OnConfirmCallback {
        void onConfirm(String text);
    }

    /**
     * NUMBER switches the EditText to numeric input; NORMAL leaves the EditText's default input
     * type in place.
     */
    public enum InputType {
        NORMAL, NUMBER
    }

    /**
     * callback must be non-null, because the positive button calls it without a check. The
     * negative button, or a touch outside the cancelable dialog, closes it without calling the
     * callback.
     */
    public static void showAlertDialog(Context context, String title, String message, final OnConfirmCallback callback) {
        // Title Style
        TextView titleView = new TextView(context);
        // The size is in points, not sp, so the title does not follow the user's font scale.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        titleView.setBackgroundColor(context.getResources().getColor(R.color.background_toolbar));
        titleView.setText(title);
        titleView.setPadding(32, 32, 32, 32);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        // setCustomTitle takes precedence over setTitle, so the styled titleView is what appears,
        // carrying the same title string.
        dialog.setTitle(title)
                .setMessage(message)
                .setCustomTitle(titleView)
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          callback.onConfirm("");
                      }
                  }
                ).setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    public static void showNameEditDialog(Context context, final OnConfirmCallback callback) {
        showDialog(context, R.string.name_dialog_title, R.string.name_dialog_message, R.string.dialog_confirm, InputType.NORMAL, callback);
    }

    public static void showCodeEditDialog(Context context, final OnConfirmCallback callback) {
        showDialog(context, R.string.code_dialog_title, R.string.code_dialog_message, R.string.dialog_confirm, InputType.NUMBER, callback);
    }

    /**
     * title and message are string resource ids; setText and setMessage resolve them.
     */
    public static void showDialog(Context context, int title, int message, int action, InputType inputType, final OnConfirmCallback callback) {
        final EditText editText = new EditText(context);
        editText.requestFocus();
        // Only NUMBER changes the input type; NORMAL falls through and keeps the default.
        switch (inputType) {
            case NUMBER:
                editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                break;
        }
        // The width is 360 raw pixels whatever the screen density; the height wraps the text.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(360, ViewGroup.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(lp);

        // Title Style
        TextView titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        titleView.setBackgroundColor(context.getResources().getColor(R.color.background_toolbar));
        titleView.setText(title);
        titleView.setPadding(32, 32, 32, 32);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog dialog = dialogBuilder.setTitle(title)
                .setMessage(message)
                .setView(editText)
                .setCustomTitle(titleView)
                .setCancelable(true)
                .setPositiveButton("Confirm",
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // The text is read at click time, so whatever the user typed last is
                          // passed on.
                          callback.onConfirm(editText.getText().toString());
                      }
                  }
                ).setNegativeButton("Cancel", null)
                .create();

        // Dialog buttons exist only once the dialog is shown, so their labels and colours are set
        // in the OnShowListener rather than on the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Confirm");
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Cancel");
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(Color.BLACK);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(Color.BLACK);
            }
        });
        dialog.show();

        // Focus is requested again after show(), once the EditText is attached to the dialog's
        // window.
        editText.requestFocus();
    }
}
