/*
 * Extends the platform dialog builder so that each dialog it creates gets an inflated empty layout
 * as its view, focused and painted with the platform light background. The constructor resolves
 * the current event id and looks up two per-event colour integers. Each colour falls back first to
 * the multi-app key and then to the light background colour.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.pellaTia.apptc20.commons.R;

/**
 * AlertDialog.Builder whose create() also sets, as the dialog's view, an empty layout with the
 * light platform background; colours are read from the shared preferences of the current event.
 */
public class FragmentDialogBuilder extends AlertDialog.Builder {
    
    private AlertDialog base;
    private View view;
    private String idEvento;
    private int verdino, verdone;
    private SharedPreferences prefs;
    private Context context;

    public FragmentDialogBuilder(Context context) {
        super(context);
        this.context = context;
        prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // The multi-event marker id is mapped to "0", so the colour keys below end in 0 rather
        // than in the marker string.
        if ("appMULTI".equals(idEvento)) {
            idEvento = "0";
        }
        verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMulti", context.getResources().getColor(android.R.color.background_light)));
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMulti", context.getResources().getColor(android.R.color.background_light)));
    }
    
    @Override
    public AlertDialog create() {
        // super.create() builds the dialog from everything set on the builder; the empty layout is
        // then attached with setView on the created dialog, and the same instance is returned.
        base = super.create();
        view = base.getLayoutInflater().inflate(R.layout.empty_layout, null);
        view.requestFocus();
        view.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
        base.setView(view);
        return base;
    }
}
