/*
 * Base for bottom-panel item listeners. The constructor reads the event id, the app code and the
 * main colour from shared preferences and keeps the activity and panel fragment. onClick delegates
 * to the subclass's cliccaView, and faiIlCLick is what BottomPanel.onActivityResult calls on
 * RESULT_OK.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

public abstract class BottomPanelClickListener implements View.OnClickListener {

	abstract void cliccaView(View view);
	public abstract void faiIlCLick();
	
	
	Fragment finalFragment;
	protected Activity activity;
	SharedPreferences prefs;
	String idEvento;
	String codApp;
	int coloreP;
	/**
	 * The fragment passed as the second constructor argument.
	 */
	Fragment panelFragment;
	public BottomPanelClickListener(Activity activity, Fragment panelFragment) {
		super();
		this.activity = activity;
		prefs = activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// prelevo i colori dalle preferenze
		idEvento = StringUtils.getIdEvento(prefs);

		// Defaults to an empty string when the key is absent.
		codApp=prefs.getString("com.pellaTia.apptc20.COD_APP","");
		
		// Uses the event key first, then the appMULTI key, then the neretto resource colour.
		coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", activity.getResources().getColor(R.color.neretto)));
		
		this.panelFragment=panelFragment;
		

	}
	@Override
	public void onClick(View v) {
		cliccaView(v);
	}


}
