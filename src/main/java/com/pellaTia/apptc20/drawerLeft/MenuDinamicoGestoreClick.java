/*
 * Handles taps on the dynamic side menu, where each row's view tag is a Sezione. A WEB section's
 * URL has its placeholders filled and is handed to an asynchronous URL task; any other section
 * type is turned into a fragment by getFragment. Both paths put the fragment in finalFragment and
 * call preparaAperturaFragment, which may first fetch and show an advertising activity. faiIlCLick
 * then passes the fragment to the registered listener, logs the choice and sets the action bar
 * title. The event id, app code and preferences are read once in the constructor and shared by all
 * these steps.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.AsyncOpenUrlTask;
import com.pellaTia.androidAppUtils.Async.OnOpenUrlTaskListener;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.fragments.DatiPersonaliFragment;
import com.pellaTia.apptc20.fragments.DocumentiCategorie;
import com.pellaTia.apptc20.fragments.EposterTopicsFragment;
import com.pellaTia.apptc20.fragments.EspositoriListaFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.InfoDetailLoadingFragment;
import com.pellaTia.apptc20.fragments.LiveFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;
import com.pellaTia.apptc20.fragments.VersionNumberFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.fragments.fotoManager.RollListFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaTagFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.social.ContattiFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

public class MenuDinamicoGestoreClick implements AdapterView.OnItemClickListener {

    /**
     * Section whose fragment is pending in finalFragment; faiIlCLick uses it for the MENU log
     * event and for the action bar title.
     */
    private Sezione sezioneSelezionata;
    private Fragment menuFragment;
    private Activity activity;
    /**
     * Fragment waiting to be shown. A click sets it, and faiIlCLick consumes it and resets it to
     * null, so a second call without a new click does nothing.
     */
    private Fragment finalFragment;
    /**
     * Public and static, so it is shared by every instance and reachable from other classes; on
     * the barcode-scan branches it is created here but not run.
     */
    public static AsyncOpenUrlTask urlTask;
    private MenuDinamicoSceltaSelezionata onSceltaSelezionata;
    private String idEvento, codApp;
    private SharedPreferences prefs;

    private int ultimoIndiceCliccato;
    /**
     * Starts true and is set to false right before faiIlCLick is called directly because there is
     * no ad to show; this class never sets it back to true.
     */
    private boolean aspettaUtente = true;

    /**
     * Event id and app code are read once here, so a later change of those values in the
     * preferences is not seen by this instance.
     */
    public MenuDinamicoGestoreClick(Activity activity, Fragment menuFragment) {
        this.activity = activity;
        this.menuFragment = menuFragment;
        prefs = activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = StringUtils.getIdEvento(prefs);
        codApp = prefs.getString("com.pellaTia.apptc20.COD_APP", "");

    }

    public MenuDinamicoSceltaSelezionata getOnSceltaSelezionata() {
        return onSceltaSelezionata;
    }

    /**
     * Without a listener, faiIlCLick drops the pending fragment instead of showing it.
     */
    public void setOnSceltaSelezionata(
            MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
        this.onSceltaSelezionata = onSceltaSelezionata;
    }

    /**
     * Maps a section type to a configured fragment and puts the section name in its arguments as
     * "titolo_actionbar". Returns null for INDIETRO, which finishes the activity instead, and for
     * any type not listed here, WEB included. The PROGRAMMA_CARTACEO_* variants other than the
     * plain one delegate to MenuProgrammaFragment.getFragment with a mode string. They cast the
     * activity to OnRowSelectedListener, which throws ClassCastException if the activity does not
     * implement it. prefs and codApp are not read.
     */
    public static Fragment getFragment(Activity activity,
                                       SharedPreferences prefs, String idEvento, String codApp,
                                       Sezione dati, MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
        Fragment fragment = null;
        Bundle arguments = new Bundle();
        arguments.putString("titolo_actionbar", dati.getNomeSezione());

        if (dati.getTipoSezione() == TipoSezione.HOME) {
            fragment = new HomeFragment();

            ((HomeFragment) fragment).setMostraHelp(dati.getF_help());

        } else if (dati.getTipoSezione() == TipoSezione.INDIETRO) {
            // Finishing the activity leaves fragment null, so no fragment is returned and no
            // arguments are set.
            tornaApp(activity);

        } else if (dati.getTipoSezione() == TipoSezione.INFORMAZIONI) {
            fragment = new MULTIListaFragment();
            ((MULTIListaFragment) fragment).setInfoEvento(true);
            ((MULTIListaFragment) fragment).setIdTipo(dati.getParam2());
        } else if (dati.getTipoSezione() == TipoSezione.INFORMAZIONE) {
            fragment = new InfoDetailLoadingFragment();
            ((InfoDetailLoadingFragment) fragment).setIdInfo(dati.getParam2());
            ((InfoDetailLoadingFragment) fragment).setOnSceltaSelezionata(onSceltaSelezionata);
        } else if (dati.getTipoSezione() == TipoSezione.DOCUMENTI) {
            // param2 holds two flags separated by "#": "true#false" gives haAtti=true and
            // haPoster=false. With no "#" there is a single element, and both flags are false even
            // when that element is "true".
            String[] temporaneo = dati.getParam2().split("#");
            arguments.putString("tipoDoc", dati.getUrl());
            arguments.putBoolean("haAtti", (temporaneo.length > 1 && "true".equals(temporaneo[0])) ? true : false);
            arguments.putBoolean("haPoster", (temporaneo.length > 1 && "true".equals(temporaneo[1])) ? true : false);
            fragment = new DocumentiCategorie();

        } else if (dati.getTipoSezione() == TipoSezione.PROGRAMMA) {
            fragment = new ProgrammaFragment();
            ((ProgrammaFragment) fragment).setMostraHelp(dati.getF_help());
        } else if (dati.getTipoSezione() == TipoSezione.ESPOSITORI) {
            fragment = new EspositoriListaFragment();
            ((EspositoriListaFragment) fragment).setTipo(dati.getUrl());
            ((EspositoriListaFragment) fragment).setOrdinamento(dati
                    .getParam2());

            arguments
                    .putBoolean("f_collassabili", dati.getF_collass());
            arguments.putString("tipo", dati.getUrl());

        } else if (dati.getTipoSezione() == TipoSezione.LUOGHI) {
            fragment = new LuoghiListaFragment();
            arguments
                    .putBoolean("f_collassabili", dati.getF_collass());
        } else if (dati.getTipoSezione() == TipoSezione.EPOSTER) {
            fragment = new EposterTopicsFragment();
            arguments.putString("tipo_eposter", dati.getUrl());
        } else if (dati.getTipoSezione() == TipoSezione.LIVE) {
            fragment = new LiveFragment();
            ((LiveFragment) fragment).setMostraHelp(dati.getF_help());
        } else if (dati.getTipoSezione() == TipoSezione.CHAT) {
            fragment = new ContattiFragment();
            ((ContattiFragment) fragment).setMostraHelp(dati.getF_help());
        } else if (dati.getTipoSezione() == TipoSezione.FOTO_MANAGER) {
            fragment = new RollListFragment();
        } else if (dati.getTipoSezione() == TipoSezione.TELEVOTER) {
            fragment = new TelevoterSessioneFragment();
        } else if (dati.getTipoSezione() == TipoSezione.PROGRAMMA_CARTACEO) {
            fragment = new MenuProgrammaFragment();
            ((MenuProgrammaFragment) fragment).setColoriBottoni(dati.getColoriBottoni());
            ((MenuProgrammaFragment) fragment).setPulsanti(dati.getPulsanti());
            // tag1 carries the section URL and testoAbstract carries the param2 text; hahelp
            // passes the help flag through the arguments.
            arguments.putString("tag1", dati.getUrl());
            arguments.putBoolean("hahelp", dati.getF_help());
            arguments.putString("testoAbstract", dati.getParam2());
        } else if (dati.getTipoSezione() == TipoSezione.PROGRAMMA_CARTACEO_ORARIO) {
            arguments.putString("tag1", dati.getUrl());
            arguments.putString("testoAbstract", dati.getParam2());
            // The factory receives the bundle already holding the title, tag1 and testoAbstract,
            // and setArguments below attaches the same bundle to whatever fragment it returns.
            fragment = MenuProgrammaFragment.getFragment(activity, arguments, idEvento, "ORARIO", (OnRowSelectedListener) activity);
        } else if (dati.getTipoSezione() == TipoSezione.PROGRAMMA_CARTACEO_SALE) {
            arguments.putString("tag1", dati.getUrl());
            arguments.putString("testoAbstract", dati.getParam2());
            fragment = MenuProgrammaFragment.getFragment(activity, arguments, idEvento, "SALA", (OnRowSelectedListener) activity);
        } else if (dati.getTipoSezione() == TipoSezione.PROGRAMMA_CARTACEO_SINOTTICO) {
            arguments.putString("tag1", dati.getUrl());
            arguments.putString("testoAbstract", dati.getParam2());
            fragment = MenuProgrammaFragment.getFragment(activity, arguments, idEvento, "SINOTTICO", (OnRowSelectedListener) activity);
        } else if (dati.getTipoSezione() == TipoSezione.PROGRAMMA_CARTACEO_FACULTY) {
            arguments.putString("tag1", dati.getUrl());
            arguments.putString("testoAbstract", dati.getParam2());
            fragment = MenuProgrammaFragment.getFragment(activity, arguments, idEvento, "FACULTY", (OnRowSelectedListener) activity);
        } else if (dati.getTipoSezione() == TipoSezione.PROGRAMMA_CARTACEO_TAG) {
            fragment = new ListaTagFragment();
            arguments.putString("tag1", dati.getUrl());
            arguments.putString("testoAbstract", dati.getParam2());
            // The fragment returned for this type is the factory result in LISTA_TAG mode, built
            // from the same tag1 and testoAbstract arguments.
            fragment = MenuProgrammaFragment.getFragment(activity, arguments, idEvento, "LISTA_TAG", (OnRowSelectedListener) activity);
        } else if (dati.getTipoSezione() == TipoSezione.PROGRAMMA_CARTACEO_AGENDA) {
            arguments.putString("tag1", dati.getUrl());
            arguments.putString("testoAbstract", dati.getParam2());
            fragment = MenuProgrammaFragment.getFragment(activity, arguments, idEvento, "AGENDA", (OnRowSelectedListener) activity);
        } else if (dati.getTipoSezione() == TipoSezione.DATI_PERSONALI) {
            fragment = new DatiPersonaliFragment();
        } else if (dati.getTipoSezione() == TipoSezione.NEWS_EVENTO) {
            fragment = new NewsFragment();
        } else if (dati.getTipoSezione() == TipoSezione.CONTROLLO_VERSIONE) {
            fragment = new VersionNumberFragment();
        }

        // The bundle is attached only to a non-null fragment, and it always contains
        // titolo_actionbar.
        if (fragment != null)
            fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position,
                            long id) {
        // The row's tag must be a Sezione. The position is recorded before any branch, so
        // getUltimoIndiceCliccato reflects the tap even when nothing opens.
        final Sezione selected = (Sezione) view.getTag();
        setUltimoIndiceCliccato(position);
        final String idSezione = selected.getIdSezione();
        if (selected.getTipoSezione() == TipoSezione.WEB) {
            boolean f_link_esterni = selected
                    .getF_link_esterni();
            String url = selected.getUrl();

            boolean f_check_url = selected
                    .getF_check_url();
            final boolean fRememberBarcode = selected
                    .getF_remember_barcode();

            final String barcodeMessage = selected.getBarcode_message();

            try {
                url = url.replace("[COD_APP]",
                        URLEncoder.encode(codApp, "utf-8"));
                url = url.replace("[ID_EVENTO]",
                        URLEncoder.encode(idEvento, "utf-8"));
                // A NullPointerException from getFileUtente is swallowed and treated as having no
                // user file, which leads to the anonymous values in the else branch.
                File utenteFile = null;
                try {
                    utenteFile = GenericUtils
                            .getFileUtente(activity, idEvento);
                } catch (NullPointerException ne) {
                }
                if (utenteFile != null && utenteFile.exists()) {
                    try {
                        // The user's name and email come from the first item of the stored user
                        // XML. They are HTML-decoded and then URL-encoded, so entities like
                        // "&amp;" become plain characters before encoding. If this fails, the
                        // [COGNOME]/[NOME]/[USERNAME] placeholders stay in the URL.
                        final WauXMLDomParser parser = new WauXMLDomParser(
                                new FileInputStream(utenteFile));
                        url = url.replace(
                                "[COGNOME]",
                                URLEncoder.encode(Html.fromHtml(

                                                        parser.getChildWithName(
                                                                parser.getItem(parser
                                                                        .getItemIdByIndex(0)), "_COGNOME")
                                                                .getTextContent()
                                                ).toString(),
                                        "utf-8"));
                        url = url.replace(
                                "[NOME]",
                                URLEncoder.encode(Html.fromHtml(

                                                        parser.getChildWithName(
                                                                parser.getItem(parser
                                                                        .getItemIdByIndex(0)), "_NOME")
                                                                .getTextContent()
                                                ).toString(),
                                        "utf-8"));
                        url = url.replace(
                                "[USERNAME]",
                                URLEncoder.encode(Html.fromHtml(

                                                        parser.getChildWithName(
                                                                parser.getItem(parser
                                                                        .getItemIdByIndex(0)), "_EMAIL")
                                                                .getTextContent()
                                                ).toString(),
                                        "utf-8"));
                    } catch (Exception e1) {
                        ContainerActivity.handleException(e1);
                    }
                } else {
                    // Without a stored user, the name and surname placeholders are removed and
                    // [USERNAME] becomes NO_LOGIN.
                    url = url.replace("[COGNOME]",
                            URLEncoder.encode("", "utf-8"));
                    url = url.replace("[NOME]",
                            URLEncoder.encode("", "utf-8"));
                    url = url.replace("[USERNAME]",
                            URLEncoder.encode("NO_LOGIN", "utf-8"));
                }

            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a standard Java charset, so this handler is not expected to run; if it
                // did, the placeholders not yet replaced would stay in the URL.
                ContainerActivity.handleException(e);
            }
            if (!url.toLowerCase().startsWith("http"))
                url = "http://".concat(url);
            // When the task calls goToWebPageFragment, the page fragment is built with this
            // section's barcode settings and HTML-decoded error message. It then goes through the
            // same ad check and opening step as any other section.
            OnOpenUrlTaskListener onOpenUrl = new OnOpenUrlTaskListener() {
                @Override
                protected void goToWebPageFragment(final String url) {
                    finalFragment = new WebPageFragment(url);
                    ((WebPageFragment) finalFragment).setFRememberBarcode(fRememberBarcode);
                    ((WebPageFragment) finalFragment).setBarcodeMessage(barcodeMessage);
                    String errorMessage = Html.fromHtml(selected.getError_message()).toString();
                    ((WebPageFragment) finalFragment).setErrorMessage(errorMessage);
                    sezioneSelezionata = selected;
                    preparaAperturaFragment((ListView) parent, position, idSezione);
                }
            };

            // The task is created on every WEB click but is run here only when no new barcode scan
            // has to be started.
            urlTask = new AsyncOpenUrlTask(activity, url, f_link_esterni, f_check_url, selected, fRememberBarcode,
                    barcodeMessage, onOpenUrl);
            if (url != null) {
                // A [BARCODE] placeholder needs a scanned code. With remembering on, a stored
                // value is looked up under a key made of the event id and the whole URL, [BARCODE]
                // still included. If one is found, it becomes the task's URL and the task runs.
                // Otherwise the barcode activity is started and the task stays in urlTask without
                // running.
                if (url.contains("[BARCODE]")) {
                    if (fRememberBarcode) {
                        String barcode = prefs.getString("com.pellaTia.apptc20.BARCODE." + idEvento + "." + url, "");
                        if ("".equals(barcode)) {
                            //se non è presente ne acquisisco uno nuovo
                            GenericUtils.getBarcodeActivity(activity, barcodeMessage);
                        } else {
                            //se è presente lo uso
                            urlTask.setUrl(barcode);
                            new TaskRunner().executeAsync(urlTask);
                        }
                    } else {
                        //se non serve memorizzarlo non lo memorizzo
                        GenericUtils.getBarcodeActivity(activity, barcodeMessage);
                    }
                } else {
                    new TaskRunner().executeAsync(urlTask);
                }
            }

        } else {
            // Other types are built directly. A null result, as for INDIETRO or any type
            // getFragment does not map, opens nothing, but the section is still stored below.
            Fragment fragment = getFragment(activity, prefs,
                    idEvento, codApp, selected, onSceltaSelezionata);

            // Non-WEB clicks update sezioneSelezionata here. A WEB click updates it when its page
            // is about to open, so faiIlCLick logs and titles using the tapped section.
            sezioneSelezionata = selected;
            if (fragment != null) {
                finalFragment = fragment;
                preparaAperturaFragment((ListView) parent, position, idSezione);
            }
        }
    }

    /**
     * Marks the tapped row as checked, then decides whether an ad must come first. If the section
     * id is in the event's ELENCO_ADS set, the advertising XML is fetched asynchronously and
     * checked. Otherwise aspettaUtente is cleared and the fragment is shown at once through
     * faiIlCLick.
     */
    public void preparaAperturaFragment(ListView listView, int position, final String idSezione) {
        listView.setItemChecked(position, true);
        Set<String> elenco_item_ads = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_ADS" + idEvento, null);
        if (elenco_item_ads != null && elenco_item_ads.contains(idSezione)) {
            AbstractOnDataFetchedWithContext onDataFetched = new AbstractOnDataFetchedWithContext<File>(activity) {

                @Override
                public void setDataInPageWithResult(File result) {
                    if (result != null) {
                        WauXMLDomParser parser = null;
                        try {
                            parser = new WauXMLDomParser(new FileInputStream(result));
                            // filterTwoDates is given the start and end date fields, the item id
                            // field and this section's id. A positive item count afterwards means
                            // there is an ad to show for this section.
                            parser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", idSezione);
                            if (parser.getItemsLength() > 0) {
                                //c'è roba da mostrare
                                Intent intent = new Intent(context, AdsActivity.class);
                                intent.putExtra("item", idSezione);
                                intent.putExtra("tipo", XmlUrlCreator.ADVERTISING_EVENTO);
                                // The ad activity is started from the menu fragment with request
                                // code 0, so that fragment's onActivityResult receives the result.
                                // The pending fragment stays in finalFragment until faiIlCLick is
                                // called again.
                                menuFragment
                                        .startActivityForResult(intent, 0);
                            } else {
                                setAspettaUtente(false);
                                faiIlCLick();
                            }
                        } catch (Exception e) {
                            // A file that fails to parse is deleted and the error is reported; the
                            // pending fragment is not opened on this path.
                            result.delete();
                            ContainerActivity.handleException(e);
                        }
                    } else {
                        // A null download result shows an error dialog whose OK button only
                        // dismisses it; the pending fragment stays unopened.
                        new AlertDialog.Builder(context)
                                .setNeutralButton(
                                        context.getString(com.pellaTia.apptc20.commons.R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                            }
                                        }).setMessage(context.getString(com.pellaTia.apptc20.commons.R.string.errore_download)).create().show();
                    }
                }

            };
            new TaskRunner().executeAsync(new AsyncOnlineFinder(activity, XmlUrlCreator.ADVERTISING_EVENTO, onDataFetched, true));
        } else {
            setAspettaUtente(false);
            faiIlCLick();
        }
    }

    /**
     * Passes the pending fragment to the listener, with the label "schermo intero" only for
     * NewsFragment and null for anything else. With a selected section, it also logs a MENU event,
     * which needs the activity to be a TecnoConferenceActivity. It also sets the section name as
     * the action bar title. finalFragment is cleared even when no listener is set, so the fragment
     * is discarded in that case.
     */
    public void faiIlCLick() {
        if (finalFragment != null) {
            if (onSceltaSelezionata != null) {
                String label = finalFragment.getClass().equals(NewsFragment.class) ? "schermo intero" : null;
                onSceltaSelezionata.onSceltoFrammento(finalFragment, label);
                if (sezioneSelezionata != null) {
                    ((TecnoConferenceActivity) activity).logEvent(sezioneSelezionata.getIdSezione(), idEvento, "MENU");
                    activity.getActionBar().setTitle(
                            sezioneSelezionata.getNomeSezione());
                    // The cast fails for fragments that are not SectionFragment; the exception is
                    // ignored, so those fragments still open, just without this title call.
                    try {
                        ((SectionFragment) finalFragment)
                                .setTitoloActionBar(sezioneSelezionata
                                        .getNomeSezione());
                    } catch (Exception e) {

                    }
                }
            }
            finalFragment = null;
        }
    }

    private static void tornaApp(Activity activity) {
        activity.finish();
    }

    public boolean isAspettaUtente() {
        return aspettaUtente;
    }

    public void setAspettaUtente(boolean aspettaUtente) {
        this.aspettaUtente = aspettaUtente;
    }

    /**
     * Position of the last tapped row, set at the start of onItemClick even when that tap opens
     * nothing.
     */
    public int getUltimoIndiceCliccato() {
        return ultimoIndiceCliccato;
    }

    public void setUltimoIndiceCliccato(int ultimoIndiceCliccato) {
        this.ultimoIndiceCliccato = ultimoIndiceCliccato;
    }
}
