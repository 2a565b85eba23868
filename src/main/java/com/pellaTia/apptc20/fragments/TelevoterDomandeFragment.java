/*
 * Shows the questions of one televoting session, whose code arrives in the "sessione" argument.
 * Each onResume sets the title and calls caricaDati, which fetches that session in the background
 * and parses it into a WauXMLDomParser. The parser feeds a WauXMLAdapter whose rows are greyed and
 * disabled when the risposta field reads as true through StringUtils.string2logic. A null or empty
 * result shows a dialog that leaves the screen. Tapping a row that is not greyed opens
 * TelevoterRisposteFragment for that question, and pull-to-refresh reruns the same load.
 */
package com.pellaTia.apptc20.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncOnlyOnlineFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.InputStream;
import java.util.HashMap;

public class TelevoterDomandeFragment extends SectionFragment {
    /**
     * Session code taken from the arguments in onResume, so it is set before caricaDati builds the
     * URL; it is also shown in the title and passed on as "codSessione".
     */
    private String idSessione;
    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getArguments();
        idSessione = (String) bundle.get("sessione");
        getActivity().getActionBar().setTitle(getResources().getString(R.string.sessione_voto) + " - " + idSessione);
        // Loading here rather than in onCreateView refetches the list each time the fragment comes
        // back to the front, for example after returning from the answer screen.
        caricaDati();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(1);
        return view;
    }
    private void caricaDati() {
        // Receives whatever processResponse below returned: a parser on success, or null when
        // parsing threw.
        AbstractOnDataFetchedWithContext<Object> fetched = new AbstractOnDataFetchedWithContext<Object>(getActivity()) {
            @Override
            public void setDataInPageWithResult(Object datas) {
                if (datas != null) {
                    try {
                        WauXMLDomParser parser = (WauXMLDomParser) datas;
                        if (parser.getItemsLength() > 0) {
                            // Pairs each row view id with the name of an item field whose text the
                            // adapter shows in that view.
                            HashMap<Integer, String> labelsMap = new HashMap<>();
                            labelsMap.put(R.id.numero, "OrdineUmano");
                            labelsMap.put(R.id.domanda, "Testo");
                            labelsMap.put(R.id.risposta, "HaRisposta");
                            WauXMLAdapter adapter = new WauXMLAdapter(context, R.layout.televoter_domanda_list_item, labelsMap, parser) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    // The superclass fills the row first; the risposta text it
                                    // sets is then read back to decide how the row looks.
                                    View listItem = super.getView(position, convertView, parent);
                                    String str = "";
                                    TextView tv = (TextView) listItem.findViewById(R.id.risposta);
                                    str = tv.getText().toString();
                                    // True means the row is shown disabled and grey; false
                                    // restores the row's original look.
                                    boolean invisibile = StringUtils.string2logic(str);
                                    // Rows are recycled, so the default look is kept on the row
                                    // when first seen and restored for unanswered questions.
                                    TextView domanda = (TextView) listItem.findViewById(R.id.domanda);
                                    if (listItem.getTag(R.id.domanda) == null) {
                                        Drawable sfondo = listItem.getBackground();
                                        listItem.setTag(R.id.domanda, domanda.getTextColors());
                                        listItem.setTag(R.id.risposta, sfondo != null ? sfondo.getConstantState() : null);
                                    }
                                    // Uses the grigino colour for the row background and grigione
                                    // for the question text.
                                    if (invisibile) {
                                        listItem.setEnabled(false);
                                        listItem.setBackgroundColor(getResources().getColor(R.color.grigino));
                                        ((TextView) listItem.findViewById(R.id.domanda)).setTextColor(getResources().getColor(R.color.grigione));
                                    } else {
                                        listItem.setEnabled(true);
                                        // The tags keyed by R.id.risposta and R.id.domanda hold
                                        // the background state and text colours saved the first
                                        // time this row view was seen.
                                        Drawable.ConstantState sfondo = (Drawable.ConstantState) listItem.getTag(R.id.risposta);
                                        // A new Drawable is built from the saved state instead of
                                        // reusing one instance across rows.
                                        listItem.setBackgroundDrawable(sfondo != null ? sfondo.newDrawable() : null);
                                        domanda.setTextColor((ColorStateList) listItem.getTag(R.id.domanda));
                                    }
                                    return listItem;
                                }
                            };
                            // Each reload installs a fresh adapter, replacing the previous one
                            // along with its parser.
                            setListAdapter(adapter);

                        } else {
                            // A parsed session with zero items is handled the same way as no data.
                            noSession(context);
                        }
                    } catch (Exception e) {
                        // Errors from the cast or from building the adapter end here, and the
                        // spinner below still stops.
                        ContainerActivity.handleException(e);
                    }
                } else {
                    noSession(context);
                }
                // Runs on every path, so the swipe spinner stops after success, an empty result or
                // an error.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            // OK closes the dialog and calls onBackPressed, so the user leaves the list instead of
            // staying on an empty screen.
            private void noSession(Context context){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.empty_televoter_session).setNeutralButton(com.pellaTia.apptc20.commons.R.string.dialog_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            getActivity().onBackPressed();
                        }
                    }
                );
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        };
        // The URL is XmlUrlCreator.TELEVOTER followed by "#" and the session code; for session
        // "42" it ends in "#42".
        new TaskRunner().executeAsync(new AsyncOnlyOnlineFinder(getActivity(), XmlUrlCreator.TELEVOTER + "#" + idSessione, fetched, true) {
            @Override
            protected Object processResponse(InputStream response) {
                try {
                    WauXMLDomParser parser = new WauXMLDomParser(response);
                    return parser;
                }catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        });
    }

    //reloads the questions when the list is refreshed
    @Override
    protected void refreshContent(){
       caricaDati();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        WauXMLAdapter ca = (WauXMLAdapter) getListAdapter();
        // Repeats the getView test on the tapped row, so taps on greyed questions do nothing.
        boolean invisibile = StringUtils.string2logic(((TextView) v.findViewById(R.id.risposta)).getText().toString());
        if (!invisibile) {
            TelevoterRisposteFragment humanQA = new TelevoterRisposteFragment();
            Bundle args = new Bundle();
            // The adapter's item id becomes the question id that TelevoterRisposteFragment reads
            // with getLong.
            args.putLong("idDomanda", ca.getItemId(position));
            // The displayed number, filled from OrdineUmano, is passed along as the question code.
            args.putString("codDomanda", ((TextView) v.findViewById(R.id.numero)).getText().toString());
            args.putString("codSessione", idSessione);
            humanQA.setArguments(args);
            mCallback.onFragmentItemSelected(humanQA, getId(), null);
        }
    }

    @Override
    protected boolean getRefreshingEnabled() {
        // Returning true turns on the pull-to-refresh that refreshContent answers.
        return true;
    }
}
