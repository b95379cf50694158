package com.melvovio.app.views;

import android.app.Activity;
import android.content.DialogInterface;

import com.melvovio.app.utils.StringUtils;

import theme.ThemeUtils;

/**
 * Asks the user: a message with an OK option, or with two options of the caller's.
 */
public class OptionPicker {

    public static PickerDialog showAlert(Activity activity, boolean cancelable, String title, String message) {
        return show(activity, cancelable, title, message, ThemeUtils.getText("general_alert_button_ok"), null, null, null);
    }

    /** Shows message with the option ok and, when cancel is given, the option cancel. */
    public static PickerDialog show(Activity activity, boolean cancelable, String title, String message, String ok, String cancel,
                                    PickerDialog.OnOptionSelectedListener okListener,
                                    PickerDialog.OnOptionSelectedListener cancelListener) {
        PickerDialog dialog = new PickerDialog(activity, cancelable, title, message);
        dialog.addOption(DialogInterface.BUTTON_POSITIVE, ok, okListener);
        if (!StringUtils.isEmpty(cancel))
            dialog.addOption(DialogInterface.BUTTON_NEGATIVE, cancel, cancelListener);
        dialog.show();
        return dialog;
    }
}
