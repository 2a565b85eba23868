package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.widget.Toast;

import com.pellaTia.apptc20.utils.Constants;

/**
 * Shows the user message for the status a background fetch ended with; NO_ERROR shows nothing.
 */
public class DisplayBackgroundErrorMessage {

    public static void displayErrorMessage(Context context, Constants.Status status) {
        // The value is a string resource id. Any status missing from messagesMap gives null and no
        // toast.
        Integer messaggio = Constants.messagesMap.get(status);
        if (messaggio != null) {
            Toast.makeText(context, context.getResources().getString(messaggio), Toast.LENGTH_LONG).show();
        }
    }
}
