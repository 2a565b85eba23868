package com.pellaTia.apptc20.drawerLeft;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Left drawer of the event: one row per MENU_EVENTO entry, clicks routed through
 * MenuDinamicoGestoreClick. The first entry is opened by itself once the menu is loaded and the
 * event ads have been dealt with (setAspettaUtente(false) or setAppenaVistiAdd(true)).
 */
public class MenuDinamicoSinistra extends ListFragment {

    /** The drawer currently shown, refreshed by the data timer; null when there is none. */
    private static MenuDinamicoSinistra istanza;

    /**
     * Set by setInfo before attachment, otherwise taken from getActivity in onCreate.
     */
    private Activity activity;
    private boolean isNotifica;
    private boolean eventoInMulti;
    private MenuDinamicoSceltaSelezionata onSceltaSelezionata;
    private MenuDinamicoGestoreClick gestoreClick;
    /**
     * Starts true, so the first entry is not opened until the ads have been dealt with.
     */
    private boolean aspettaUtente = true;
    /**
     * Keeps avviaSeServe from opening the first entry twice. It also holds back the pending push
     * until some entry was clicked.
     */
    private boolean primoClickFatto = false;
    /** Argument of a simulaClickSulPrimoElemento that came before the menu was loaded. */
    private Boolean clickInSospeso = null;

    public MenuDinamicoSinistra() {
        super();
    }

    public void setInfo(Activity activity, Boolean isNotifica, boolean eventoInMulti) {
        this.activity = activity;
        // A null isNotifica counts as false.
        this.isNotifica = isNotifica != null && isNotifica;
        this.eventoInMulti = eventoInMulti;
    }

    public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
        this.onSceltaSelezionata = onSceltaSelezionata;
        // The handler exists only after onCreate, so a listener set later is passed on here.
        if (gestoreClick != null) {
            gestoreClick.setOnSceltaSelezionata(onSceltaSelezionata);
        }
    }

    /**
     * Reloads the shown drawer from a new MENU_EVENTO file. Without a drawer this throws
     * NullPointerException, which the timer reads as "no drawer".
     */
    public static MenuDinamicoSinistra getNewInstance(boolean isNotifica, Activity activity, final File menuFile) {
        final MenuDinamicoSinistra menu = istanza;
        if (activity != null) {
            // With a null activity the one already held is kept.
            menu.activity = activity;
        }
        menu.isNotifica = isNotifica;
        // caricaMenu sets the list adapter, so it runs on the UI thread.
        menu.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                menu.caricaMenu(menuFile);
            }
        });
        return menu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null) {
            activity = getActivity();
        }
        // Registered so getNewInstance can reach this drawer; it is cleared in onDestroy.
        istanza = this;
        // Created after the fallback above because it needs the activity.
        gestoreClick = new MenuDinamicoGestoreClick(activity, this);
        gestoreClick.setOnSceltaSelezionata(onSceltaSelezionata);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setOnItemClickListener(gestoreClick);
        // When only the view is rebuilt, the adapter is still held, so the menu is not read again.
        if (getListAdapter() != null) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        AbstractOnDataFetched<File> onMenu = new AbstractOnDataFetched<File>() {
            @Override
            public void setDataInPageWithResult(File result) {
                if (result != null) {
                    caricaMenu(result);
                }
            }
        };
        // A null result leaves the drawer empty and the first entry unopened.
        new TaskRunner().executeAsync(new AsyncFileFinder(activity, "MENU_EVENTO", null,
                prefs.getBoolean("isLangChanged", false), onMenu, true));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the registered drawer clears the field, so a newer drawer stays registered when an
        // older one is destroyed.
        if (istanza == this) {
            istanza = null;
        }
    }

    private void caricaMenu(File menuFile) {
        // The file may arrive after the fragment was detached, and then nothing is loaded.
        if (!isAdded()) {
            return;
        }
        try {
            ArrayList<Sezione> sezioni = MenuDinamicoParser.getSezioni(activity, new FileInputStream(menuFile), eventoInMulti);
            setListAdapter(new SezioniAdapter(activity, sezioni));
        } catch (Exception e) {
            ContainerActivity.handleException(e);
            return;
        }
        avviaSeServe();
    }

    /**
     * Opens the first entry once, when the menu is there and nothing is waited for any more; a
     * pending push is then opened over it.
     */
    private void avviaSeServe() {
        ListAdapter adapter = getListAdapter();
        // Called from several places, so it waits until the menu has rows and the view exists.
        if (adapter == null || adapter.getCount() == 0 || getView() == null) {
            return;
        }
        // A stored request runs even while aspettaUtente is still true, and in place of the
        // automatic click.
        if (clickInSospeso != null) {
            boolean primoAssoluto = clickInSospeso;
            clickInSospeso = null;
            clicca(primoAssoluto);
        } else if (!aspettaUtente && !primoClickFatto) {
            clicca(true);
        }
        // The push opens only after some entry was clicked, and only once because isNotifica is
        // cleared.
        if (isNotifica && primoClickFatto && activity instanceof ContainerActivity) {
            isNotifica = false;
            ((ContainerActivity) activity).apriNotifica(activity);
        }
    }

    /**
     * true opens the first entry; false the first one that is not a programme or web page, since
     * those may have handed their content to an outside app. INDIETRO is never chosen.
     */
    public void simulaClickSulPrimoElemento(boolean primoAssoluto) {
        // The request is stored until the menu and view exist. A later request overwrites an
        // earlier one.
        if (getListAdapter() == null || getView() == null) {
            clickInSospeso = primoAssoluto;
        } else {
            clicca(primoAssoluto);
        }
    }

    /**
     * When every entry is skipped, nothing is clicked and primoClickFatto stays false.
     */
    private void clicca(boolean primoAssoluto) {
        final ListView lista = getListView();
        ListAdapter adapter = getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TipoSezione tipo = ((Sezione) adapter.getItem(i)).getTipoSezione();
            if (tipo == TipoSezione.INDIETRO
                    || (!primoAssoluto && (tipo == TipoSezione.PROGRAMMA || tipo == TipoSezione.WEB))) {
                continue;
            }
            // Set at once, before the posted click runs, so avviaSeServe does not schedule
            // another.
            primoClickFatto = true;
            final int posizione = i;
            // The row is built from the adapter because the list may not have laid it out yet. Its
            // tag is the Sezione the click handler reads.
            final View riga = adapter.getView(i, null, lista);
            // Posted so the click runs after the list has taken in the new adapter.
            lista.post(new Runnable() {
                @Override
                public void run() {
                    lista.performItemClick(riga, posizione, lista.getItemIdAtPosition(posizione));
                }
            });
            return;
        }
    }

    public void setAspettaUtente(boolean aspettaUtente) {
        this.aspettaUtente = aspettaUtente;
        // Setting true only records the wait, while false also tries the automatic click.
        if (!aspettaUtente) {
            avviaSeServe();
        }
    }

    /** The start ads have just been seen, so nothing is waited for any more. */
    public void setAppenaVistiAdd(boolean appenaVistiAdd) {
        if (appenaVistiAdd) {
            setAspettaUtente(false);
        }
    }

    /** Result of the ads shown before a section: on OK the chosen section opens. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK leaves the chosen section unopened.
        if (resultCode == Activity.RESULT_OK && gestoreClick != null) {
            gestoreClick.setAspettaUtente(false);
            gestoreClick.faiIlCLick();
        }
    }

    /**
     * One row per Sezione, tagged with it as MenuDinamicoGestoreClick expects; text and icon take
     * the event's main colour.
     */
    private static class SezioniAdapter extends ArrayAdapter<Sezione> {

        SezioniAdapter(Context context, ArrayList<Sezione> sezioni) {
            // The text ArrayAdapter puts in this TextView is replaced in getView.
            super(context, R.layout.menu_multi_list_item, R.id.menu_multi_list_item_title, sezioni);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View riga = super.getView(position, convertView, parent);
            Sezione sezione = getItem(position);
            // The colour is read for every row, so a changed colour shows on the next redraw.
            SharedPreferences prefs = getContext().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
            String idEvento = StringUtils.getIdEvento(prefs);
            int colore = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                    prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", Color.BLACK));
            TextView titolo = (TextView) riga.findViewById(R.id.menu_multi_list_item_title);
            // Names may contain HTML; only the rendered text is kept, without styling.
            titolo.setText(Html.fromHtml(sezione.getNomeSezione()).toString());
            titolo.setTextColor(colore);
            Drawable icona = sezione.getIconaSezione();
            if (icona != null) {
                // mutate() keeps the tint off other uses of the same icon.
                icona = icona.mutate();
                icona.setColorFilter(colore, PorterDuff.Mode.SRC_IN);
                // The icon side is 1.5 times the text size. For example, 32 px text gives a 48 px
                // icon and a 24 px gap.
                int lato = (int) (titolo.getTextSize() * 1.5f);
                icona.setBounds(0, 0, lato, lato);
                titolo.setCompoundDrawablePadding(lato / 2);
            }
            // Also called with null, so a reused row loses the icon of its previous entry.
            titolo.setCompoundDrawables(icona, null, null, null);
            riga.setTag(sezione);
            return riga;
        }
    }
}
