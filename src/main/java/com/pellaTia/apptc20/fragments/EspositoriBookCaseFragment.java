/*
 * Shows a set of exhibitor cards in a bookcase grid and opens the chosen card. The card nodes must
 * be set through setSchedeList before onResume, because onResume builds the adapter and click
 * handling only when that list is present. Each cell shows a cover bitmap if one is cached.
 * Otherwise it shows the card title on the theme background and starts a download, whose result is
 * stored in the shared copertine map and then drawn into the cell. A click opens an exhibitor
 * detail, a web page, the system browser or a photo gallery, depending on vediFoto and the card's
 * fields. The host activity must implement OnRowSelectedListener and, for the click path, be a
 * TecnoConferenceActivity.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.fotoManager.PhotoGalleryActivity;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import customViews.BookCaseView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EspositoriBookCaseFragment extends Fragment {

    /**
     * Host activity, captured in onAttach; it receives the fragment chosen on a click.
     */
    protected OnRowSelectedListener mCallback;
    /**
     * Cover cache keyed by the CopertinaUID text, kept across onResume calls. A null value records
     * a file that could not be decoded, so its cell stays on the text layout without downloading
     * again.
     */
    private HashMap<String,Bitmap> copertine;
    private NodeList schedeList;
    /**
     * When true, a click opens the photo gallery for the card instead of its detail.
     */
    private boolean vediFoto=false;
    



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast with a clearer message if the host cannot receive item selections.
            this.mCallback = (OnRowSelectedListener)context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnRowSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.espositori_schede_gridview, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "com.pellaTia.apptc20", Context.MODE_PRIVATE);
        String idEvento= prefs.getString("com.pellaTia.apptc20.ID_EVENTO",null);
        // The multi-event marker is stored under the key suffix "0", so the lookups below use that
        // suffix.
        if("appMULTI".equals(idEvento)) {idEvento="0";}
        // Each colour falls back from the event-specific key to the appMULTI key, then to the
        // system light background. verdino is the title background in text-only cells and verdone
        // is the title colour.
        final int verdino=prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento,
                prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
                        getActivity().getResources().getColor(
                                android.R.color.background_light)));
        final int verdone=prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
                        getActivity().getResources().getColor(
                                android.R.color.background_light)));
        // Without a card list, the grid is left without an adapter or click listener.
        if(schedeList!=null){
            final WauXMLDomParser parser= new WauXMLDomParser(schedeList,null,null, (String)null);
            HashMap<Integer, String> mapToFields=new HashMap<Integer, String>();
            int id=R.id.espositori_scheda_title;
            mapToFields.put(id, "Titolo");
            // The cache is created only once, so covers downloaded earlier are reused when the
            // fragment resumes.
            if(copertine==null){copertine=new HashMap<String, Bitmap>();}
            final WauXMLAdapter adapter=new WauXMLAdapter(getActivity(),R.layout.espositori_scheda_item_layout,mapToFields,parser) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v= super.getView(position, convertView, parent);
                    final TextView tv=(TextView)v.findViewById(R.id.espositori_scheda_title);
                    tv.setTextColor(verdone);
                    final ImageView iv=(ImageView)v.findViewById(R.id.espositori_scheda_copertina);
                    Node item=parser.getItem(parser.getItemIdByIndex(position));
                    final Node copertin = parser.getChildWithName(item,"CopertinaUID");
                    // Tags the recycled ImageView with the cover it should show, so a late
                    // download for another row can tell that the view was reused.
                    iv.setTag(copertin!=null ? copertin.getTextContent() : null);
                    Node title=parser.getChildWithName(item,  "Titolo");
                    final Node txtNode=title;
                    Spanned spanned= Html.fromHtml(title.getTextContent());
                    tv.setText(spanned.toString());
                    // A missing or empty CopertinaUID means no cover, so the title text is shown.
                    if(copertin!=null && !"".equals(copertin.getTextContent())){
                        final String urlCopertina=copertin.getTextContent();
                        if(copertine.containsKey(urlCopertina)){
                            Bitmap pic=copertine.get(urlCopertina);
                            // A key that maps to null means a decode failed earlier, so the title
                            // text is shown.
                            if(copertine.get(urlCopertina)!=null){
                                popolaImmagine(tv, iv, pic);
                            }else{
                                popolaTesto(verdino, tv, iv, txtNode);
                            }
                        }else {
                            // Shows the title as a placeholder while the cover is fetched.
                            popolaTesto(verdino, tv, iv, txtNode);
                            final AbstractOnDataFetchedWithContext<File> listener = new AbstractOnDataFetchedWithContext<File>(getActivity()
                            ) {
                                @Override
                                public void setDataInPageWithResult(File aFile) {
                                    // A null file leaves nothing in the cache, so the next getView
                                    // for this cover tries again.
                                    if (aFile != null) {
                                        Bitmap pic = BitmapFactory.decodeFile(aFile.getAbsolutePath());
                                        // Caches the bitmap even when this view has moved to
                                        // another row, so the cover is reused when its row
                                        // returns.
                                        copertine.put(urlCopertina, pic);
                                        if (!urlCopertina.equals(iv.getTag())) {
                                            return;
                                        }
                                        if(pic!=null) {
                                            popolaImmagine(tv, iv, pic);
                                        }else{
                                            popolaTesto(verdino, tv, iv, txtNode);
                                        }
                                    }
                                }
                            };
                            // The cover UID becomes a relative path under the app's files
                            // directory.
                            String percorsoLocale = getContext().getFilesDir().getAbsolutePath()
                                    +File.separator+urlCopertina;
                            // Skips the download when the resolved path leaves the files
                            // directory, for example a UID such as "../x".
                            if (!isInsideFolder(getContext().getFilesDir(), new File(percorsoLocale))) {
                                popolaTesto(verdino, tv, iv, txtNode);
                                return v;
                            }
                            TaskRunner runner = new TaskRunner();
                            String url = getActivity().getResources().getString(
                                    R.string.indirizzo)+ StringUtils.getServerResourceCompletePath(Html.fromHtml(urlCopertina).toString(), StringUtils.FileType.Image);
                            runner.executeAsync(
                                    new AsyncOnlineFinder(getContext(), percorsoLocale, url, listener, false));


                        }
                    }else {
                        popolaTesto(verdino, tv, iv, txtNode);
                    }
                    return v;
                }


                @Override
                public boolean isEnabled(int position) {
                    // Cards flagged SoloLocandina are disabled, so they show only their cover and
                    // do not respond to clicks.
                    Node solo = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "SoloLocandina");
                    boolean soloLocandina=false;
                    if (solo != null) {
                        soloLocandina=StringUtils.string2logic(solo.getTextContent());
                    }
                    return super.isEnabled(position) && !soloLocandina;
                }


                // Text layout: title visible on the background colour, image hidden.
                public void popolaTesto(int verdino, TextView tv, ImageView iv, Node txtNode) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setBackgroundColor(verdino);
                    tv.setText(Html.fromHtml(txtNode.getTextContent()).toString());
                    iv.setVisibility(View.GONE);
                }


                // Image layout: cover visible, title hidden.
                public void popolaImmagine(TextView tv, ImageView iv, Bitmap pic) {
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageBitmap(pic);
                    tv.setVisibility(View.GONE);
                }


            };
            ((BookCaseView)getView().findViewById(R.id.espositori_bookcase_view)).setAdapter(adapter);
            ((BookCaseView)getView().findViewById(R.id.espositori_bookcase_view)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                    if(!vediFoto){
                        // This reads the card at pos straight from schedeList, while the adapter
                        // looks it up through the parser's index.
                        Node solose = parser.getChildWithName(schedeList.item(pos),"SoloLocandina");
                        boolean solo=true;
                        // solo is true when the card may be opened: either SoloLocandina is absent
                        // or it reads as false.
                        if(solose!=null)solo=!StringUtils.string2logic(solose.getTextContent());
                        if(solo){

                            Node descrizioneNode = parser.getChildWithName(schedeList.item(pos),"Descrizione");
                            String descrizione="";
                            if(descrizioneNode!=null) descrizione=descrizioneNode.getTextContent();
                            Node externalDesc=parser.getChildWithName(schedeList.item(pos),"LinkEsternoDescrizione");
                            boolean speciale=false;
                            if(externalDesc!=null){
                                speciale=StringUtils.string2logic(externalDesc.getTextContent());
                            }
                            BasicFragment frag;
                            // The prefix check ignores case, so both http and https descriptions
                            // count as links.
                            if(descrizione.toUpperCase().startsWith("http".toUpperCase())){
                                // A link marked LinkEsternoDescrizione opens in an external app,
                                // with no in-app navigation and no logged event.
                                if(speciale){
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(descrizione));
                                    startActivity(intent);
                                    return;
                                }
                                frag=new WebPageFragment(descrizione,true);
                            }else{
                                frag=new EspositoreDettaglioFragment();
                                ((EspositoreDettaglioFragment) frag).setSchedaNode(schedeList.item(pos));

                            }
                            SharedPreferences prefs = getActivity().getSharedPreferences(
                                    "com.pellaTia.apptc20", Context.MODE_PRIVATE);
                            // Unlike onResume, a missing event id is logged as an empty string.
                            String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
                            Node idNode = parser.getChildWithName(schedeList.item(pos),"Id");
                            String id="";
                            if(idNode!=null){id=idNode.getTextContent();}
                            ((TecnoConferenceActivity)getActivity()).logEvent(id,idEvento, "ESPOSITORE",1);
                            mCallback.onFragmentItemSelected(frag,getId(),null);
                        }

                    }else{
                        Intent intent = new Intent(getActivity(), PhotoGalleryActivity.class);
                        // The gallery roll id is the text of the card node's first attribute, and
                        // tipo "E" tells the gallery which kind of roll it is.
                        intent.putExtra("idRoll",schedeList.item(pos).getAttributes().item(0).getTextContent());
                        intent.putExtra("tipo","E");
                        startActivity(intent);
                    }
                }
            });
        }
    }

    public NodeList getSchedeList() {
        return schedeList;
    }

    public void setSchedeList(NodeList schedeList) {
        this.schedeList = schedeList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setVediFoto(boolean vediFoto) {
        this.vediFoto = vediFoto;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * rejects the base itself and sibling folders that share its prefix, for example /files2/x
     * against /files. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


}
