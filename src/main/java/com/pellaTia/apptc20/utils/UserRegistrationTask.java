/*
 * Interprets a server reply, fetched through the FileFinder base class, for one of four account
 * operations chosen by taskType. onPostExecute reads the first line of the downloaded file and
 * branches on whether it is exactly "0". For each type one branch calls
 * continueAfterPositiveResult and the other shows a dialog or calls a hook. "0" is the positive
 * case for registration and username reset, but not for password reset or the credential check.
 * Subclasses supply continueAfterPositiveResult and may override the two other hooks. The static
 * registerUser runs a separate task whose finalizer dismisses a caller's dialog.
 */
package com.pellaTia.apptc20.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import com.pellaTia.androidAppUtils.Async.AbstractDatiPersonaliFinalize;
import com.pellaTia.androidAppUtils.Async.AsyncDatiPersonaliConnectionTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;

public abstract class UserRegistrationTask extends FileFinder {
    private String taskType;

    /**
     * The switches in onPostExecute use literal labels, so these values must stay equal to them;
     * any other taskType matches no case and nothing follows the reply.
     */
    public static String CHECK_USER_PASS_EXIST = "CHECK_USER_PASS_EXIST";
    public static String REGISTRATION = "REGISTRATION";
    public static String RESET_PASSWORD = "RESET_PASSWORD";
    public static String RESET_USERNAME = "RESET_USERNAME";



    public UserRegistrationTask(Context pContext, String url, Boolean pShowLoading, String pType){
        super(pContext,url,pShowLoading);
        taskType = pType;
    }
    /**
     * true selects REGISTRATION and false selects RESET_PASSWORD; a null Boolean throws when
     * unboxed.
     */
    public UserRegistrationTask(Context pContext, String url, Boolean pShowLoading, Boolean makeRegistration) {
        super(pContext,url,pShowLoading);
        if(makeRegistration){
            taskType = REGISTRATION;
        }else{
            taskType = RESET_PASSWORD;
        }
    }
    /**
     * idCliente must already be a URL with a query string, because the password is appended as one
     * more parameter: "...?_ID=7" with password "p@ss" becomes "...?_ID=7&_PASSWORD=p%40ss".
     */
    public UserRegistrationTask(Context pContext, String idCliente, String password, Boolean pShowLoading) {
        super(pContext, idCliente+"&_PASSWORD="+Uri.encode(password), pShowLoading);
        taskType = CHECK_USER_PASS_EXIST;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);

        // A null file skips all handling, so no hook or dialog runs.
        if(result != null) {
            try {
                // Only an exact first line "0" takes this branch; any other line takes the else
                // branch. A null taskType makes the switch throw, and the catch below only logs
                // that.
                if ("0".equals(StringUtils.readFirstLineFromFile(result))) {
                    switch (taskType) {
                        case "REGISTRATION":
                            continueAfterPositiveResult();
                            break;
                        case "RESET_PASSWORD":
                            // This path shows the no_existing_email dialog with a single OK button
                            // and calls no hook.
                            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.registration_dialog_theme);

                            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                            builder.setTitle(context.getString(R.string.no_existing_email_title));
                            builder.setMessage(context.getString(R.string.no_existing_email_message));
                            builder.setPositiveButton(context.getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            // Touching outside does not close the dialog, so the user must press
                            // OK.
                            dialog.setCanceledOnTouchOutside(false);
                            AlertDialogUtils.show(context, dialog);
                            break;
                        case "RESET_USERNAME":
                            continueAfterPositiveResult();
                            break;
                        case "CHECK_USER_PASS_EXIST":
                            userAndPassNotExist();
                            break;
                    }

                } else {
                    switch (taskType) {
                        case "REGISTRATION":
                            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.registration_dialog_theme);

                            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                            builder.setTitle(context.getString(R.string.existing_email_title));
                            builder.setMessage(context.getString(R.string.existing_email_message));
                            // OK calls existingUserWithSameEmail before closing, while annulla
                            // only closes, so the hook runs only when the user confirms.
                            builder.setPositiveButton(context.getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            existingUserWithSameEmail();
                                            dialog.cancel();
                                        }
                                    });

                            builder.setNegativeButton(context.getString(R.string.annulla),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                             int which) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            AlertDialogUtils.show(context, dialog);
                            break;
                        case "RESET_PASSWORD":
                            continueAfterPositiveResult();
                            break;
                        case "RESET_USERNAME":
                            existingUserWithSameEmail();
                            break;
                        case "CHECK_USER_PASS_EXIST":
                            continueAfterPositiveResult();
                            break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void processException(Exception ex) {
        super.processException(ex);
        // Only this exact message shows the toast; other exceptions get just the base handling.
        if(("Network is unreachable").equals(ex.getMessage())){
            AlertDialogUtils.createToastAndShow(context, context.getResources().getString(R.string.events_warning));
        }
    }

    /**
     * Builds the registration URL through DatiPersonali and runs the task on a new TaskRunner;
     * base may be null, and then the finalizer does nothing.
     */
    public static void registerUser(String nome, String cognome, String email, String password, String accessCode, DatiPersonali dp, Context context, Boolean pushNotification, Boolean locationTracker, DopoLoginInterface dopoLoginCallback, AlertDialog base){
        String urlRegistrazione = dp.createUrlSavePerson(nome,cognome,email,password,accessCode);
        AbstractDatiPersonaliFinalize hiddenFinalize = new AbstractDatiPersonaliFinalize() {
            @Override
            public void finalizeTask() {
                if(base!=null){
                    base.dismiss();
                }
            }
        };
        AsyncDatiPersonaliConnectionTask asyncDatiPersonali = new AsyncDatiPersonaliConnectionTask(context, password , email , pushNotification, locationTracker, dopoLoginCallback, urlRegistrazione, hiddenFinalize);
        TaskRunner firstTask = new TaskRunner();
        firstTask.executeAsync(asyncDatiPersonali);
    }

    /**
     * Called on whichever branch each type treats as positive; existingUserWithSameEmail and
     * userAndPassNotExist below do nothing unless overridden.
     */
    public abstract void continueAfterPositiveResult();
    public void existingUserWithSameEmail(){};
    public void userAndPassNotExist(){};
}
