/*
 * Builds, in code, a centred column with the app name in large text and the installed version name
 * and code below it. The name is tinted with the main colour saved for the current event.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

/**
 * Menu entry CONTROLLO_VERSIONE: the app's name with its installed version name and code.
 */
public class VersionNumberFragment extends Fragment {

    public VersionNumberFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();
        SharedPreferences prefs = ctx.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // The colour is looked up under the event-specific key first, then under the
        // PRINCIPALEappMULTI key, and black is used if neither is saved.
        int colore = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + StringUtils.getIdEvento(prefs),
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", Color.BLACK));

        String versione;
        try {
            // Flags 0 request only the basic package info, which is enough for versionName and
            // versionCode.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versione = "Versione " + info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, a fixed text replaces the version line and the
            // screen still shows.
            versione = "Versione non disponibile";
        }

        LinearLayout vista = new LinearLayout(ctx);
        vista.setOrientation(LinearLayout.VERTICAL);
        vista.setGravity(Gravity.CENTER);
        TextView nome = new TextView(ctx);
        nome.setText(R.string.app_name);
        // getDimension already returns pixels scaled for the screen, so the size is set in PX to
        // avoid scaling it a second time.
        nome.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.testo_molto_grande));
        nome.setTextColor(colore);
        nome.setGravity(Gravity.CENTER);
        TextView numero = new TextView(ctx);
        numero.setText(versione);
        numero.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.testo_medio));
        // The version line keeps the default text colour; only the name takes the event colour.
        numero.setGravity(Gravity.CENTER);
        vista.addView(nome);
        vista.addView(numero);
        return vista;
    }
}
