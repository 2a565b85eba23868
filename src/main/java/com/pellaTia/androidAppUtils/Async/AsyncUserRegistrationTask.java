/*
 * Starts user registration and password-reset requests, and acts as a file-finder task that warns
 * when the network is unreachable. registerUser and resetUserPassword each build a request URL by
 * a different route. Both pass it to registerUserOrResetPassword, which runs an
 * AsyncDatiPersonaliConnectionTask on a TaskRunner and dismisses the given dialog when that task
 * finalises.
 */
package com.pellaTia.androidAppUtils.Async;

import android.app.AlertDialog;
import android.content.Context;

import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.utils.AlertDialogUtils;

import java.io.File;

public class AsyncUserRegistrationTask extends AsyncFileFinder {
    /**
     * Public mutable operation names; nothing in this class reads them.
     */
    public static String REGISTRATION = "REGISTRATION";
    public static String RESET_PASSWORD = "RESET_PASSWORD";
    public static String RESET_USERNAME = "RESET_USERNAME";
    public static String CHECK_USER_PASS_EXIST = "CHECK_USER_PASS_EXIST";
    public final Context context;

    public AsyncUserRegistrationTask(Context context, String name, boolean isUrl, String aUrl, InterfaceOnDataFetched<File> fileInterfaceOnDataFetched) {
        super(context, aUrl, null, name, isUrl, fileInterfaceOnDataFetched, false);
        this.context = context;
    }

    @Override
    protected File processException(Exception e) {
        // Keeps the parent's result and only adds a toast. The toast appears only when the
        // exception message matches "Network is unreachable" exactly, so other network errors
        // produce no toast.
        final File file = super.processException(e);
        if ("Network is unreachable".equals(e.getMessage())) {
            AlertDialogUtils.createToastAndShow(context, context.getResources().getString(com.pellaTia.apptc20.commons.R.string.events_warning));
        }
        return file;
    }

    /**
     * datiPersonali is not used here; the reset URL is built from email, the new password and the
     * app package name.
     */
    public static void resetUserPassword(final String password, final String email, final DatiPersonali datiPersonali, final Context context,
                                         final Boolean sonoInMulti, final Boolean riapriContainer, final DopoLoginInterface interface4Async, final AlertDialog alertDialog) {
        // The Boolean flags are unboxed when passed on, so a null sonoInMulti or riapriContainer
        // would throw NullPointerException here.
        final String resetPasswordUrl = UtentiUrlGetter.getResetPasswordUrl(context, email, password, context.getPackageName());
        registerUserOrResetPassword(password, email, resetPasswordUrl, context, sonoInMulti, riapriContainer, interface4Async, alertDialog);
    }

    public static void registerUser(final String nome, final String cognome, final String password, final String email, final String aggiunta,
                                    final DatiPersonali datiPersonali, final Context context,
                                    final boolean sonoInMulti, final boolean riapriContainer, final DopoLoginInterface interface4Async, final AlertDialog alertDialog) {
        // The registration URL comes from datiPersonali, so unlike resetUserPassword this path
        // needs a non-null datiPersonali.
        final String insertPersonUrl = datiPersonali.createUrlSavePerson(nome, cognome, password, email, aggiunta);
        registerUserOrResetPassword(password, email, insertPersonUrl, context, sonoInMulti, riapriContainer, interface4Async, alertDialog);
    }

    public static void registerUserOrResetPassword(final String password, final String email, final String url, final Context context,
                                                   final boolean sonoInMulti, final boolean riapriContainer, final DopoLoginInterface interface4Async, final AlertDialog alertDialog) {
        // The finaliser tolerates a null dialog, so callers without a dialog can pass null.
        AbstractDatiPersonaliFinalize interfaceDatiPersonaliFinalize = new AbstractDatiPersonaliFinalize() {
            @Override
            public void finalizeTask() {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        };
        final AsyncDatiPersonaliConnectionTask asyncDatiPersonaliConnectionTask = new AsyncDatiPersonaliConnectionTask(context, email, password, sonoInMulti, riapriContainer, interface4Async, url, interfaceDatiPersonaliFinalize);
        // Returns immediately; the outcome reaches interface4Async and the finaliser later,
        // through the connection task.
        new TaskRunner().executeAsync(asyncDatiPersonaliConnectionTask);
    }
}
