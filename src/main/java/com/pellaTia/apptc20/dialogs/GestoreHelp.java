/*
 * Shows one help page in one of two ways: an image overlay if a matching drawable exists,
 * otherwise a text dialog. The overlay or dialog is shown and the start-help flag written in the
 * same call. The texts come from a switch keyed on section and page, and the dialog icon takes the
 * event colour from the shared preferences.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.pellaTia.apptc20.commons.R;

/**
 * Help of one page of a section (START, START_APP, PROGRAMMA, LIVE, CHAT; pages "1".."4"). A
 * drawable named help_<sezione>_<pagina> (e.g. help_programma_2) is shown as a full-screen overlay
 * closed by a tap; without it the page's text is shown in a dialog. The callers check HAHELP;
 * showing the start help records VISTOHELPAPP.
 */
public class GestoreHelp {

    /**
     * Must run on the UI thread with a Context that can show dialogs. The call returns as soon as
     * the overlay or dialog is shown.
     */
    public static void creaDialogHelp(String idEvento, Context ctx, String sezione, String pagina) {
        SharedPreferences prefs = ctx.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // Colour lookup order is the event's own PRINCIPALE key, then the multi-event app's
        // PRINCIPALEappMULTI key, then black.
        int colore = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", ctx.getResources().getColor(android.R.color.black)));
        // The name is lower-cased, so sezione "PROGRAMMA" and pagina "2" give help_programma_2.
        // getIdentifier returns 0 when no such drawable exists.
        int immagine = ctx.getResources().getIdentifier(("help_" + sezione + "_" + pagina).toLowerCase(), "drawable", ctx.getPackageName());
        if (immagine != 0) {
            // The translucent full-screen theme keeps the page visible around the image, and the
            // only way to close it is the tap handler below.
            final Dialog overlay = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            ImageView vista = new ImageView(ctx);
            vista.setImageResource(immagine);
            vista.setScaleType(ImageView.ScaleType.FIT_CENTER);
            vista.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlay.dismiss();
                }
            });
            overlay.setContentView(vista);
            overlay.show();
        } else {
            // mutate() keeps the colour filter on this copy, so other places using the shared help
            // drawable are not tinted.
            Drawable icona = ctx.getResources().getDrawable(R.drawable.help).mutate();
            icona.setColorFilter(colore, PorterDuff.Mode.SRC_IN);
            new AlertDialog.Builder(ctx)
                    .setIcon(icona)
                    .setTitle("Help")
                    .setMessage(getTesto(sezione, pagina))
                    .setNeutralButton(ctx.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
        // Runs after either branch, so the flag is set as soon as the help is shown, not when it
        // is closed. Both start sections record it.
        if ("START".equals(sezione) || "START_APP".equals(sezione)) {
            // commit() writes synchronously, so the flag is stored before this method returns.
            prefs.edit().putBoolean("com.pellaTia.apptc20.VISTOHELPAPP", true).commit();
        }
    }

    private static String getTesto(String sezione, String pagina) {
        // The match is case-sensitive, unlike the drawable lookup. For example, "programma" with
        // "2" finds the image but falls to the default text.
        switch (sezione + "_" + pagina) {
            case "START_1":
                return "Apri il menu per scegliere una sezione dell'evento. Il pulsante di aiuto in alto mostra di nuovo questa guida.";
            case "START_APP_1":
                return "Scegli una voce del menu: gli eventi si aprono con il loro menu, le altre voci mostrano informazioni, luoghi, notizie e pagine web.";
            case "PROGRAMMA_1":
                return "Scegli il giorno dalle schede in alto e tocca una sessione per vederne le relazioni. Il pulsante di ordinamento ordina per orario, sala, relatore o preferiti.";
            case "PROGRAMMA_2":
                return "Tocca una relazione per vederne il dettaglio; toccando la sala si apre la planimetria.";
            case "PROGRAMMA_3":
                return "Qui trovi tutte le relazioni del relatore scelto: toccane una per il dettaglio.";
            case "PROGRAMMA_4":
                return "La stella aggiunge la relazione ai preferiti; i pulsanti aprono atti online, abstract e domande al relatore.";
            case "LIVE_1":
                return "Qui trovi le discussioni in corso e i questionari attivi: toccane uno per partecipare.";
            case "LIVE_2":
                return "Rispondi a una domanda alla volta; l'ultima risposta si invia con Salva.";
            case "CHAT_1":
                return "Tocca un partecipante per scrivergli. Dal menu imposti la tua disponibilità.";
            case "CHAT_2":
                return "Scrivi il messaggio e invialo: si può scrivere solo quando tu e il destinatario siete disponibili.";
            // Any pair not listed, such as LIVE_3, CHAT_3 or a null section ("null_1"), gets this
            // generic text.
            default:
                return "Usa il menu per muoverti tra le sezioni.";
        }
    }
}
