/*
 * Guides the user through replacing a stored username with an email address, starting as soon as
 * an instance is constructed. The email dialog validates the input, checks it with an
 * AsyncUserRegistrationTask against COUNT_USER in RESET_USERNAME mode, and verifies a username
 * token through CheckTokenManager. resetUsername then calls the update URL and compares the
 * returned Email element with the entered address. On a match, it downloads dati_utente.xml again
 * and reports success. Declining stores a per-event, per-username flag in SharedPreferences; both
 * declining and cancelling the token end with onResetTaskStopped.
 */
package com.pellaTia.apptc20.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AbstractOnUserRegistrationDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncHttpToFileTask;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.AsyncUserRegistrationTask;
import com.pellaTia.androidAppUtils.Async.OnDataFetchedWithException;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.GenericUtils;

import org.w3c.dom.Element;

import java.io.File;
import java.io.InputStream;

public abstract class ResetUsernameTask {


    private Boolean sonoInMulti;
    private String oldUsername, password;
    private String idEvento;
    private Context context;

    /**
     * The all argument becomes sonoInMulti, which decides whether requests send the package name
     * or idEvento as the event value. password is used only to log in again after the change.
     */
    public ResetUsernameTask(Context context, String oldUsername, Boolean all, String idEvento, String password) {
        this.context = context;
        this.oldUsername = oldUsername;
        this.sonoInMulti = all;
        this.idEvento = idEvento;
        this.password = password;
        beginResetUsername(false);
    }

    /**
     * sameEmailSet is true after an attempt hit an existing user with the same email. The second
     * setTitle then replaces the first, and no message is shown.
     */
    protected void beginResetUsername(boolean sameEmailSet) {
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.registration_dialog_theme);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextWrapper);

        builder.setTitle(context.getString(R.string.reset_username_title));
        if (sameEmailSet) {
            builder.setTitle(context.getString(R.string.user_with_same_email));
        } else {
            builder.setMessage(context.getString(R.string.reset_username_message));
        }

        final EditText input = new EditText(context);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        builder.setView(input);

        builder.setPositiveButton(context.getString(R.string.conferma_sostituzione_username),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        final String email = input.getText().toString().trim();
                        // Builder buttons dismiss the dialog after onClick, so an invalid address
                        // is handled by opening a fresh, empty dialog.
                        final String emailValue = DatiPersonali.checkEmail(context, email);
                        if (emailValue == null) {
                            beginResetUsername(false);
                            dialog.cancel();
                        } else {
                            String url = XmlUrlCreator.COUNT_USER;
                            // Besides continueAfterPositiveResult, existingUserWithSameEmail is
                            // overridden to show a toast and reopen the dialog with sameEmailSet
                            // true, so the user can enter another address.
                            AbstractOnUserRegistrationDataFetched dataChecked = new AbstractOnUserRegistrationDataFetched(context, AsyncUserRegistrationTask.RESET_USERNAME) {
                                @Override
                                public void continueAfterPositiveResult() {
                                    new CheckTokenManager(context, email, idEvento, CheckTokenManager.TOKEN_USERNAME) {
                                        @Override
                                        public void tokenVerifiedWithSuccess() {
                                            resetUsername(email);
                                        }

                                        @Override
                                        public void tokenOnCancelPressed() {
                                            super.tokenOnCancelPressed();
                                            onResetTaskStopped();
                                        }
                                    };
                                }

                                @Override
                                public void existingUserWithSameEmail() {
                                    super.existingUserWithSameEmail();
                                    AlertDialogUtils.createToastAndShow(context, context.getString(R.string.user_with_same_email));
                                    beginResetUsername(true);
                                }
                            };
                            AsyncUserRegistrationTask task = new AsyncUserRegistrationTask(context, email, true, url, dataChecked);
                            new TaskRunner().executeAsync(task);
                        }

                    }
                });
        builder.setNegativeButton(context.getString(R.string.no_sostituzione_username), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences preferences = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // The key appends idEvento directly after the prefix and then _oldUsername; for
                // example, idEvento 12 and oldUsername u1 give
                // com.pellaTia.apptc20.USER_EMAIL_DENIED12_u1.
                String key = "com.pellaTia.apptc20.USER_EMAIL_DENIED" + idEvento + "_" + oldUsername;
                editor.putBoolean(key, true);
                // commit writes synchronously, so the flag is already saved when
                // onResetTaskStopped runs.
                editor.commit();
                onResetTaskStopped();
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        AlertDialogUtils.show(context, dialog);
    }


    private void resetUsername(final String email) {
        String idEventoValue = "";
        // In multi mode the package name is sent as the event value instead of idEvento.
        if (sonoInMulti) {
            idEventoValue = context.getPackageName();
        } else {
            idEventoValue = idEvento;
        }
        String url = UtentiUrlGetter.getAggiornaUsernameUrl(context, email, oldUsername, idEventoValue);

        AbstractOnDataFetchedWithContext method = new AbstractOnDataFetchedWithContext<String>(context) {

            @Override
            public void setDataInPageWithResult(String result) {
                // Only the exact string "ok" from processResponse counts as success; any other
                // result shows the error toast on the UI thread.
                if (result.equals("ok")) {
                    OnDataFetchedWithException listener = new OnDataFetchedWithException<File>() {
                        @Override
                        public void setDataInPageWithResultWithException(File registratoData) throws Exception{}
                    };
                    TaskRunner taskRunner = new TaskRunner();
                    // The download folder is "0" when GenericUtils.propagaUtenti is set and
                    // idEvento otherwise, while the login URL uses the same event value as the
                    // update. The listener ignores the file, and success is reported without
                    // waiting for the download.
                    AsyncHttpToFileTask task = new AsyncHttpToFileTask(context.getFilesDir().getAbsolutePath() + File.separator + (GenericUtils.propagaUtenti?"0":idEvento), "dati_utente.xml", context, false, UtentiUrlGetter.getLoginUrl(context, email, password, sonoInMulti ? context.getPackageName() : idEvento), listener, true);
                    taskRunner.executeAsync(task);
                    onResetTaskEndedWithSuccess(email);
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialogUtils.createToastAndShow(context, "Errore nel programma, impossibile modificare l'utente");
                        }
                    });
                }
            }
        };
        TaskRunner taskRunner = new TaskRunner();
        AsyncUrlConnectionTask task = new AsyncUrlConnectionTask<String>(context, url, method) {

            @Override
            protected String processResponse(InputStream is) {
                WauXMLDomParser parser;
                try {
                    parser = new WauXMLDomParser(is);

                    Element emailElement = (Element) parser.getDirectChild("Email");
                    String newEmail = emailElement.getTextContent();

                    if (email.equals(newEmail)) {
                        return "ok";
                    }
                    return "error";

                } catch (Exception e) {
                    e.printStackTrace();
                    return "error";
                }
            }

            @Override
            protected String processException(Exception e) {
                super.processException(e);
                return "error";
            }
        };
        taskRunner.executeAsync(task);
    }

    /**
     * Receives the new email, which becomes the username.
     */
    public abstract void onResetTaskEndedWithSuccess(String username);

    /**
     * Called when the user declines the replacement or cancels the token step.
     */
    public abstract void onResetTaskStopped();

}
