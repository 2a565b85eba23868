/*
 * Lists the photo rolls of the current event and lets the user add, rename or delete them.
 * caricaDati runs FotoManagerFileFinder in the background, parses the XML file it delivers with a
 * WauXMLDomParser sorted by type then title, and turns the items into the lista rows shown by a
 * HashMapAdapter. Edits go through modificaRullino, which asks for a title, and then
 * applicaModificaRullino, which calls a server URL and, when the reply reports success, patches
 * lista in place instead of reloading. The parserRoll and lista from the last load are reused by
 * the click handler to find the node behind a tapped row.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.EspositoriBookCaseFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RollListFragment extends ListFragment {
    /**
     * These three values choose which server URL applicaModificaRullino builds and how it patches
     * lista afterwards; any value other than insert or edit is treated as delete.
     */
    private final String TIPO_INSERT ="insert";
    private final String TIPO_EDIT ="edit";
    private final String TIPO_DELETE ="delete";
    /**
     * Rows shown in the list, one map per roll with the keys _TITOLO, ThumbSrc, id and tipo; edits
     * patch it by position and then notify the adapter.
     */
    ArrayList<HashMap<String, String>> lista;
    private WauXMLDomParser parserRoll;
    private OnRowSelectedListener mCallback;
    final ArrayList<ArrayList<HashMap<String,String>>> elencoRullini= new ArrayList<ArrayList<HashMap<String,String>>>();
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Event id read in onCreate and used in every server URL and in the key for looking up a node
     * in parserRoll.
     */
    private String idEvento;

    public RollListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnRowSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnRowSelectedListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Falls back to an empty string when no event was stored, and the value appMULTI is
        // replaced by "0" before any use.
        idEvento=getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).
                getString("com.pellaTia.apptc20.ID_EVENTO","");
        if("appMULTI".equals(idEvento)){
            idEvento="0";
        }
        getActivity().getActionBar().setTitle("Foto Manager");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering here, once the list view exists, lets a long press open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Rows whose view tag is "E" get no menu, so edit and delete are only offered for the
        // other row types.
        if(!(info.targetView.getTag().equals("E"))){
            super.onCreateContextMenu(menu, v, menuInfo);
            getActivity().getMenuInflater().inflate(R.menu.roll_context_menu, menu);
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId=item.getItemId();
        if(itemId==R.id.action_edit){
            // The adapter's item id for the row becomes the roll id, and the position is kept so
            // the server reply can replace that row in lista.
            modificaRullino(TIPO_EDIT, Long.toString(info.id),info.position);
            return true;
        }
        if(itemId==R.id.action_delete){
            try {
                // Delete needs no title, so the dialog is skipped and null is passed as titolo.
                applicaModificaRullino(TIPO_DELETE, Long.toString(info.id), null,info.position);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.sectionlist_layout, null);
        // Starts the background load; the adapter is only set later, when the finder delivers the
        // XML file.
        caricaDati();
        mSwipeRefreshLayout=(SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorScheme(R.color.grigino, R.color.grigione, android.R.color.background_dark, R.color.grigione);
        // Read once here, so a subclass that overrides getRefreshingEnabled decides whether
        // swipe-to-refresh is possible.
        mSwipeRefreshLayout.setEnabled(getRefreshingEnabled());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            public void onRefresh() {
                refreshContent();
                Log.d("SECTION_FRAGMENT", "on refresh");
            }
        });
        return view;
    }

    protected void refreshContent() {
        caricaDati();
        // The spinner is cleared at once, while the load started by caricaDati carries on and
        // replaces the adapter when it finishes.
        mSwipeRefreshLayout.setRefreshing(false);
    }
    private void caricaDati(){
        FotoManagerFileFinder asip = new FotoManagerFileFinder(getActivity()) {
            @Override
            protected void onPostExecute(File xml){
                super.onPostExecute(xml);
                // A null file leaves the current adapter and list unchanged.
                if(xml!=null){
                    try {
                        final String[] listaChild={"_TITOLO","ThumbSrc"};
                        final String[] campiDaConfrontare={"_V_TIPO","_TITOLO"};
                        // The compare fields are passed in this order, so in parserCompareItems
                        // index 0 holds _V_TIPO and index 1 holds _TITOLO.
                        parserRoll= new WauXMLDomParser(campiDaConfrontare,new FileInputStream(xml),true) {
                            @Override
                            public ArrayList<HashMap<String, String>> getAllItemsRequestedChildren(String[] children) {
                                ArrayList<HashMap<String,String>> risultato= new ArrayList<HashMap<String,String>>();
                                // Walks the sorted map by index and turns each entry key back into
                                // its DOM node; a missing child is stored as a single space, so
                                // every requested key is present in every row.
                                for(int i=0;i<sortedItems.size();i++){
                                    HashMap<String,String> riga= new HashMap<String,String>();
                                    Map.Entry entry=(Map.Entry) getSortedItems().entrySet().toArray()[i];
                                    Node item=items.item(getItemIndexById((String) entry.getKey()));
                                    for(String child:children){
                                        Node nodo=getChildWithName(item, child);
                                        riga.put(child, nodo!=null ? nodo.getTextContent() : " ");
                                    }
                                    // item ids are built as id#evento#tipo
                                    String[] parti=getItemId(item).split("#");
                                    // For a key such as 12#0#R, id becomes 12 and tipo becomes R,
                                    // and the event part is dropped.
                                    riga.put("id", parti[0]);
                                    riga.put("tipo", parti[2]);
                                    risultato.add(riga);
                                }
                                return risultato;
                            }

                            @Override
                            protected int parserCompareItems(String[] item1, String[] item2) {
                                // descending on the type, then ascending on the title
                                int confronto=item1[0].compareToIgnoreCase(item2[0])*-1;
                                // Example: types R and E compare positive, and the sign flip makes
                                // that negative, so R rows sort before E rows; only equal types
                                // fall through to the title.
                                if(confronto==0){
                                    confronto=item1[1].compareToIgnoreCase(item2[1]);
                                }
                                // Equal type and title give -1 instead of 0, so no pair of items
                                // ever compares as equal.
                                return confronto!=0 ? confronto : -1;
                            }
                        };
                        // Sorting has to come first, because getAllItemsRequestedChildren reads
                        // the sorted items.
                        parserRoll.sort();
                        lista= parserRoll.getAllItemsRequestedChildren(listaChild);
                        HashMap<Integer,String> map= new HashMap<Integer,String>();
                        map.put(R.id.eventi_item_txt,"_TITOLO");
                        HashMap<Integer,String> map1= new HashMap<Integer,String>();
                        map1.put(R.id.eventi_item_img,"ThumbSrc");
                        // Each row binds _TITOLO to the text view and ThumbSrc to the image view.
                        setListAdapter(new HashMapAdapter(lista,context,R.layout.eventilistitemlayout,map,map1) {});
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        asip.execute("FOTO_MANAGER");
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only into an empty menu, so items the activity has already added are not added
        // a second time.
        if(menu.size()==0){
            getActivity().getMenuInflater().inflate(R.menu.actionbar_menu_nosub, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of super is returned even when the add action is handled here.
        boolean result=super.onOptionsItemSelected(item);
        if(item.getItemId()==R.id.action_add){
            // A new roll has no id yet, and the position is ignored because an insert always puts
            // the new row at the top of lista.
            modificaRullino(TIPO_INSERT, null,0);
        }
        return result;
    }
    /**
     * Shows a one-field dialog and, on OK, passes the typed title (which may be empty) to
     * applicaModificaRullino; closing the dialog any other way sends no request.
     */
    private void modificaRullino(final String tipo,final String id,final int posizione){
        final EditText tv=new EditText(getActivity());
        AlertDialog inputNome=new AlertDialog.Builder(getActivity())
                .setTitle("Inserisci il nome del rullino")
                .setView(tv)
                .setPositiveButton( "OK", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which) {
                        String titolo=tv.getText().toString();
                        try{
                            applicaModificaRullino(tipo, id, titolo,posizione);
                        }catch(UnsupportedEncodingException e){
                            e.printStackTrace();
                        }
                    }})
                .create();
        inputNome.show();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter's item id, idEvento and the row's tipo rebuild the same key the parser gave
        // the node.
        String itemId=Long.toString(((HashMapAdapter)getListAdapter()).getItemId(position));
        final Node selezionato=parserRoll.getItem(itemId+"#"+idEvento+"#"+lista.get(position).get("tipo"));
        if("E".equals(lista.get(position).get("tipo"))){
            Node sched=parserRoll.getChildWithName(selezionato, "Schede");
            NodeList schedList=sched!=null ? sched.getChildNodes() : null;
            // With no Schede child, or at most one child node, the item opens straight in the
            // gallery; otherwise the host activity is asked to show a bookcase fragment listing
            // those schede.
            if(schedList==null || schedList.getLength()<=1){
                Intent intento= new Intent(getActivity(), PhotoGalleryActivity.class);
                intento.putExtra("idRoll",lista.get(position).get("id"));
                intento.putExtra("tipo", lista.get(position).get("tipo"));
                startActivity(intento);
            }else{
                EspositoriBookCaseFragment newFrag= new EspositoriBookCaseFragment();
                newFrag.setSchedeList(schedList);
                newFrag.setVediFoto(true);
                mCallback.onFragmentItemSelected(newFrag, getId(),null);
            }
        }else{
            // Rows of any type other than E always open the gallery, with the roll id and tipo
            // passed as extras.
            Intent intento= new Intent(getActivity(), PhotoGalleryActivity.class);
            intento.putExtra("idRoll",lista.get(position).get("id"));
            intento.putExtra("tipo", lista.get(position).get("tipo"));

            startActivity(intento);
        }
    }

    /**
     * Builds the insert, edit or delete URL and sends it with UrlConnectionTask. Titles are
     * URL-encoded as UTF-8 and each + is turned into %20, so Roll 1 becomes Roll%201.
     */
    private void applicaModificaRullino(final String tipo,final String id,final String titolo,final int posizione) throws UnsupportedEncodingException{
        String url;
        if(tipo.equals(TIPO_INSERT))
            url=FotoManagerUrlGetter.getInsertRollUrl(getActivity(),idEvento,URLEncoder.encode(titolo, "UTF-8").replace("+", "%20"));
        else
            if(tipo.equals(TIPO_EDIT))
                url=FotoManagerUrlGetter.getEditRollUrl(getActivity(), idEvento, URLEncoder.encode(titolo, "UTF-8").replace("+", "%20"), id);
            else
                url=FotoManagerUrlGetter.getDeleteRollUrl(getActivity(), idEvento, id);

        new UrlConnectionTask<String>(getActivity()){
            @Override
            protected String processResponse(InputStream is) {
                try{
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined with a newline, so the reply can be searched as a single
                    // string in onPostExecute.
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                        sb.append('\n');
                    }
                    return sb.toString();
                }catch(Exception e){
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(String xml){
                super.onPostExecute(xml);
                if(xml!=null){
                    // 18 is the length of the message opening tag together with its CDATA marker,
                    // so the text starts right after it; for example, a tag found at 40 gives a
                    // message starting at 58. With no such tag, p1 and p2 stay -1 and the message
                    // is empty.
                    int p1=xml.indexOf("<message><![CDATA[");
                    int p2=p1<0 ? -1 : xml.indexOf("]",p1+18);
                    String message=p2<0 ? "" : xml.substring(p1+18,p2);
                    if(message.contains("successo")){
                        // 19 is the length of the _ID_ROLL opening tag with its CDATA marker, and
                        // the id runs up to the next ].
                        p1=xml.indexOf("<_ID_ROLL><![CDATA[")+19;
                        p2=xml.indexOf("]",p1);
                        String idRoll= xml.substring(p1, p2);
                        HashMap<String,String> map= new HashMap<String,String>();
                        // New rolls go to the top as type R with an empty thumbnail, edits replace
                        // the row at posizione with a map of the same shape, and deletes remove
                        // that row.
                        if(tipo.equals(TIPO_INSERT)){
                            map.put("_TITOLO", titolo);
                            map.put("ThumbSrc", "");
                            map.put("id", idRoll);
                            map.put("tipo", "R");
                            lista.add(0,map);
                        }else
                            if(tipo.equals(TIPO_EDIT)){
                                map.put("_TITOLO",titolo);
                                map.put("ThumbSrc", "");
                                map.put("id", idRoll);
                                map.put("tipo", "R");
                                lista.set(posizione, map);
                            }else{
                                lista.remove(posizione);
                            }
                        ((HashMapAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                }
            }
        }.execute(url);
    }
    /**
     * Subclasses can override this to turn swipe-to-refresh off.
     */
    protected boolean getRefreshingEnabled(){
        return true;
    }
}
