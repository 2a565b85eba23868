/*
 * Handles taps on an event's bottom-panel section buttons, where each tapped view carries a
 * Sezione as its tag. Web sections get placeholders in their URL filled from the app code, the
 * event id and the stored user file, and are opened through an async URL task, possibly after
 * asking for a barcode. Other sections get their fragment built directly. Both paths end in
 * preparaAperturaFragment, which stores the fragment in the inherited finalFragment field and may
 * first show ads. faiIlCLick then hands the fragment to the selection listener and clears
 * finalFragment.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.AsyncOpenUrlTask;
import com.pellaTia.androidAppUtils.Async.OnOpenUrlTaskListener;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoGestoreClick;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

public class BottomPanelEventoClickListener extends BottomPanelClickListener {

    /**
     * Static, so code outside this listener can reach the pending task. When the URL needs a
     * barcode that is not yet known, the task is built but not executed here.
     */
    public static AsyncOpenUrlTask urlTask;
    Sezione sezioneSelezionata=null;
    MenuDinamicoSceltaSelezionata onSceltaSelezionata;

    /**
     *
     * @param activity activity
     * @param fragment fragment
     * @param onSceltaSelezionata listener per la scelta della sezione
     */
    public BottomPanelEventoClickListener(Activity activity, Fragment fragment,MenuDinamicoSceltaSelezionata onSceltaSelezionata){
        super(activity,fragment);
        this.onSceltaSelezionata=onSceltaSelezionata;
    }


    @Override
    public void cliccaView(View v) {
        SharedPreferences prefs=this.prefs;
        // Section ids with advertising for this event, stored under a key ending with idEvento. A
        // null set (nothing saved) is treated as no ads for any section.
        Set<String> ads = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_ADS"+idEvento, null);
        // The tapped view's tag must be a Sezione, or this cast fails.
        final Sezione sezioneSelezionata = (Sezione)v.getTag();
        final String idSezione = sezioneSelezionata.getIdSezione();
        Fragment[] _fragment={null};
        //Se deve aprire una pagina web, legge le sue informazioni prima di proseguire
        if (sezioneSelezionata.getTipoSezione()== Sezione.TipoSezione.WEB) {
            final boolean f_link_esterni= sezioneSelezionata.getF_link_esterni();
            String url= sezioneSelezionata.getUrl();
            final boolean f_check_url= sezioneSelezionata.getF_check_url();
            final boolean fRememberBarcode= sezioneSelezionata.getF_remember_barcode();
            final String barcodeMessage= sezioneSelezionata.getBarcode_message();
            try {
                // Each placeholder is replaced by a URL-encoded value; for example an idEvento of
                // "12 A" puts "12+A" in place of [ID_EVENTO].
                url=url.replace("[COD_APP]", URLEncoder.encode(codApp,"utf-8"));
                url=url.replace("[ID_EVENTO]", URLEncoder.encode(idEvento,"utf-8"));
                File fileUtente=null;
                try{
                    // A NullPointerException from the lookup is swallowed and leaves fileUtente
                    // null, so the URL takes the not-logged-in branch below.
                    fileUtente=GenericUtils.getFileUtente(activity,idEvento);
                }catch (NullPointerException e){
                }

                if(fileUtente!=null && fileUtente.exists()){
                    try {
                        WauXMLDomParser domUtente= new WauXMLDomParser(new FileInputStream(fileUtente));
                        // Only the first user item of the stored XML is read. Surname, name and
                        // email are HTML-decoded before encoding, so an entity such as &amp;
                        // reaches the URL as the plain character.
                        String idUtente=domUtente.getItemIdByIndex(0);
                        Node utenteNode=domUtente.getItem(idUtente);
                        String cognome=domUtente.getChildWithName(utenteNode,"Cognome").getTextContent();
                        cognome= Html.fromHtml(cognome).toString();
                        cognome=URLEncoder.encode(cognome,"utf-8");
                        url=url.replace("[COGNOME]",cognome);
                        String nome=domUtente.getChildWithName(utenteNode,"Nome").getTextContent();
                        nome=Html.fromHtml(nome).toString();
                        nome=URLEncoder.encode(nome,"utf-8");
                        url=url.replace("[NOME]",nome);
                        String username=domUtente.getChildWithName(utenteNode,"Email").getTextContent();
                        username=Html.fromHtml(username).toString();
                        username=URLEncoder.encode(username,"utf-8");
                        url=url.replace("[USERNAME]",username);
                    } catch (Exception e) {
                        // A parse failure is only reported; any placeholders not yet replaced stay
                        // in the URL as literal text.
                        ContainerActivity.handleException(e);
                    }

                }else{
                    // Without a user file, the name placeholders become empty and [USERNAME]
                    // becomes NO_LOGIN.
                    url=url.replace("[COGNOME]",URLEncoder.encode("","utf-8"));
                    url=url.replace("[NOME]",URLEncoder.encode("","utf-8"));
                    url=url.replace("[USERNAME]",URLEncoder.encode("NO_LOGIN","utf-8"));
                }

            } catch (UnsupportedEncodingException e) {
                ContainerActivity.handleException(e);
            }
            if (!url.toLowerCase().startsWith("http"))
                url="http://"+url;
            OnOpenUrlTaskListener openUrlTaskListener = new OnOpenUrlTaskListener() {
                @Override
                protected void goToWebPageFragment(String finalUrl) {
                    // Called back by the URL task with the resolved address; the web fragment then
                    // goes through the same ads check as any other section.
                    WebPageFragment webPageFragment= new WebPageFragment (finalUrl);
                    webPageFragment.setBarcodeMessage(barcodeMessage);
                    webPageFragment.setFRememberBarcode(fRememberBarcode);
                    webPageFragment.setErrorMessage(Html.fromHtml(sezioneSelezionata.getError_message()).toString());
                    preparaAperturaFragment(ads != null && ads.contains(idSezione),sezioneSelezionata,idSezione,webPageFragment);
                }

            };
            urlTask =new AsyncOpenUrlTask(activity,url,f_link_esterni, f_check_url, sezioneSelezionata,
                    fRememberBarcode, barcodeMessage,openUrlTaskListener);
            // A [BARCODE] URL needs a scanned code. With remember enabled, a code saved under a
            // key built from the event id and the full URL is passed to the task through setUrl
            // and the task runs. Otherwise the scanner activity is started and the task is not run
            // here.
            if(url.contains("[BARCODE]")){
                if(fRememberBarcode){
                    String barcode = prefs.getString("com.pellaTia.apptc20.BARCODE." + idEvento + "." + url, "");
                    // An empty string is the default returned when no barcode was saved for this
                    // event and URL.
                    if("".equals(barcode)){
                        GenericUtils.getBarcodeActivity(activity, barcodeMessage);
                    }else{
                        urlTask.setUrl(barcode);
                        new TaskRunner().executeAsync(urlTask);
                    }
                }else{
                    GenericUtils.getBarcodeActivity(activity, barcodeMessage);
                }
            }else{
                new TaskRunner().executeAsync(urlTask);
            }


        }else{
            //Se non va al web crea il fragment direttamente
            _fragment[0] = MenuDinamicoGestoreClick.getFragment(activity, prefs, idEvento, codApp, sezioneSelezionata, onSceltaSelezionata);
            // For non-web sections the fragment is built synchronously; a null result stops inside
            // preparaAperturaFragment without opening anything.
            preparaAperturaFragment(ads != null && ads.contains(idSezione),sezioneSelezionata,idSezione,_fragment[0]);
        }

    }

    /**
     * Stores the section even when the fragment is null, so faiIlCLick later reads the latest
     * tapped section. With ads, the advertising XML is fetched asynchronously and the click
     * completes only from its callback.
     */
    private void preparaAperturaFragment(boolean ads,final Sezione sezioneSelezionata,final String idSezione,Fragment finalFragment){
        this.sezioneSelezionata=sezioneSelezionata;
        if(finalFragment==null) return;
            this.finalFragment=finalFragment;
            if(ads){
                AbstractOnDataFetchedWithContext<File> adsListener= new AbstractOnDataFetchedWithContext<File>(activity) {
                    @Override
                    public void setDataInPageWithResult(File file) {
                        if(file!=null){
                            try {
                                WauXMLDomParser adsParser= new WauXMLDomParser(new FileInputStream(file));
                                // Filters the ads by DataInizio and DataFine and by MenuId equal
                                // to this section id. A non-empty result starts AdsActivity for
                                // result from panelFragment; otherwise the click proceeds at once.
                                adsParser.filterTwoDates("DataInizio", "DataFine","MenuId", idSezione);
                                if(adsParser.getItemsLength()>0){
                                    Intent intent= new Intent(context,AdsActivity.class);
                                    intent.putExtra("item", idSezione);
                                    intent.putExtra("tipo", XmlUrlCreator.ADVERTISING_EVENTO);
                                    panelFragment.startActivityForResult(intent, 0);
                                }else {
                                    faiIlCLick();
                                }
                            } catch (Exception e) {
                                // A file that fails to parse is deleted, so a later tap downloads
                                // it again; the section does not open on this failure.
                                file.delete();
                                ContainerActivity.handleException(e);
                            }
                        }else{
                            // A null file means the download failed: only an error dialog is
                            // shown, and the section does not open.
                            new AlertDialog.Builder(context)
                                    .setNeutralButton(context.getString(R.string.dialog_ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick (DialogInterface dialog,int which){
                                                }
                                            })
                                    .setMessage(context.getString(R.string.errore_download)).create().show();
                        }


                    }

                };
                new TaskRunner().executeAsync(new AsyncOnlineFinder(activity,XmlUrlCreator.ADVERTISING_EVENTO,adsListener,true));
            }else{
                faiIlCLick();
            }
    }

    /**
     * Listener per il click di attesa degli ADS
     */
    @Override
    public void faiIlCLick() {
        // finalFragment is cleared at the end of this block, so a second call without a new tap
        // does nothing.
        if(finalFragment!=null) {
            // Without a selection listener nothing is shown, but finalFragment is still cleared.
            // The activity must be a TecnoConferenceActivity for the event log call.
            if(onSceltaSelezionata!=null){
                ((TecnoConferenceActivity)activity).logEvent(sezioneSelezionata.getIdSezione(), idEvento, "MENU");
                String etichetta=null;
                // NewsFragment is the only class labelled for full screen; other fragments pass a
                // null label.
                if(finalFragment.getClass().equals(NewsFragment.class))
                    etichetta="schermo intero";
                onSceltaSelezionata.onSceltoFrammento(finalFragment,etichetta);
                //Metti l'icona nella barra
                if (sezioneSelezionata != null) {
                    // The title and icon updates assume a ContainerActivity and a SectionFragment.
                    // Any failure here, including a failed cast, is printed and ignored after the
                    // fragment has already been shown.
                    try{

                        activity.getActionBar().setTitle(Html.fromHtml(sezioneSelezionata.getNomeSezione()).toString());
                        Drawable d=MenuBottoniViewCreator.getButtonIcon("HOME_vuota",activity);
                        d.getConstantState().newDrawable().setColorFilter(coloreP, PorterDuff.Mode.SRC_IN);
                        ((ContainerActivity)activity).getIconaSezione().setImageDrawable(d);
                        ((SectionFragment)finalFragment).setTitoloActionBar(sezioneSelezionata.getNomeSezione());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            // Clearing the field makes each stored fragment open at most once.
            finalFragment=null;
        }
    }

    /**
     * Metodo che chiude e torna all'app Android
     */
    private void tornaApp(){
        activity.finish();

    }



}
