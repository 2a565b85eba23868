/*
 * Subclasses supply only the in-app display through goToWebPageFragment. The other two outcomes
 * are concrete package-private helpers that act on the activity passed in, so only code in this
 * package can call them.
 */
package com.pellaTia.androidAppUtils.Async;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pellaTia.apptc20.commons.R;

/**
 * Outcome callbacks of AsyncOpenUrlTask: open the URL outside the app, show it in the app, or
 * show the error message.
 */
public abstract class OnOpenUrlTaskListener {

    public OnOpenUrlTaskListener() {
    }

    protected abstract void goToWebPageFragment(String url);

    void openActivityWithUrl(Activity activity, String url) {
        // ACTION_VIEW with the parsed URI lets the system choose which installed app opens the
        // link.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(i);
    }

    void showMessageDialog(Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setNeutralButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
