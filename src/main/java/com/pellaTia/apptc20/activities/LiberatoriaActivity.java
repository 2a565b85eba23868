/*
 * The whole screen is built in code: a scrolling vertical column holds the HTML release text, a
 * text and radio pair for each use, and a row of two equal-width buttons. Texts are rendered from
 * HTML with clickable links. On accept, the six registration extras are copied from the incoming
 * intent into the result.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Consent screen shown before registration (LoginActivity.preparaIntentLiberatoria). It shows the
 * release form ("liberatoria") and each further use ("usi") with an accept/refuse choice. Accepting
 * the release form returns the registration data received in the extras, so the caller's
 * onActivityResult goes on with the registration; refusing it, or going back, returns no data and
 * the registration stops.
 */
public class LiberatoriaActivity extends Activity {

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// liberatoria must be present, because its entries are read without a null check; usi may
		// be missing.
		Map<String, String> liberatoria = (Map<String, String>) getIntent().getSerializableExtra("liberatoria");
		ArrayList<Map<String, String>> usi = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("usi");

		// 16 dp converted to pixels, e.g. 16 * density 2.0 = 32 px; it is used for the outer
		// padding and for the gaps between blocks.
		int margine = (int) (16 * getResources().getDisplayMetrics().density);
		ScrollView scroll = new ScrollView(this);
		LinearLayout contenitore = new LinearLayout(this);
		contenitore.setOrientation(LinearLayout.VERTICAL);
		contenitore.setPadding(margine, margine, margine, margine);
		// A ScrollView takes a single child, so every view goes into contenitore.
		scroll.addView(contenitore);

		contenitore.addView(creaTesto(liberatoria.get("Contenuto")));

		// The choices on the further uses are only shown: no caller reads them back.
		if (usi != null) {
			for (Map<String, String> uso : usi) {
				TextView testoUso = creaTesto(uso.get("Contenuto"));
				testoUso.setPadding(0, margine, 0, 0);
				contenitore.addView(testoUso);

				// Each use gets its own RadioGroup, so its two buttons exclude each other but not
				// the buttons of other uses. Neither button starts checked.
				RadioGroup scelta = new RadioGroup(this);
				RadioButton accettoUso = new RadioButton(this);
				accettoUso.setText(testoPulsante(uso.get("TestoAccetto"), android.R.string.yes));
				RadioButton nonAccettoUso = new RadioButton(this);
				nonAccettoUso.setText(testoPulsante(uso.get("TestoNonAccetto"), android.R.string.no));
				scelta.addView(accettoUso);
				scelta.addView(nonAccettoUso);
				contenitore.addView(scelta);
			}
		}

		LinearLayout pulsanti = new LinearLayout(this);
		pulsanti.setOrientation(LinearLayout.HORIZONTAL);
		pulsanti.setPadding(0, margine, 0, 0);
		// Width 0 with weight 1 on both buttons splits the row into two equal halves, whatever
		// their text lengths.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		Button nonAccetto = new Button(this);
		nonAccetto.setText(testoPulsante(liberatoria.get("TestoNonAccetto"), android.R.string.no));
		nonAccetto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// no data: the caller does not register the user
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		pulsanti.addView(nonAccetto, params);

		Button accetto = new Button(this);
		accetto.setText(testoPulsante(liberatoria.get("TestoAccetto"), android.R.string.yes));
		accetto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent ricevuto = getIntent();
				Intent risultato = new Intent();
				// Registration extras the caller did not send are copied as null.
				risultato.putExtra("nome", ricevuto.getStringExtra("nome"));
				risultato.putExtra("cognome", ricevuto.getStringExtra("cognome"));
				risultato.putExtra("mail", ricevuto.getStringExtra("mail"));
				risultato.putExtra("password", ricevuto.getStringExtra("password"));
				risultato.putExtra("aggiunta", ricevuto.getStringExtra("aggiunta"));
				// The flag defaults to true when the incoming intent lacks it.
				risultato.putExtra("nuovaRegistrazione", ricevuto.getBooleanExtra("nuovaRegistrazione", true));
				setResult(RESULT_OK, risultato);
				finish();
			}
		});
		pulsanti.addView(accetto, params);

		contenitore.addView(pulsanti);
		setContentView(scroll);
	}

	private TextView creaTesto(String html) {
		TextView testo = new TextView(this);
		// Null HTML becomes empty text. LinkMovementMethod makes the links in the rendered text
		// respond to taps.
		testo.setText(Html.fromHtml(html != null ? html : ""));
		testo.setMovementMethod(LinkMovementMethod.getInstance());
		return testo;
	}

	private CharSequence testoPulsante(String testo, int predefinito) {
		// A null or empty text from the data falls back to the platform yes or no string.
		return testo != null && testo.length() > 0 ? testo : getString(predefinito);
	}
}
