/*
 * Drives a two-step password reset through dialogs, starting as soon as an instance is
 * constructed. The first dialog asks for an email. Once the email passes DatiPersonali.checkEmail,
 * an AsyncUserRegistrationTask queries COUNT_USER; on a positive result, a CheckTokenManager
 * verifies a password token for that email and event. On success, resetPassword asks for the new
 * password twice and passes the matching value with the stored email to the subclass's
 * onResetTaskEndedWithSuccess. emailValue carries the email from the first step to the second.
 */
package com.pellaTia.apptc20.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pellaTia.androidAppUtils.Async.AbstractOnUserRegistrationDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncUserRegistrationTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.utils.AlertDialogUtils;

public abstract class ResetPasswordTask {
    private Context context;
    private String emailValue;
    private String idEvento;
    private Boolean sonoInMulti;

    /**
     * The email dialog opens from inside the constructor, so the context must already be able to
     * show dialogs. sonoInMulti is true only for idEvento "0".
     */
    public ResetPasswordTask(Context context, String idEvento) {
        this.context = context;
        this.idEvento = idEvento;
        if ("0".equals(idEvento)) {
            sonoInMulti = true;
        } else {
            sonoInMulti = false;
        }
        beginResetPassword();
    }


    private void beginResetPassword() {
        // Wrapping the context applies registration_dialog_theme to this dialog without changing
        // the caller's theme.
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.registration_dialog_theme);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextWrapper);

        builder.setTitle(context.getString(R.string.reset_mail_title));
        builder.setMessage(context.getString(R.string.reset_mail_message));

        final EditText input = new EditText(context);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        builder.setView(input);

        // The click is handled in the OnShowListener so the dialog stays open on invalid input
        builder.setPositiveButton(context.getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.setNegativeButton(context.getString(R.string.annulla), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();

        // The positive button is fetched in onShow because AlertDialog.getButton returns null
        // before the dialog is shown. A plain View.OnClickListener replaces the builder's
        // handling, which would otherwise dismiss the dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialoginterface) {
                Button button = (dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The email is read and trimmed at click time, so the token and password
                        // steps use the address the user confirmed.
                        setEmailValue(input);
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        // A null result from checkEmail is treated as invalid, and the click then
                        // does nothing further.
                        if (DatiPersonali.checkEmail(context, emailValue) != null) {
                            String url = XmlUrlCreator.COUNT_USER;
                            // These callbacks run after the request completes.
                            // continueAfterPositiveResult creates a CheckTokenManager, and only
                            // its tokenVerifiedWithSuccess opens the new-password dialog; the
                            // manager instance is not stored.
                            AbstractOnUserRegistrationDataFetched dataChecked = new AbstractOnUserRegistrationDataFetched(context, false) {

                                @Override
                                public void continueAfterPositiveResult() {
                                    new CheckTokenManager(context, emailValue,idEvento,CheckTokenManager.TOKEN_PASSWORD) {
                                        @Override
                                        public void tokenVerifiedWithSuccess() {
                                            resetPassword();
                                        }
                                    };
                                }
                            };
                            AsyncUserRegistrationTask task = new AsyncUserRegistrationTask(context, emailValue, true, url, dataChecked);
                            new TaskRunner().executeAsync(task);
                            // The email dialog closes as soon as the request is started, without
                            // waiting for its result.
                            dialog.cancel();
                        }
                    }
                });
            }
        });

        dialog.setCanceledOnTouchOutside(false);

        AlertDialogUtils.show(context, dialog, input);

    }

    /**
     * Second step, reached after token verification. It accepts only a non-empty pair of identical
     * passwords; otherwise it shows the psw_diff toast and the dialog stays open for another try.
     */
    public void resetPassword(){

        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.registration_dialog_theme);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextWrapper);
        final LinearLayout layout = new LinearLayout(context);

        builder.setTitle(context.getString(R.string.new_password_title));
        builder.setMessage(context.getString(R.string.new_password_message));

        LinearLayout.LayoutParams paramsLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLinearLayout.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // setMargins takes pixel values, so these margins do not scale with screen density.
        paramsLinearLayout.setMargins(10, 20, 10, 10);
        layout.setLayoutParams(paramsLinearLayout);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText password = new EditText(context);
        final EditText repeat = new EditText(context);

        password.setGravity(Gravity.CENTER_HORIZONTAL);
        repeat.setGravity(Gravity.CENTER_HORIZONTAL);

        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        repeat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        password.setHint(context.getString(R.string.nuova_password));
        repeat.setHint(context.getString(R.string.nuova_password_repeat));

        // NEXT on the first field moves focus to the repeat field, and DONE on the second ends
        // input.
        password.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        repeat.setImeOptions(EditorInfo.IME_ACTION_DONE);

        layout.addView(password);
        layout.addView(repeat);

        builder.setView(layout);

        builder.setPositiveButton(context.getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.setNegativeButton(context.getString(R.string.annulla), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialoginterface) {
                Button button = (dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String pass = password.getText().toString();

                        // For example, "abc" and "abc" pass, while "abc" and "abd", or two empty
                        // fields, show the toast.
                        if ("".equals(pass) || !pass.equals(repeat.getText().toString())) {
                            AlertDialogUtils.createToastAndShow(context, context.getString(R.string.psw_diff));
                        } else {
                            onResetTaskEndedWithSuccess(pass, emailValue);
                        }
                    }
                });
            }

        });
        dialog.setCanceledOnTouchOutside(false);
        AlertDialogUtils.show(context, dialog, password, repeat);
    }

    private void setEmailValue(EditText input){
        emailValue = input.getText().toString().trim();
    }

    /**
     * Receives the new password as typed and the trimmed email once both fields match; what is
     * done with them is left to the subclass.
     */
    public abstract void onResetTaskEndedWithSuccess(String password, String emailValue);

}
