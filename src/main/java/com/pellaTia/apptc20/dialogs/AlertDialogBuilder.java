/*
 * Shows the personal-data dialog for login, registration, logout, password reset and adding an
 * access code. create() has the shared DatiPersonali helper inflate the layout, then
 * setClickListeners wires whichever of those buttons the layout contains. Every handler works on
 * the AlertDialog kept in base. Saving logs in through LoginActivity while the login section is
 * visible; otherwise onSalvaPartecipanteClick validates the fields and registers through
 * AsyncUserRegistrationTask, with a token check when needed. The event id, theme colours and token
 * flag are read once from the app's SharedPreferences in the constructor.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.Async.AbstractOnUserRegistrationDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncHttpToFileTask;
import com.pellaTia.androidAppUtils.Async.AsyncUserRegistrationTask;
import com.pellaTia.androidAppUtils.Async.OnDataFetchedWithExceptionAndContext;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.fragments.HomeFragment;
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

import org.w3c.dom.Node;

public class AlertDialogBuilder extends AlertDialog.Builder {

    /**
     * Dialog returned by create(). Every button handler cancels it, so the handlers rely on
     * create() having stored it before they fire.
     */
    AlertDialog base;
    private Context context;
    private SharedPreferences prefs;
    private View view;
    private int verdino;
    private int verdone;
    boolean sonoInMulti;
    Boolean riapriContainer;
    Boolean fToken;
    String idEvento;
    DopoLoginInterface dopoLog;
	/**
	 * Helper shared with the personal-data screen: it inflates the layout, checks passwords and
	 * required fields, and clears the per-user sections after login, registration or logout.
	 */
	DatiPersonali dp;

    /**
     * Costruttore: fa riferimento a DatiPersonali per lasciare in comune
     * le funzioni relative al layout.
     * @param context
     * @param sonoInMulti
     * @param idEvento
     * @param riapriContainer
     * @param dopoLog
     */
	public AlertDialogBuilder(Context context, boolean sonoInMulti, String idEvento, Boolean riapriContainer, DopoLoginInterface dopoLog) {
        super(context);
        this.context = context;
        this.sonoInMulti =sonoInMulti;
        this.riapriContainer = riapriContainer;
        this.dopoLog = dopoLog;
        // The same preference file is opened again in the reset handler. this.idEvento comes from
        // StringUtils.getIdEvento, replacing the value passed to the constructor.
        prefs = context.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
        this.idEvento = StringUtils.getIdEvento(prefs);
        // The per-event key is tried first, then the appMULTI key, then the platform light
        // background colour. Example: with idEvento "12" it reads "com.pellaTia.apptc20.SFONDO12"
        // and falls back to "com.pellaTia.apptc20.SFONDOappMULTI".
        verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + this.idEvento,
                prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", context.getResources().getColor(android.R.color.background_light)));
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + this.idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_light)));

        // Per-event flag, false by default. When true, even a new user must pass the token check
        // in continueRegistration before being registered.
        fToken = prefs.getBoolean("com.pellaTia.apptc20.fToken"+ this.idEvento, false);

        // DatiPersonali receives the idEvento argument as passed to the constructor, while
        // this.idEvento now holds the value read from preferences.
        dp = new DatiPersonali(context, sonoInMulti,idEvento, riapriContainer, dopoLog );
	
    }

    /**
     * Each button is looked up in the view inflated by dp and is skipped when null, since the
     * chosen layout may not contain all of them.
     */
    private void setClickListeners() {
        Button indietro = (Button) view.findViewById(com.pellaTia.apptc20.commons.R.id.dati_cancel);
        if (indietro != null) {
            indietro.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    base.cancel();
                }
            });
        }

        final EditText usr = (EditText) view.findViewById(com.pellaTia.apptc20.commons.R.id.dati_user);//user
        final EditText pass = (EditText) view.findViewById(com.pellaTia.apptc20.commons.R.id.dati_pass);//pass      

        final EditText nome = (EditText) view.findViewById(com.pellaTia.apptc20.commons.R.id.dati_ins_nome);//nome
        final EditText cognome = (EditText) view.findViewById(com.pellaTia.apptc20.commons.R.id.dati_ins_cognome);//cognome

        final EditText mailIns = (EditText) view.findViewById(com.pellaTia.apptc20.commons.R.id.dati_ins_mail);//mail

        final EditText passIns = (EditText) view.findViewById(com.pellaTia.apptc20.commons.R.id.dati_ins_password);//pass-ins
        final EditText passRip = (EditText) view.findViewById(com.pellaTia.apptc20.commons.R.id.dati_rip_password);//pass-rip
        final LinearLayout loginLayout = (LinearLayout) view.findViewById(com.pellaTia.apptc20.commons.R.id.login_view);

        Button salva = (Button) view.findViewById(com.pellaTia.apptc20.commons.R.id.dati_salva);
        if (salva != null) {
            salva.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A visible login section means the user is signing in; otherwise the
                    // registration fields are used.
                    if(loginLayout.getVisibility()==View.VISIBLE){
                        // "appMULTI" is turned into "0" for login. This also changes the field, so
                        // the logout and access-code handlers see "0" from then on.
                        if(idEvento.equals("appMULTI")) idEvento = "0";
                        LoginActivity.faiLogin(context, idEvento, sonoInMulti,null, usr.getText().toString(), pass.getText().toString(), null, context.getResources().getString(com.pellaTia.apptc20.commons.R.string.login_error), riapriContainer, dopoLog);
                        base.cancel();
                    }
                    else onSalvaPartecipanteClick(nome, cognome, mailIns, passIns, passRip);
                    // Runs in both branches, including when onSalvaPartecipanteClick stops early
                    // on a failed check.
                    dp.eliminaSezioniPerUtente();

                }
            });
        }

        Button reset = (Button) view.findViewById(com.pellaTia.apptc20.commons.R.id.dati_pass_reset);
        if (reset != null) {
            reset.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads ID_EVENTO straight from preferences, defaulting to "0", into a local
                    // that shadows the field.
                    SharedPreferences prefs = getContext().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                    String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "0");
                    if("appMULTI".equals(idEvento))
                        idEvento = "0";
                    // On success, the password and email reported by the task are passed to
                    // resetUserPassword together with base, so that call can close the dialog.
                    new ResetPasswordTask(context, idEvento) {

                        @Override
                        public void onResetTaskEndedWithSuccess(String password, String email) {
                            AsyncUserRegistrationTask.resetUserPassword(password, email, dp, context, sonoInMulti,riapriContainer, dopoLog,base);
                        }
                    };
                }
            });
        }

        Button close = (Button) view.findViewById(com.pellaTia.apptc20.commons.R.id.dati_chiudi);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    base.cancel();
                }
            });
        }

        Button logout = (Button) view.findViewById(com.pellaTia.apptc20.commons.R.id.dati_logout);
        if (logout != null) {
            // The logout button gets a listener only when user propagation is off or the event is
            // "0" or "appMULTI"; otherwise the button does nothing when pressed.
            Boolean propagazioneUtenti = prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false);
                if(!propagazioneUtenti||idEvento.equals("0")||idEvento.equals("appMULTI")){
            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                	AlertDialog.Builder builder = new AlertDialog.Builder(context);

                	DialogInterface.OnClickListener logInteface = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
			                 // Removes the saved username and password (resource-string keys
			                 // suffixed with the event id), the stored email, the contacts and the
			                 // per-event STATO_DISP and D_CONFRONTO entries. commit() writes them
			                 // synchronously before the rest of the logout runs.
			                 SharedPreferences.Editor ed = prefs.edit();

				                 ed.remove(context.getResources().getString(com.pellaTia.apptc20.commons.R.string.username_salvato)+idEvento);
				                 ed.remove(context.getResources().getString(com.pellaTia.apptc20.commons.R.string.password_salvata)+idEvento);
				                 ed.remove("com.pellaTia.apptc20.EMAIL0");
				                 ed.remove("com.pellaTia.apptc20.CONTATTATI");
					             ed.remove("com.pellaTia.apptc20.STATO_DISP"+idEvento);
					             ed.remove("com.pellaTia.apptc20.D_CONFRONTO" +idEvento);


					             ed.commit();
			                 
			                 GestoreSottoscrizioni gestoreSottoscrizioni = new GestoreSottoscrizioni(context);
			                 gestoreSottoscrizioni.registraIdPush(idEvento, null);
			                 GestoreMessaggi.getNewInstance(context).pulisci();
			                 // Folder is filesDir plus the event id, for example ".../files/12".
			                 // Only files whose names start with "messaggi" are deleted.
			                 File filesFolder = new File(context.getFilesDir().getAbsolutePath() + File.separator+ idEvento);
			                 // listFiles() returns null when the event folder does not exist,
			                 // in which case there is nothing to remove.
			                 File[] files = filesFolder.listFiles();
			                 if (files != null) for(File f : files) {
			                	 if(f.getName().startsWith("messaggi")) {
			                		 f.delete();
			                	 }
			                 }
			                 // Clears the email held by CentraleNotificheDatiCambiati, then the
			                 // user sections, before going back to PreLoginActivity and closing
			                 // base.
			                 CentraleNotificheDatiCambiati.getInstance(context).setEmail("");
                             dp.eliminaSezioniPerUtente();

                             Intent i = new Intent(context, PreLoginActivity.class);
			     			 context.startActivity(i);

			     			 base.cancel();
	
						}
					};
                	
                    builder.setMessage(com.pellaTia.apptc20.commons.R.string.logout)
                    .setPositiveButton("OK", logInteface)
                    .setNegativeButton(context.getResources().getString(com.pellaTia.apptc20.commons.R.string.annulla), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	 // Cancelling the confirmation also cancels the data dialog itself,
                        	 // not only this prompt.
                        	 base.cancel();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        } }

        Button aggiungi = (Button) view.findViewById(com.pellaTia.apptc20.commons.R.id.dati_aggiungi);
        if (aggiungi != null) {
            // Email is read once when listeners are wired. If none is stored, "NO_LOGIN" is what
            // goes into the add-access-code URL.
            final String mail = prefs.getString("com.pellaTia.apptc20.EMAIL0", "NO_LOGIN");

            aggiungi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    LayoutInflater inflater = base.getLayoutInflater();
                    final View smallView = inflater.inflate(com.pellaTia.apptc20.commons.R.layout.insert_accesscode_dialog, null);
                    builder.setView(smallView);
                    builder.setTitle(context.getResources().getString(com.pellaTia.apptc20.commons.R.string.ins_accesscode))
                            .setNeutralButton("Conferma", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EditText accessCodeEditText = (EditText) smallView.findViewById(com.pellaTia.apptc20.commons.R.id.campo_accesscode);
                                    final String accesscodeString = accessCodeEditText.getText().toString();
                                    // Runs when the download finishes. A null file does nothing,
                                    // with no toast. Otherwise the "Codice" child of the XML must
                                    // equal the typed code exactly, case included.
                                    OnDataFetchedWithExceptionAndContext onDataFetched = new OnDataFetchedWithExceptionAndContext<File>(context) {

                                        @Override
                                        public void setDataInPageWithResultWithException(File result) throws Exception {
                                            if (result != null) {
                                                WauXMLDomParser dom = new WauXMLDomParser(new FileInputStream(result));
                                                Node node = dom.getDirectChild("Codice");
                                                if (node != null && accesscodeString.equals(node.getTextContent())) {

                                                    // On a match the dialog closes, the user sections
                                                    // are cleared and context is cast to
                                                    // HomeFragment.OnDatiPressedListener, so the context
                                                    // must implement that interface.
                                                    base.cancel();
                                                    dp.eliminaSezioniPerUtente();
                                                    ((HomeFragment.OnDatiPressedListener) context).onDatiPressed(riapriContainer);
                                                }
                                                else {
                                                    Toast.makeText(context, "Accesscode non disponibile", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    };
                                    TaskRunner taskRunner = new TaskRunner();
                                    AsyncHttpToFileTask task;
                                    // The response is saved as accesscode_aggiunto.xml in the
                                    // event folder. The URL takes the package name in multi mode
                                    // and the event id otherwise.
                                    task = new AsyncHttpToFileTask(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, "accesscode_aggiunto.xml",
                                            context, false, UtentiUrlGetter.getAggiungiAccesscodeUrl(context, sonoInMulti,
                                            mail, accesscodeString, (sonoInMulti ? context.getPackageName() : idEvento)),
                                            onDataFetched, true);
                                    taskRunner.executeAsync(task);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

        }
    }
	
    @Override
    public AlertDialog create() {
        // base must be set before setClickListeners, because the handlers cancel it and the layout
        // is inflated with its inflater.
        base = super.create();
        LayoutInflater li = base.getLayoutInflater();

         //createLayout nella classe dp si occupa di inflare la view corretta.
        this.view = dp.createLayout(li, null);

        setClickListeners();

        
        
        base.setView(view);
        return base;
    }

    /**
     * Registration entry point: validates the form, asks the server whether the email is already
     * in use, then registers with empty fifth argument.
     */
    public void onSalvaPartecipanteClick(final EditText nome, final EditText cognome, final EditText mail, final EditText pass, final EditText password2) {
        final String passString = dp.checkPassword(pass, password2);
        final String nomeString = nome.getText().toString();
        final String cognomeString = cognome.getText().toString();
        final String mailString = mail.getText().toString().trim();

        // Fields are read first. A null from checkPassword or checkEmail stops here without
        // starting any task.
        if (passString == null) return;
        if (DatiPersonali.checkEmail(context, mailString) == null) return;
        // Only when the fields listed in dp.campiObbligatori pass is the COUNT_USER request
        // started.
        if (DatiPersonali.checkObbligatori(dp.aggiungiAUrl, dp.campiObbligatori, context)) {
            AsyncUserRegistrationTask task;
            String url = XmlUrlCreator.COUNT_USER;
                        AbstractOnUserRegistrationDataFetched dataFetched = new AbstractOnUserRegistrationDataFetched(context, true) {
                @Override
                public void continueAfterPositiveResult() {
                        continueRegistration(true);
                    }

                    @Override
                    public void existingUserWithSameEmail() {
                        super.existingUserWithSameEmail();

                        continueRegistration(false);
                    }

                    private void continueRegistration(Boolean nuovo) {
                        // Example: a new email with fToken false registers at once. A new email
                        // with fToken true, or an existing email (nuovo false), goes through the
                        // registration token check first.
                        if(nuovo&&!fToken){
                            AsyncUserRegistrationTask.registerUser(nomeString, cognomeString, passString, mailString,
                                    "", dp, context, sonoInMulti, riapriContainer, dopoLog, base);
                        }else{
                            // registerUser is called only from tokenVerifiedWithSuccess, so a
                            // failed token check registers nothing.
                            new CheckTokenManager(context, mailString, idEvento, CheckTokenManager.TOKEN_REGISTRAZIONE) {
                                @Override
                                public void tokenVerifiedWithSuccess() {

                                    AsyncUserRegistrationTask.registerUser(nomeString, cognomeString, passString, mailString,
                                            "", dp, context, sonoInMulti, riapriContainer, dopoLog, base);
                                }
                            };
                        }
                    }

            };
            // The task queries the COUNT_USER URL for this email, and dataFetched chooses the next
            // step from its result.
            task = new AsyncUserRegistrationTask(context, mailString, true, url, dataFetched);
            TaskRunner taskRunner = new TaskRunner();
            taskRunner.executeAsync(task);
        }
    }


	
}
