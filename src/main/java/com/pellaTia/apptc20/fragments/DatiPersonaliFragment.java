/*
 * Shows the signed-in user's personal data and lets them change it, log in, log out, add an access
 * code or reset their password. The DatiPersonali helper built in onCreate supplies the layout,
 * the field checks and the section cleanup, so onCreate must run before onCreateView. Saving is a
 * chain of async steps: a count-user check decides whether this is a new registration, then a
 * release form is fetched, and either the release form is opened for acceptance or the user is
 * registered directly. Acceptance returns through onActivityResult, and registraPartecipante then
 * runs a token check or registers at once. The fields prefs, idEvento, fToken, sonoInMulti,
 * riapriContainer and dp are set once in onCreate and read by every listener and callback.
 */
package com.pellaTia.apptc20.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AbstractOnUserRegistrationDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncHttpToFileTask;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.AsyncUserRegistrationTask;
import com.pellaTia.androidAppUtils.Async.OnDataFetchedWithExceptionAndContext;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.social.GestoreMessaggi;
import com.pellaTia.apptc20.utils.CheckTokenManager;
import com.pellaTia.apptc20.utils.ResetPasswordTask;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Gestisce il fragment relativo alla visualizzazione dei dati dell'utente autenticato.
 * I dati possono essere aggiornati ma non cancellati. Gli utenti possono effettuare il logout.
 *
 */
public class DatiPersonaliFragment extends BasicFragment {

    // RIFERIMENTI EFFETTIVI
    Boolean sonoInMulti;
    /**
     * Set to true in onCreate and passed unchanged to the login, registration and access-code
     * paths, which reopen the container with it.
     */
    Boolean riapriContainer;

    /**
     * Post-login callback, handed as it stands to LoginActivity.faiLogin and to the
     * AsyncUserRegistrationTask helpers.
     */
    DopoLoginInterface dopoLog;

    /**
     * Owns the layout, the password, email and mandatory-field checks, the extra fields in
     * aggiungiAUrl and the per-user section cleanup; most flows below go through it.
     */
    DatiPersonali dp;

    /**
     * Event id read in onCreate with "appMULTI" as the default; the registration chain uses it,
     * while setClickListeners and the reset listener read their own copies.
     */
    private String idEvento;
    private SharedPreferences prefs;

    /**
     * Per-event flag: when true, even a new registration must pass a token check before it is
     * sent.
     */
    private Boolean fToken = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the app's private preferences file; the keys below are read from it.
        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

        // "appMULTI" is used when no event has been stored, so in that case the later keys get
        // "appMULTI" as their suffix.
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO",
                "appMULTI");

        // Both flags are fixed here, so this fragment always works in single-event mode and always
        // asks to reopen the container.
        sonoInMulti = false;
        riapriContainer = true;

        // The key is suffixed with the event id; for example, with idEvento "appMULTI" the key
        // read is "com.pellaTia.apptc20.fTokenappMULTI".
        fToken = prefs.getBoolean("com.pellaTia.apptc20.fToken" + idEvento,
                false);
        // Built once per fragment instance; onCreateView and every later callback share this same
        // helper.
        dp = new DatiPersonali(getActivity(), sonoInMulti, null, riapriContainer, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // The view comes from the helper, so the ids looked up below depend on the layout it
        // inflates.
        View result = dp.createLayout(inflater, container);

        // Data can't be deleted here, so the cancel button is made unclickable and unfocusable and
        // drawn in grey on white to look disabled.
        Button btnCancella = (Button) result.findViewById(R.id.dati_cancel);
        if (btnCancella != null) {
            btnCancella.setFocusable(false);
            btnCancella.setClickable(false);
            btnCancella.setActivated(false);
            btnCancella.setBackgroundColor(getResources().getColor(R.color.bianco));
            btnCancella.setTextColor(getResources().getColor(R.color.grigione));
        }
        // When the layout has a close button, the close toolbar is hidden and a bottom spacer is
        // shown in its place; this assumes dati_tools2 is present whenever dati_chiudi is.
        Button chiudi = (Button) result.findViewById(R.id.dati_chiudi);
        if (chiudi != null) {
            View tools2 = result.findViewById(R.id.dati_tools2);
            tools2.setVisibility(View.GONE);
            chiudi.setVisibility(View.GONE);
            View bottom = result.findViewById(R.id.empty_bottom);
            if (bottom != null) {
                bottom.setVisibility(View.VISIBLE);
            }
        }

        // Listeners are attached only after the layout has been adjusted, to the view that is
        // returned.
        setClickListeners(result);

        return result;
    }


    /**
     * Each button is looked up and null-checked, so a layout without a given button just skips
     * that listener. The local idEvento comes from StringUtils.getIdEvento and hides the field of
     * the same name inside every listener below.
     */
    private void setClickListeners(View view) {
        SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        final String idEvento = StringUtils.getIdEvento(prefs);

        // Only the EditText references are captured here; their text is read when a click happens,
        // not now.
        final EditText usr = (EditText) view.findViewById(R.id.dati_user);
        final EditText pass = (EditText) view.findViewById(R.id.dati_pass);

        final EditText nome = (EditText) view.findViewById(R.id.dati_ins_nome);
        final EditText cognome = (EditText) view.findViewById(R.id.dati_ins_cognome);
        final EditText mailIns = (EditText) view.findViewById(R.id.dati_ins_mail);
        final EditText passIns = (EditText) view.findViewById(R.id.dati_ins_password);
        final EditText passRip = (EditText) view.findViewById(R.id.dati_rip_password);
        final LinearLayout loginLayout = (LinearLayout) view.findViewById(R.id.login_view);

        // The save button does two jobs: it logs the user in while the login section is visible,
        // and otherwise saves the changed participant data.
        Button doInviaLog = (Button) view.findViewById(R.id.dati_salva);
        if (doInviaLog != null) {
            doInviaLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Loggo l'utente
                    if (loginLayout.getVisibility() == View.VISIBLE) {
                        /*
                        * C'è un duplicato dei parametri dati a riguardo. Il primo lo ottengo inizializzando DatiPersonaliFragment,
                        * il secondo (e le successive chiamate) riguardano l'esecuzione di LoginActivity.faiLogin (con le stesse variabili)
                        */
                        LoginActivity.faiLogin(getActivity(), idEvento, sonoInMulti,
                                getActivity().getIntent(), usr.getText().toString(),
                                pass.getText().toString(), null, getActivity().getResources().getString(R.string.login_error),
                                riapriContainer, dopoLog);
                    } else { // Salvo le modifiche del partecipante
                        // Runs the checks and then starts the async count-user, release and
                        // registration chain; it returns before that chain finishes.
                        onSalvaPartecipanteClick(nome, cognome, mailIns,
                                passIns, passRip);

                    }
                    // Runs straight after either branch, without waiting for the async login or
                    // save to end.
                    dp.eliminaSezioniPerUtente();

                }

            });
        }

        // Logout
        Button doInviaLogout = (Button) view.findViewById(R.id.dati_logout);
        // Il logout non è attivo in multi
        if (doInviaLogout != null && prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false) == false &&
                !idEvento.equals("0") && !idEvento.equals("appMULTI")) {
            // Wired only when users are not shared across events and a real event is selected;
            // with id "0" or "appMULTI" the button gets no listener and does nothing.
            doInviaLogout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Creo un alert
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The saved username and password keys carry the event id as a suffix,
                            // while EMAIL0 and CONTATTATI are global. commit() writes at once, so
                            // the values are already cleared when PreLoginActivity starts.
                            SharedPreferences.Editor editor = prefs.edit();
                            // Pulisco le preferences
                            editor.remove(getActivity().getResources().getString(R.string.username_salvato)
                                    + idEvento);
                            editor.remove(getActivity().getResources().getString(R.string.password_salvata)
                                    + idEvento);
                            editor.remove("com.pellaTia.apptc20.EMAIL0");
                            editor.remove("com.pellaTia.apptc20.CONTATTATI");
                            editor.remove("com.pellaTia.apptc20.STATO_DISP" + idEvento);
                            editor.remove("com.pellaTia.apptc20.D_CONFRONTO" + idEvento);
                            editor.commit();

                            // Cancello l'idPush
                            new GestoreSottoscrizioni(getActivity()).registraIdPush(idEvento, null);

                            // Cando tutti i messaggi
                            GestoreMessaggi gestoreMessaggi = GestoreMessaggi.getNewInstance(getActivity());
                            // Clears the message store kept by GestoreMessaggi before the files on
                            // disk are removed.
                            gestoreMessaggi.pulisci();

                            // Elimino tutti i messaggi salvati in locale
                            File f = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento);
                            File[] files = f.listFiles();
                            if (files != null) {
                                for (File cur : files) {
                                    if (cur.getName().startsWith("messaggi")) {
                                        cur.delete();
                                    }
                                }
                            }

                            // An empty email is published so that observers of the central data
                            // notifier see the user as logged out.
                            CentraleNotificheDatiCambiati centralin = CentraleNotificheDatiCambiati.getInstance(getActivity());
                            centralin.setEmail("");

                            dp.eliminaSezioniPerUtente();

                            /*
                            *  Mi ripresento nella PreLoginActivity
                            */
                            Intent intent = new Intent(getActivity(), PreLoginActivity.class);
                            // Starts PreLoginActivity without finishing the current activity.
                            getActivity().startActivity(intent);
                        }
                    };
                    // Pressing OK runs the logout steps above; the cancel button closes the dialog
                    // and does nothing else.
                    builder.setMessage(R.string.logout)
                            .setPositiveButton("OK", dialogClickListener)
                            .setNegativeButton(getActivity().getResources().
                                            getString(R.string.annulla),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Niente :(
                                        }
                                    }
                            );
                    // Creo la dialog dal builder
                    builder.create();
                    // show() builds and shows a new dialog from the builder.
                    builder.show();
                }
            });
        }


        // Adds an access code to the current account and, if the server confirms it, reloads the
        // user's data.
        Button doAggiungi = (Button) view.findViewById(R.id.dati_aggiungi);
        if (doAggiungi != null) {
            // The email is read once, when the listeners are set up; "NO_LOGIN" is used if none
            // was saved, and a later login doesn't change this value.
            final String mail = prefs.getString("com.pellaTia.apptc20.EMAIL0", "NO_LOGIN");

            doAggiungi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // This dialog is only used for its LayoutInflater; the dialog the user sees
                    // comes from builder.show() below.
                    final AlertDialog dialog = builder.create();

                    final View smallView = dialog.getLayoutInflater().inflate(R.layout.insert_accesscode_dialog, null);
                    builder.setView(smallView);
                    builder.setTitle(getActivity().getResources().getString(R.string.ins_accesscode))
                            .setNeutralButton("Conferma",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The code is read when Conferma is pressed, so
                                            // whatever was typed last is sent.
                                            EditText codice = (EditText) smallView.findViewById(R.id.campo_accesscode);
                                            final String accesscodeString = codice.getText().toString();
                                            // Parses the downloaded XML and compares its Codice
                                            // child with the typed code. On a match it clears the
                                            // user's sections and reopens data through
                                            // ContainerActivity, which must be the host. On a
                                            // mismatch it shows a toast, and a null file does
                                            // nothing.
                                            OnDataFetchedWithExceptionAndContext<File> getAggiuntoFetched = new OnDataFetchedWithExceptionAndContext<File>(getActivity()) {
                                                @Override
                                                public void setDataInPageWithResultWithException(File fileWithResult) throws Exception {

                                                    if (fileWithResult != null) {
                                                        FileInputStream is = new FileInputStream(fileWithResult);
                                                        WauXMLDomParser parser = new WauXMLDomParser(is);
                                                        // Ora so di che codice è
                                                        Node codiceAccesscode = parser.getDirectChild("Codice");

                                                        // Se è valido vuol dire che è buono
                                                        if (codiceAccesscode != null && accesscodeString.equals(codiceAccesscode.getTextContent())) {
                                                            // Devo eliminare i vecchi dati perchè tanto ho aggiunto
                                                            // Richiamare il container
                                                            dp.eliminaSezioniPerUtente();

                                                            ((ContainerActivity) context).onDatiPressed(riapriContainer);
                                                        } else {
                                                            Toast.makeText(context, "Accesscode non disponibile", Toast.LENGTH_SHORT).show();

                                                        }
                                                    }
                                                }

                                            };
                                            TaskRunner taskRunner = new TaskRunner();
                                            // The last argument is the package name in multi mode
                                            // and the event id otherwise; here it is always
                                            // idEvento, because sonoInMulti is false.
                                            String url = UtentiUrlGetter.getAggiungiAccesscodeUrl(getActivity(), sonoInMulti, mail, codice.getText().toString(),
                                                    sonoInMulti ? getActivity().getPackageName() : idEvento);
                                            // The response is saved as accesscode_aggiunto.xml in
                                            // the event's folder and then passed to
                                            // getAggiuntoFetched.
                                            AsyncHttpToFileTask task = new AsyncHttpToFileTask(getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento,
                                                    "accesscode_aggiunto.xml",
                                                    getActivity(), false, url, getAggiuntoFetched, true);
                                            taskRunner.executeAsync(task);
                                        }
                                    });
                    builder.show();
                }
            });
        }

        // Starts a password reset and, on success, hands the new password and email to the
        // registration helper.
        final Button doReset = (Button) view.findViewById(R.id.dati_pass_reset);
        if (doReset != null) {
            doReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences prefs = getContext().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                    // The event id is read again here, with "0" as the default; "appMULTI" is also
                    // mapped to "0". For example, "appMULTI" or a missing value gives "0", and
                    // "123" stays "123".
                    String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "0");
                    idEvento = !"appMULTI".equals(idEvento) ? idEvento : "0";

                    // Only the constructor is called, plus the success override; on success the
                    // new credentials go to resetUserPassword with the shared helper and flags.
                    new ResetPasswordTask(getContext(), idEvento) {
                        @Override
                        public void onResetTaskEndedWithSuccess(String password, String mail) {

                            AsyncUserRegistrationTask.resetUserPassword(password, mail, dp, getActivity(), sonoInMulti, riapriContainer, dopoLog, null);
                        }
                    };
                }
            });
        }
    }


    /**
     * Checks the password, the email and the mandatory fields in that order, and returns at the
     * first failure without sending anything. If all pass, it asks the server whether the email is
     * already registered and continues with continuaSalvataggio.
     */
    public void onSalvaPartecipanteClick(final EditText nome, final EditText cognome, final EditText mail,
                                         EditText pass, EditText passRip) {
        // A null result from checkPassword means the password check failed.
        final String passwordString = dp.checkPassword(pass, passRip);
        final String nomeString = nome.getText().toString();
        final String cognomeString = cognome.getText().toString();
        // The trimmed email is the one sent and passed along the chain.
        final String mailString = mail.getText().toString().trim();

        if (passwordString == null) {
            return;
        }
        if (DatiPersonali.checkEmail(getContext(), mail.getText().toString()) == null) {
            return;
        }
        if (!DatiPersonali.checkObbligatori(dp.aggiungiAUrl, dp.campiObbligatori, getContext())) {
            return;
        }

        // A COUNT_USER request tells a new email apart from one that is already registered.
        String action = XmlUrlCreator.COUNT_USER;
        // A positive result continues as a new registration. An existing user with the same email
        // first runs the base handling, then continues with nuovaRegistrazione set to false.
        AbstractOnUserRegistrationDataFetched fetched = new AbstractOnUserRegistrationDataFetched(getContext(), true) {
            @Override
            public void continueAfterPositiveResult() {
                continuaSalvataggio(true);
            }

            @Override
            public void existingUserWithSameEmail() {
                super.existingUserWithSameEmail();
                continuaSalvataggio(false);
            }

            // Fetches the release form and decides whether it must be accepted before registering;
            // nuovaRegistrazione is carried through to the token decision in registraPartecipante.
            private void continuaSalvataggio(final Boolean nuovaRegistrazione) {
                String urlLiberatoria;
                // Multi mode asks for the app-wide release form and single-event mode for the
                // event's; with sonoInMulti false this is always the event form.
                if (sonoInMulti) {
                    urlLiberatoria = new XmlUrlCreator(getActivity(), null, idEvento)
                            .getRemoteUrl(XmlUrlCreator.LIBERATORIA_APP);
                } else {
                    urlLiberatoria = new XmlUrlCreator(getActivity(), null, idEvento)
                            .getRemoteUrl(XmlUrlCreator.LIBERATORIA_EVENTO);
                }
                // A null parser stops the flow. If the XML has a ContextId, the release must be
                // accepted, so its activity is started and the flow resumes in onActivityResult;
                // otherwise the user is registered directly.
                AbstractOnDataFetchedWithContext fetched = new AbstractOnDataFetchedWithContext<WauXMLDomParser>(getActivity()) {
                    @Override
                    public void setDataInPageWithResult(WauXMLDomParser parser) {
                        if (parser == null) {
                            return;
                        }
                        try {
                            // Extra profile fields from the helper are turned into a string that
                            // travels with the registration.
                            String aggiunta = DatiPersonali.generaAggiuntaDatiStringDaCampiLogin(dp.aggiungiAUrl);
                            if (parser.getDirectChild("ContextId") != null) {
                                Intent intent = LoginActivity.preparaIntentLiberatoria(parser, getActivity(), nomeString, cognomeString,
                                        mailString, passwordString, aggiunta, nuovaRegistrazione);
                                startActivityForResult(intent, 0);
                            } else {
                                registraPartecipante(nomeString, cognomeString,
                                        mailString, passwordString, aggiunta, nuovaRegistrazione);
                            }
                        } catch (Exception e) {
                            // Any exception here is only printed, and the registration does not go
                            // ahead.
                            e.printStackTrace();
                        }

                    }
                };
                TaskRunner taskRunnerLiberatoria = new TaskRunner();
                // The response stream is parsed into a WauXMLDomParser. A parse error goes through
                // processException, and a null stream gives null, which the callback above treats
                // as a stop.
                AsyncUrlConnectionTask<WauXMLDomParser> taskLiberatoria = new AsyncUrlConnectionTask<WauXMLDomParser>(context, urlLiberatoria, fetched) {
                    @Override
                    protected WauXMLDomParser processResponse(InputStream is) {
                        if (is != null) {
                            try {
                                return new WauXMLDomParser(is);
                            } catch (ParserConfigurationException | SAXException | IOException e) {
                                e.printStackTrace();
                                return processException(e);
                            }
                        }
                        return null;
                    }
                };
                taskRunnerLiberatoria.executeAsync(taskLiberatoria);
            }

        };

        // Starts the chain; the result reaches the fetched callback defined above.
        AsyncUserRegistrationTask task = new AsyncUserRegistrationTask(getContext(), mailString, true, action, fetched);
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(task);
    }


    /*
    * Ho cliccato su Accetta liberatoria
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not checked: any non-null data starts a registration with
        // the returned extras. nuovaRegistrazione defaults to true when that extra is missing.
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            String nome = data.getStringExtra("nome");
            String cognome = data.getStringExtra("cognome");
            String email = data.getStringExtra("mail");
            String password = data.getStringExtra("password");
            String campiAggiuntivi = data.getStringExtra("aggiunta");
            Boolean isNuovaRegistrazione = data.getBooleanExtra("nuovaRegistrazione", true);

            registraPartecipante(nome, cognome, email, password, campiAggiuntivi, isNuovaRegistrazione);
        }
    }

    /*
    * Registro il partecipante: se è una nuova registrazione senza token la invio subito,
    * altrimenti verifico prima il token
     */
    private void registraPartecipante(final String nomeString, final String cognomeString,
                                      final String mailString, final String passwordString, final String campiAggiuntivi, final Boolean nuovaRegistrazione) {
        // Only a new registration with fToken false is sent directly. For example, an existing
        // user, or a new one with fToken true, goes through the token check first.
        if (nuovaRegistrazione && !fToken) {

            AsyncUserRegistrationTask.registerUser(nomeString, cognomeString, passwordString, mailString, campiAggiuntivi, dp, getActivity(),
                    sonoInMulti, riapriContainer, dopoLog, null);
        } else {
            //////////////////////////////////////////////////////////
            // Token Task
            /////////////////////////////////////////////////////////
            new CheckTokenManager(getActivity(), mailString, idEvento,
                    CheckTokenManager.TOKEN_REGISTRAZIONE) {
                @Override
                public void tokenVerifiedWithSuccess() {

                    AsyncUserRegistrationTask.registerUser(nomeString, cognomeString, passwordString, mailString, campiAggiuntivi, dp, getActivity(),
                            sonoInMulti, riapriContainer, dopoLog, null);

                }
            };
        }
    }


}
