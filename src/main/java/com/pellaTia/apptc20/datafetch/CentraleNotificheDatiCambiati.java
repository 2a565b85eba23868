/*
 * Process-wide hub for data-change events. The single instance owns a DataFetchTimer and registers
 * itself as the timer's SezioneCambiataListener. It forwards each changed-section event to all
 * registered listeners, in the order they were added. Pause, resume and email changes pass
 * straight through to the timer.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;

import com.pellaTia.apptc20.drawerLeft.Sezione;

import java.util.LinkedList;
import java.util.List;

public class CentraleNotificheDatiCambiati implements SezioneCambiataListener {
	private static CentraleNotificheDatiCambiati my = null;
	
	public static synchronized CentraleNotificheDatiCambiati getInstance(Context ctx) {
		// The first call builds the instance, and the timer gets the application context. Later
		// calls ignore ctx and only refresh the timer's event id.
		if(my == null)
			my = new CentraleNotificheDatiCambiati(ctx);
		else
			my.timer.renewIdEvento();
		return my;
	}
	
	private DataFetchTimer timer;
	private List<SezioneCambiataListener> ascoltatori;
	
	private CentraleNotificheDatiCambiati(Context ctx) {
		timer = new DataFetchTimer(ctx.getApplicationContext());
		timer.setSezioneCambiataListener(this);
		ascoltatori = new LinkedList<SezioneCambiataListener>();
	}
	
	/**
	 * Cambia l'indirizzo email di riferimento
	 */
	public void setEmail(String email) {
		timer.setEmail(email);
	}
	
	/**
	 * Mette in pausa il timer
	 */
	public void pause(){
		timer.pause();
	}
	
	public void resume() {
		timer.resume();
		// Resuming also refreshes the event id, as getInstance does when it reuses the instance.
		timer.renewIdEvento();
	}
	
	public void addListener(SezioneCambiataListener sl) {
		// There is no duplicate check: a listener added twice is notified twice, and each remove
		// drops only one occurrence.
		ascoltatori.add(sl);
	}
	
	public void removeListener(SezioneCambiataListener sl) {
		ascoltatori.remove(sl);
	}
	
	protected void notificaSezioneCambiata(Sezione.TipoSezione sezione) {
		for(SezioneCambiataListener ascoltatore : ascoltatori) {
			ascoltatore.onSezioneCambiata(sezione);
		}
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Callback from the timer; it forwards the event to every listener.
		notificaSezioneCambiata(sezione);
	}
	
}
