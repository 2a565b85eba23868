/*
 * Shows a registration form reached with an access code and, on save, registers the user through
 * the host LoginActivity. onCreateView builds the password fields and the extra personal-data
 * fields, and collects them into two lists that respondSalvaClick later validates and serialises.
 * respondSalvaClick checks the input and runs an asynchronous registration check. From its
 * callback it calls LoginActivity.onRegisterPressed, either directly or only after a token check,
 * depending on a per-event preference. The fragment must be attached to a LoginActivity and
 * created with arguments holding "accesscode".
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AbstractOnUserRegistrationDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.AsyncUserRegistrationTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.apptc20.utils.CheckTokenManager;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.InputStream;
import java.util.ArrayList;

public class AccesscodeFragment extends BasicFragment {

    /**
     * Set in onAttach; the async callbacks hand the final registration to it.
     */
    LoginActivity loginActivity;
    private View view;
    /**
     * Filled by DatiPersonali.aggiungiCampiRegistrazione in onCreateView and read by
     * checkObbligatori and generaAggiuntaDatiStringDaCampiLogin on save.
     */
    ArrayList<EditText> campiObbligatori = new ArrayList<>();
    ArrayList<DatiPersonali.CampoLogin> aggiungiAUrl = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host of any other type fails here at attach time rather than later, when
        // onRegisterPressed is called.
        try {
            loginActivity = (LoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLoginPressedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.login_accesscode_layout, container, false);
        final EditText pwdtext = view.findViewById(R.id.password);
        final EditText pwdripetiz = view.findViewById(R.id.password_rip);

        pwdripetiz.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Checked only when the repeat field loses focus. A mismatch only marks the field
                // and does not block anything; respondSalvaClick checks the match again.
                if (!b) {
                    if (!pwdripetiz.getText().toString().equals(pwdtext.getText().toString())) {
                        pwdripetiz.setError("La password non corrisponde a quella precedente");
                    }
                }
            }
        });

        LinearLayout layoutDatiPersonali = view.findViewById(R.id.registrazione_layout);
        // onCreateView can run again on the same fragment instance when its view is rebuilt.
        // Clearing first stops fields of a discarded view from staying in the lists and being
        // validated.
        campiObbligatori.clear();
        aggiungiAUrl.clear();
        DatiPersonali.aggiungiCampiRegistrazione(layoutDatiPersonali, getActivity(), aggiungiAUrl, campiObbligatori, true, null);

        return view;
    }

    public void respondSalvaClick() {
        EditText pwdtext = view.findViewById(R.id.password);
        EditText pwdripetiz = view.findViewById(R.id.password_rip);
        // If the repeat field has focus, clearing it fires the focus listener, so a mismatch is
        // also flagged on the field next to the toast.
        pwdripetiz.clearFocus();
        final String password = pwdtext.getText().toString();

        if (!pwdripetiz.getText().toString().equals(password)) {
            Toast.makeText(getActivity(), "Dati non corretti", Toast.LENGTH_LONG).show();
            return;
        }
        final String username = ((EditText) view.findViewById(R.id.username)).getText().toString();
        // checkEmail signals an invalid address by returning null; the save stops silently here
        // and leaves any message to DatiPersonali.
        if (DatiPersonali.checkEmail(getContext(), username) == null)
            return;
        if (!DatiPersonali.checkObbligatori(aggiungiAUrl, campiObbligatori, getContext())) {
            return;
        }
        final String nome = ((EditText) view.findViewById(R.id.nome)).getText().toString();
        final String cognome = ((EditText) view.findViewById(R.id.cognome)).getText().toString();

        // Must be non-null, because getString is called on it below without a check.
        final Bundle data = getArguments();

        // Serialised now, so the callbacks use the field values as they were at click time.
        final String aggiunte = DatiPersonali.generaAggiuntaDatiStringDaCampiLogin(aggiungiAUrl);

        String url = XmlUrlCreator.COUNT_USER;
        final String accesscode = data.getString("accesscode");

        // A positive result means a new registration. An existing account with the same email
        // first gets the base-class handling and then continues as a non-new registration.
        AbstractOnUserRegistrationDataFetched e = new AbstractOnUserRegistrationDataFetched(getContext(), AsyncUserRegistrationTask.REGISTRATION) {
            @Override
            public void continueAfterPositiveResult() {
                continueLogin(true);
            }

            @Override
            public void existingUserWithSameEmail(){
                super.existingUserWithSameEmail();
                continueLogin(false);
            }
            private void continueLogin(final Boolean nuovaRegistrazione){
                //Per una nuova registrazione senza token richiesto si prosegue senza verifica del token
                SharedPreferences preferences = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                String idEvento = preferences.getString("com.pellaTia.apptc20.ID_EVENTO", "0");
                // When the stored event id is "appMULTI", the token flag is read under "0": the
                // key becomes "com.pellaTia.apptc20.fToken0".
                if ("appMULTI".equals(idEvento))  idEvento="0";
                boolean fToken = preferences.getBoolean("com.pellaTia.apptc20.fToken" + idEvento, false);
                // Only a new registration for an event without the token flag skips verification;
                // an existing email always goes through CheckTokenManager, whatever fToken says.
                if (nuovaRegistrazione && !fToken) {
                    loginActivity.onRegisterPressed(nome, cognome, username, password, aggiunte, nuovaRegistrazione, accesscode);
                }else{
                    // The manager is not kept in a variable. Registration continues only from
                    // tokenVerifiedWithSuccess; cancelling keeps the base behaviour and registers
                    // nothing.
                    CheckTokenManager tn = new CheckTokenManager(context, username,idEvento, CheckTokenManager.TOKEN_REGISTRAZIONE){
                        @Override
                        public void tokenVerifiedWithSuccess(){
                            loginActivity.onRegisterPressed(nome, cognome, username, password, aggiunte, nuovaRegistrazione, accesscode);
                        }
                        @Override
                        public void tokenOnCancelPressed() {
                            super.tokenOnCancelPressed();
                        }
                    };
                }
            }
        };
        // Queries the COUNT_USER endpoint with the entered email; the outcome arrives in callback
        // e.
        AsyncUserRegistrationTask c = new AsyncUserRegistrationTask(getActivity(), username, true, url, e);
        new TaskRunner().executeAsync(c);

        // Nasconde la tastiera
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs right after the task is started, not after it completes.
        inputManager.hideSoftInputFromWindow(pwdripetiz.getWindowToken(), 0);
    }

    private void createUserFromAccesscode(String url, final String username, final String password) {
        AbstractOnDataFetchedWithContext<String> f = new AbstractOnDataFetchedWithContext<String>(getActivity()) {
            @Override
            public void setDataInPageWithResult(String result) {
                if (!result.equals("error")) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Utente registrato", Toast.LENGTH_LONG).show();
                        }
                    });
                    //Logga l'utente
                    ((LoginActivity)getActivity()).onLoginPressed(username, password,null, "Errore nell'inserimento delle credenziali");
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Errore nel programma, impossibile inserire l'utente", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };

        AsyncUrlConnectionTask<String> a = new AsyncUrlConnectionTask<String>(getActivity(), url, f) {

            @Override
            protected String processResponse(InputStream in) {
                try {
                    WauXMLDomParser parser = new WauXMLDomParser(in);
                    org.w3c.dom.Node email = parser.getDirectChild("Email");
                    String result = email.getTextContent();
                    if (username.equals(result))
                        return "ok";
                    else
                        return "error";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "error";
            }
        };
        new TaskRunner().executeAsync(a);
    }
}
