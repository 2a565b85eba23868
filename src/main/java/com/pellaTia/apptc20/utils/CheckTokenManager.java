/*
 * Verifies a mail address with a short code. Constructing an instance shows a toast, requests a
 * code file from the server for the given mail and type, and opens a dialog asking for the code
 * when the file arrives. The expected code is the first five characters of the file's first line,
 * captured by the dialog listeners and compared without regard to case. A match calls the
 * subclass's tokenVerifiedWithSuccess. A mismatch opens an error dialog where the user can retry
 * with the same code, request a new one (restarting the cycle) or cancel through
 * tokenOnCancelPressed.
 */
package com.pellaTia.apptc20.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;

public abstract class CheckTokenManager {

    /**
     * Public, non-final string keys; this class never reads them.
     */
    public static String TOKEN_PASSWORD = "TOKEN_PASSWORD";
    public static String TOKEN_USERNAME = "TOKEN_USERNAME";
    public static String TOKEN_REGISTRAZIONE = "TOKEN_REGISTRAZIONE";

    private Context context;
    private String mail;
    private String tipo;
    private String idEvento;

    /**
     * Sends the request at once, with no separate start call; the subclass constructor body has
     * not run yet here, but tokenVerifiedWithSuccess is only reached later, after the user
     * confirms a code.
     */
    public CheckTokenManager(Context context, String mail, String idEvento, String tipo) {
        this.context = context;

        this.mail = mail;
        this.idEvento = idEvento;
        this.tipo = tipo;

        sendToken();
    }

    private void sendToken() {
        String messaggio = context.getString(R.string.email_sent) + " " + mail;
        AlertDialogUtils.createToastAndShow(context, messaggio);

        // An event id of "0" picks the app-level check URL; any other value, null included, picks
        // the event-level one.
        String url = "0".equals(idEvento) ? XmlUrlCreator.CHECK_TOKEN_APP : XmlUrlCreator.CHECK_TOKEN_EVENTO;

        AbstractOnDataFetchedWithContext<File> listener = new AbstractOnDataFetchedWithContext<File>(context) {
            @Override
            public void setDataInPageWithResult(File result) {
                // A null file means the fetch gave nothing: no dialog appears and no callback is
                // made.
                if (result != null) {
                    try {
                        String codiceControllo = StringUtils.readFirstLineFromFile(result);

                        // Keeps five characters, e.g. a first line "K7P2QX" gives "K7P2Q"; a
                        // shorter line makes substring throw, and the catch below only prints it,
                        // so no dialog opens.
                        codiceControllo = codiceControllo.substring(0, 5);

                        createCheckDialog(codiceControllo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        new TaskRunner().executeAsync(new AsyncFileFinder(context, url, null, mail+"&Tipo="+tipo, true, listener, false));
    }

    private void notifyError(String codiceControllo) {
        // RIPROVA, RICHIEDI NUOVO TOKEN, ANNULLA
        createErrorDialog(codiceControllo);
    }

    private void notifyWithResult(String codiceControllo, String inserito) {
        // Null or empty input always fails; otherwise case is ignored, so "k7p2q" matches "K7P2Q".
        if (inserito != null && !"".equals(inserito) && codiceControllo.equalsIgnoreCase(inserito)) {
            AlertDialogUtils.createToastAndShow(context, context.getResources().getString(R.string.correct_token));
            tokenVerifiedWithSuccess();
        } else {
            notifyError(codiceControllo);
        }
    }

    public abstract void tokenVerifiedWithSuccess();

    /**
     * Optional hook, empty by default; the Annulla button of both dialogs calls it before closing.
     */
    public void tokenOnCancelPressed() {

    }

    private void createCheckDialog(String codiceControllo) {
        Context themedContext = new ContextThemeWrapper(context, R.style.registration_dialog_theme);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(themedContext);

        alertDialogBuilder.setTitle(context.getString(R.string.check_token_title));
        alertDialogBuilder.setMessage(context.getString(R.string.check_token_message));

        // Built on the plain context rather than the themed one, so the field takes its style from
        // that context.
        final EditText input = new EditText(context);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        alertDialogBuilder.setView(input);

        // Each button runs its action first and then cancels this dialog; the code string is
        // captured, so every comparison uses the value fetched for this dialog.
        alertDialogBuilder.setPositiveButton(context.getString(R.string.verifica), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String inserito = input.getText().toString();
                notifyWithResult(codiceControllo, inserito);
                dialog.cancel();
            }
        });

        alertDialogBuilder.setNeutralButton(context.getString(R.string.ask_new_token), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendToken();
                dialog.cancel();
            }
        });

        alertDialogBuilder.setNegativeButton(context.getString(R.string.annulla), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                tokenOnCancelPressed();
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // A touch outside the dialog does not dismiss it.
        alertDialog.setCanceledOnTouchOutside(false);

        AlertDialogUtils.show(context, alertDialog, input);
    }
    private void createErrorDialog(String codiceControllo) {
        Context themedContext = new ContextThemeWrapper(context, R.style.registration_dialog_theme);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(themedContext);

        alertDialogBuilder.setTitle(context.getString(R.string.error_token_title));
        alertDialogBuilder.setMessage(context.getString(R.string.error_token_message));

        // Retry reopens the check dialog with the code already fetched, without a new request;
        // ask-new goes back through sendToken for a fresh code and a new dialog.
        alertDialogBuilder.setPositiveButton(context.getString(R.string.riprova), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                createCheckDialog(codiceControllo);
                dialog.cancel();
            }
        });

        alertDialogBuilder.setNeutralButton(context.getString(R.string.ask_new_token), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendToken();
                dialog.cancel();
            }
        });

        alertDialogBuilder.setNegativeButton(context.getString(R.string.annulla), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                tokenOnCancelPressed();
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        AlertDialogUtils.show(context, alertDialog);
    }
}
