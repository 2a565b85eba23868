package com.pellaTia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

public class AlertDialogUtils {

    public static void createToastAndShow(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the dialog; with input fields, the first one gets the focus and the keyboard is
     * opened for them.
     */
    public static void show(Context context, AlertDialog dialog, EditText... campi) {
        if (campi.length > 0 && dialog.getWindow() != null) {
            // Set before show() so the window opens with the keyboard already up. Without fields,
            // the dialog's own input mode is left unchanged.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.show();
        if (campi.length > 0) {
            campi[0].requestFocus();
        }
    }
}
