package com.melvovio.app.views;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * A message with up to two options, each handed to its listener.
 */
public class PickerDialog extends AlertDialog {

    public interface OnOptionSelectedListener {
        void onOptionSelected(View view, PickerDialog picker);
    }

    public PickerDialog(Context context, boolean cancelable, String title, String message) {
        super(context);
        setCancelable(cancelable);
        setTitle(title);
        setMessage(message);
    }

    /** Adds the option which (BUTTON_POSITIVE or BUTTON_NEGATIVE); a null listener only closes. */
    public void addOption(int which, String label, final OnOptionSelectedListener listener) {
        setButton(which, label, (dialog, button) -> {
            if (listener != null)
                listener.onOptionSelected(getButton(button), this);
        });
    }
}
