/*
 * Shows the login form and forwards its buttons to the host activity through
 * OnLoginPressedListener, which onAttach requires the host to implement. The fAccesscode and
 * fRegistrazione arguments, read in onCreate, decide in onCreateView whether the access-code field
 * and register button stay visible. The eventoInMulti argument shows the back button, which
 * restarts AppActivity and removes the stored event id.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;

public class LoginFragment extends BasicFragment {
	//l'attivity chiamante deve implementare questa interfaccia
	public interface OnLoginPressedListener {
		void onLoginPressed(String username, String password, String codice, String errorMsg);
		void onRegistramiPressed();
		void onResetPasswordPressed();
	}//end interfaccia
	/**
	 * Set in onAttach from the host; the login, register and reset buttons call it.
	 */
	OnLoginPressedListener lListener;
	
	private boolean fAccesscode = false;
	private boolean fRegistrazione = false;
	
	/**
	 * Kept so the click handlers can read the text fields at the moment of the press.
	 */
	private View view;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		//carico l'oggetto quando la view viene attaccata all'activity, in modo da gestire la classecastexception in anticipo
		try {
			lListener = (OnLoginPressedListener) context;
		} catch(ClassCastException cce) {
			// Rethrows with a message naming the host, so a wrong host fails on attach rather than
			// at the first click.
			throw new ClassCastException(context.toString() + " must implement OnLoginPressedListener");
		}//end try
	}//end onAttach
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Needs non-null arguments; a missing flag reads as false, so the related views are
        // hidden.
        Bundle bundle = this.getArguments();
        fAccesscode = bundle.getBoolean("fAccesscode");
        fRegistrazione = bundle.getBoolean("fRegistrazione");
	}//end onCreate
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		view = inflater.inflate(R.layout.login_layout, container, false);
		
		//gestisco il caso in cui accesscode non sia voluto
		if(!fAccesscode) {
			view.findViewById(R.id.accesscode).setVisibility(View.GONE);
			view.findViewById(R.id.accesscode_text).setVisibility(View.GONE);
		}//end if
		if(!fRegistrazione) {
            view.findViewById(R.id.registrami_button).setVisibility(View.GONE);
        }//end if
		
		
		 //alla pressione sul pulsante login:
		Button loginButton = (Button) view.findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Reads the fields at click time, including the access code even when its field is
				// hidden; the localised errore_login text is passed along with them.
				EditText passwordEtx = ((EditText)view.findViewById(R.id.password));
				String password =  passwordEtx.getText().toString();
				String username = ((EditText)view.findViewById(R.id.username)).getText().toString();
				EditText accessCodeEtx = ((EditText)view.findViewById(R.id.accesscode));
				String accessCode = accessCodeEtx.getText().toString();
				
				// Hides the soft keyboard for both the password and access-code fields before the
				// listener runs.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);    
				imm.hideSoftInputFromWindow(passwordEtx.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(accessCodeEtx.getWindowToken(), 0);
				
				
				//richiamo la login
				lListener.onLoginPressed(username, password, accessCode, LoginFragment.this.getString(R.string.errore_login));
			}
		});
		Button indietroButton = (Button) view.findViewById(R.id.indietro_button);
		// Otherwise the back button keeps the visibility set in the layout.
		if(	this.getArguments().getBoolean("eventoInMulti")==true) {
			indietroButton.setVisibility(View.VISIBLE);
		}//end if
		indietroButton.setOnClickListener(new View.OnClickListener() {
		 	@Override
		 	public void onClick(View v) {
		 		//faccio partire l'activity selezione evento
		 		Intent intent = new Intent(getActivity(), AppActivity.class);
		 		// CLEAR_TOP finishes the activities above an existing AppActivity in the task
		 		// instead of stacking another one on top.
		 		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 		getActivity().startActivity(intent);

		 		//alla fine rimuovo l'evento dalle preferenze
		 		SharedPreferences settings = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		 		SharedPreferences.Editor editor = settings.edit();
		 		editor.remove("com.pellaTia.apptc20.ID_EVENTO");

		 		// commit writes the removal synchronously before the handler returns.
		 		editor.commit();
		 	}
		 });
		Button registramiButton = (Button) view.findViewById(R.id.registrami_button);
		registramiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lListener.onRegistramiPressed();
			}
		});
		Button passwordReset = (Button) view.findViewById(R.id.password_reset);
		passwordReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lListener.onResetPasswordPressed();
			}
		});
		return view;
	}//end onCreateView
}//end classe
