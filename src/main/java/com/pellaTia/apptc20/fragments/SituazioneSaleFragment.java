/*
 * Shows a room-status list that polls the server every ten seconds while the screen is resumed.
 * onResume starts a main-looper Handler whose runnable calls caricaDati and then schedules itself
 * again; onPause removes the pending runnable. caricaDati downloads XML for the current event and
 * parses it into a WauXMLDomParser keyed on _V_NOME_SALA. The first non-empty result creates a
 * RelazioniPreferiteAdapter, and later results swap the parser inside that same adapter. A row tap
 * packs the row's fields into a Bundle for RelazioneSpecificaFragment and hands the fragment to
 * the host through mCallback.
 */
package com.pellaTia.apptc20.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.RelazioniPreferiteAdapter;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SituazioneSaleFragment extends SectionFragment {

    /**
     * Delay between polls, in milliseconds.
     */
    private static final long INTERVALLO_REFRESH = 10000;
    /**
     * Becomes true once the first non-empty result has created the adapter; later polls only
     * replace its data.
     */
    private boolean adapterSet = false;
    private Runnable timerRunnable;
    private Handler timerHandler;
    private SharedPreferences prefs;
    private String idEvento;
    private int verdone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are loaded only once per instance; the event id and main colour are reread
        // on every onCreate.
        if (prefs==null)
            prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", 0);
        idEvento = StringUtils.getIdEvento(prefs);
        // Main event colour with the same fallback chain as the base class; it is passed to the
        // detail screen under "verdone".
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh handler and runnable are made on each resume. Because the runnable reposts
        // itself after every load, loads repeat every INTERVALLO_REFRESH ms until onPause removes
        // it.
        timerHandler = new Handler(Looper.getMainLooper());
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                caricaDati();
                timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
            }
        };

        // The first load starts almost at once, 1 ms after resume.
        timerHandler.postDelayed(timerRunnable, 1);
    }

    @Override
    public void onPause() {
        super.onPause();

        timerHandler.removeCallbacks(timerRunnable);
    }

    public void caricaDati() {
        new UrlConnectionTask<WauXMLDomParser>(getActivity()) {

            @Override
            protected WauXMLDomParser processResponse(InputStream response) {
                try {
                    String[] children = {"_V_NOME_SALA"};
                    return new WauXMLDomParser(children, response, null, null);
                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(WauXMLDomParser result) {
                super.onPostExecute(result);

                if (result == null)
                    return;

                // An empty result shows the unavailable message and leaves any adapter already set
                // untouched.
                if (result.getItemsLength() == 0) {
                    View view = getView();
                    if (view!=null) {
                        view.findViewById(R.id.txt_lista_vuota).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.txt_lista_vuota)).setText("La situazione sale non \u00e8 al momento disponibile");
                    }
                } else {
                    // The fragment may have been detached by the time the response arrives; in
                    // that case nothing is updated.
                    if (getActivity() == null)
                        return;
                    String[] children = null;

                    // The same key list is given to the adapter together with relazione_header,
                    // the header view id.
                    children = new String[]{"_V_NOME_SALA"};

                    HashMap<Integer, String> binding = new HashMap<Integer, String>();
                    binding.put(R.id.titolo_relazione, "_TITOLO");
                    binding.put(R.id.cognome_relatore, "_V_COGNOME");
                    binding.put(R.id.nome_relatore, "_V_NOME");
                    HashMap<Integer, String> bindingImm = null;
                    // Speaker images are bound only when the deviceName resource is not "PHONE";
                    // on phones bindingImm stays null.
                    if (!getActivity().getResources().getString(R.string.deviceName).equals("PHONE")) {
                        bindingImm = new HashMap<Integer, String>();
                        bindingImm.put(R.id.img_relatore, "URL");
                    }

                    try {
                        // Later polls put the new parser into the existing adapter and post
                        // notifyDataSetChanged to the UI thread.
                        if(adapterSet){
                            final RelazioniPreferiteAdapter adapter = (RelazioniPreferiteAdapter)getListAdapter();
                            adapter.setParser(result);
                            getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                        }else{
                            RelazioniPreferiteAdapter adapter = new RelazioniPreferiteAdapter(getActivity(), R.layout.relazione_list_item, binding, bindingImm, idEvento, result, children, R.id.relazione_header, true);
                            setListAdapter(adapter);
                            adapterSet = true;
                        }
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }.execute(getActivity().getResources().getString(R.string.indirizzo) + "relazioni.do?fun=getAll" + "&sprq=SITUAZIONESALA&_V_ID_EVENTO=" + idEvento);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        RelazioneSpecificaFragment fragment = new RelazioneSpecificaFragment();

        WauXMLAdapter adapter = (WauXMLAdapter) getListAdapter();
        // Fields that come back as the text "null" become empty. Example: if both name fields are
        // "null", relatore is a single space. Only the surname is stripped of HTML.
        String cognome = Html.fromHtml(adapter.getItemAttributeValue(position, "_V_COGNOME")).toString();
        if (cognome.equals("null")) cognome = "";
        String nome = adapter.getItemAttributeValue(position, "_V_NOME");
        if (nome.equals("null")) nome = "";

        Bundle bundle = new Bundle();
        bundle.putString("relatore", cognome + " " + nome);

        // data and orario are always sent as a single space from this screen.
        bundle.putString("data", " ");
        bundle.putString("orario", " ");

        String titolo = adapter.getItemAttributeValue(position, "_TITOLO");
        if (titolo.equals("null")) titolo = "";
        bundle.putString("titolo", titolo);

        String sala = adapter.getItemAttributeValue(position, "_V_NOME_SALA");
        if (sala.equals("null")) sala = "";
        bundle.putString("sala", sala);

        String idRelazione = adapter.getItemAttributeValue(position, "_ID_RELAZIONE");
        bundle.putString("id_relazione", idRelazione);

        bundle.putInt("verdone", (int) verdone);

        // haAtto is true only when _F_ATTOONLINE is exactly "30", and only then is idRelazioneOld
        // added.
        boolean haAtto = "30".equals(adapter.getItemAttributeValue(position, "_F_ATTOONLINE"));
        bundle.putBoolean("haAtto", haAtto);
        if (haAtto) {
            String idRelazioneOld = adapter.getItemAttributeValue(position, "_ID_RELAZIONE_OLD");
            bundle.putString("idRelazioneOld", idRelazioneOld);
        }

        String abstractPath = adapter.getItemAttributeValue(position, "_ABSTRACT_PATH");
        if (abstractPath.equals("null")) abstractPath = "";
        bundle.putString("abstractPath", abstractPath);

        // Expects the row view's tag to be a String array with the image path at index 0 and the
        // image URL at index 1.
        String[] vettore = (String[]) v.getTag();
        String urlImmagine = vettore[1];
        bundle.putString("url", urlImmagine);
        String imgPath = vettore[0];
        bundle.putString("path", imgPath);

        fragment.setArguments(bundle);

        // Passes this fragment's own id so the host knows which container the new fragment comes
        // from.
        mCallback.onFragmentItemSelected(fragment, getId(), null);
    }
}
