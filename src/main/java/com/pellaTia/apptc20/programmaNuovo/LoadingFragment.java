package com.pellaTia.apptc20.programmaNuovo;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Fragment di attesa: controlla condition(); se vera chiama riuscita(), altrimenti chiama una
 * sola volta faiQuandoNonVaBene() (per esempio lo scarico dei dati) e ricontrolla ogni
 * INTERVALLO_CONTROLLO ms. Dopo TENTATIVI_MASSIMI controlli falliti chiama fallimento().
 * I controlli girano solo mentre il fragment e' visibile (da onResume a onPause).
 */
public abstract class LoadingFragment extends Fragment {

	/**
	 * With 1000 ms and 60 attempts, fallimento comes about a minute after the first failed check:
	 * 61 failed checks in all.
	 */
	protected static final long INTERVALLO_CONTROLLO = 1000;
	protected static final int TENTATIVI_MASSIMI = 60;

	private Handler handler;
	private Runnable controllo;
	private int tentativi = 0;
	private boolean faiChiamato = false;
	private boolean finito = false;

	public LoadingFragment() {
		super();
	}//end costruttore

	/** I dati sono pronti? */
	protected abstract boolean condition();

	/** La condizione e' vera: apre la destinazione. */
	protected abstract void riuscita();

	/** La condizione non e' diventata vera: si rinuncia. */
	protected abstract void fallimento();

	/** La condizione e' falsa: avvia cio' che la rende vera (chiamato una volta). */
	protected abstract void faiQuandoNonVaBene();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		ProgressBar progress = new ProgressBar(getActivity());
		progress.setIndeterminate(true);
		layout.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (finito) {
			// Tornando indietro sulla schermata d'attesa ormai conclusa, la si salta: altrimenti
			// riaprirebbe subito la destinazione.
			getFragmentManager().popBackStack();
			return;
		}
		// The Handler and Runnable are recreated on every resume. onPause removes the pending
		// check, so nothing runs while the fragment is paused.
		handler = new Handler(Looper.getMainLooper());
		controllo = new Runnable() {
			@Override
			public void run() {
				controlla();
			}
		};
		controlla();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (handler != null && controllo != null) {
			handler.removeCallbacks(controllo);
		}
	}

	private void controlla() {
		// isAdded stops a check that arrives after the fragment has been detached. finito blocks
		// every call after riuscita or fallimento.
		if (!isAdded() || finito) {
			return;
		}
		if (condition()) {
			finito = true;
			riuscita();
		} else if (!faiChiamato) {
			// faiChiamato and tentativi are never reset on resume, so the action starts only once
			// per instance and the attempt count carries across pauses.
			faiChiamato = true;
			faiQuandoNonVaBene();
			handler.postDelayed(controllo, INTERVALLO_CONTROLLO);
		} else if (++tentativi < TENTATIVI_MASSIMI) {
			handler.postDelayed(controllo, INTERVALLO_CONTROLLO);
		} else {
			finito = true;
			fallimento();
		}
	}//end metodo
}//end classe
