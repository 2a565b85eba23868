/*
 * Registration form for a new user. onCreateView shows a progress dialog, collects the four
 * required fields and lets DatiPersonali add extra fields into the layout, filling aggiungiAUrl
 * and campiObbligatori. On save, the keyboard is hidden and the email, the password pair and the
 * required fields are checked in turn. An asynchronous COUNT_USER request then looks up the email,
 * and its callback calls the host's onRegisterPressed. nuovoUtente is true after a positive result
 * and false when a user with that email already exists.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.Async.AbstractOnUserRegistrationDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncUserRegistrationTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.util.ArrayList;

public class RegistraUtenteFragment extends Fragment {
	
	/**
	 * Set in onAttach from the host activity, which must implement this interface.
	 */
	OnRegisterPressedListener lListener;
	/**
	 * Cleared and refilled in each onCreateView, so checks never see EditTexts from an earlier
	 * view.
	 */
	ArrayList<EditText> campiObbligatori = new ArrayList<>();
	/**
	 * Extra login fields added by DatiPersonali; they are serialized into the extra-data string
	 * passed to the listener.
	 */
	ArrayList<DatiPersonali.CampoLogin> aggiungiAUrl = new ArrayList<>();
	/**
	 * Read from the loginAMulti argument, and in this code it is only logged.
	 */
	private Boolean registraAMulti = false;
	private ProgressDialog dialog;
	
	public interface OnRegisterPressedListener {
		/**
		 * The second overload also takes an event id; this fragment only calls the six-argument
		 * form.
		 */
		public void onRegisterPressed(String nome, String cognome, String mail, String password, String aggiuntaDati, Boolean nuovoUtente);
		public void onRegisterPressed(String nome, String cognome, String mail, String password,
				String aggiungiCampiSerializzati, Boolean nuovoUtente, String idEvento);
	}
	
	
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			lListener = (OnRegisterPressedListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnLoginPressedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.registrazione_view, container, false);
		// The dialog is passed to aggiungiCampiRegistrazione along with the extra fields, and
		// onPause dismisses it if it is still showing.
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		
		// getBoolean gives false when the argument is missing.
		registraAMulti = getArguments().getBoolean("loginAMulti");
		
		final EditText nome = (EditText) view.findViewById(R.id.dati_ins_nome);
		final EditText cognome = (EditText) view.findViewById(R.id.dati_ins_cognome);
		final EditText mail = (EditText) view.findViewById(R.id.dati_ins_mail);
		final EditText password = (EditText) view.findViewById(R.id.dati_ins_password);
		final EditText ripPass = (EditText) view.findViewById(R.id.dati_rip_password);

		campiObbligatori.clear();
		aggiungiAUrl.clear();
		campiObbligatori.add(nome);
		campiObbligatori.add(cognome);
		campiObbligatori.add(mail);
		campiObbligatori.add(password);

		Log.i("REGISTRA_A_MULTI", registraAMulti.toString());

		Button b = (Button) view.findViewById(R.id.salva_registrazione);
		
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//nascondo la tastiera
				TecnoConferenceActivity.hideKeyboard(getActivity());
				String nomePass = nome.getText().toString();
				String cognomePass = cognome.getText().toString();
				// Only the email is trimmed; names and passwords are used exactly as typed.
				String mailPass = mail.getText().toString().trim();
				String passPass = password.getText().toString();
				String ripPassPass = ripPass.getText().toString();			
				// A null message from checkEmail ends the click with nothing else done here.
				String messaggio = DatiPersonali.checkEmail(getContext(), mailPass);
				if(messaggio == null) 
					return;
				// An empty password or a mismatch with the repeated one shows the psw_diff toast
				// and sends nothing.
				if("".equals(passPass) || !passPass.equals(ripPassPass)){
					Toast.makeText(getActivity(), getResources().getString(R.string.psw_diff), Toast.LENGTH_LONG).show();
				} else {
					if(DatiPersonali.checkObbligatori(aggiungiAUrl, campiObbligatori, getActivity())) {

						AbstractOnUserRegistrationDataFetched al = new AbstractOnUserRegistrationDataFetched(getActivity(), true) {

							private String getAggiunte() {
								// Serialized when the callback runs, so it reflects the field
								// values at that moment.
								return DatiPersonali.generaAggiuntaDatiStringDaCampiLogin(aggiungiAUrl);
							}

							@Override
							public void continueAfterPositiveResult() {
								lListener.onRegisterPressed(nomePass, cognomePass, mailPass, passPass, 
										getAggiunte(), true);
							}

							@Override
							public void existingUserWithSameEmail() {
								// After the superclass handles the existing email, the listener is
								// still called, with nuovoUtente false.
								super.existingUserWithSameEmail();
								lListener.onRegisterPressed(nomePass, cognomePass, mailPass, passPass, 
										getAggiunte(), false);
							}
						};

						//eseguo controllo asincrono sull'utente con questa email
						AsyncUserRegistrationTask countUserTask = new AsyncUserRegistrationTask(getActivity(), mailPass, true, 
								XmlUrlCreator.COUNT_USER,al);
						TaskRunner t = new TaskRunner();

						t.executeAsync(countUserTask);
					}
				}		    			
			}
		});
		
		LinearLayout containerCampiAggiuntivi = (LinearLayout) view.findViewById(R.id.registrazione_layout);
		
		//Aggiungo campi aggiuntivi al form
		DatiPersonali.aggiungiCampiRegistrazione(containerCampiAggiuntivi, getActivity(), aggiungiAUrl, campiObbligatori, true, dialog);

		return view;
	}

	@Override
	public void onPause() {
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		super.onPause();
	}
	
}
