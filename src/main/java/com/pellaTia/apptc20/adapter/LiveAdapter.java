package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Adapter for the live list, in three blocks: discussion items from domParser, then the active
 * sessions read from the database, then the surveys from domParser2, plus one row at the end for
 * the instructions text.
 */
public class LiveAdapter extends WauXMLAdapter {
	private HashMap<Integer, String> surveyMap;
	private WauXMLDomParser domParser2;
	private String spiegazioneNulla;
	private String spiegazioneSurv;
	private String spiegazioneDisc;
	private String spiegazioneTutto;
	
	private ArrayList<BeanInterface> sessioniNuoveAttive;


	public LiveAdapter(Context context, int resource, HashMap<Integer, String> map, WauXMLDomParser domParser,
			int i, HashMap<Integer, String> map2, WauXMLDomParser domParser2, String[] strings, Integer header_id, boolean b, String idEvento, String codApp ) {
		super(context, resource, map, domParser, strings, header_id, b, idEvento, codApp);
		this.domParser2 = domParser2;
		this.surveyMap = map2;
		try {
			filtraSessioni();
		} catch (ParseException e) {
			ContainerActivity.handleException(e);
		}
	}

	/**
	 * Keeps the items that have _F_DISCUSSIONE equal to "1" and that overlap a window from 30
	 * minutes ago to 30 minutes from now. It then reloads the active sessions for the same window
	 * from the database. Throws ParseException when a day or time does not match dd/MM/yyyy HH:mm.
	 */
	public void filtraSessioni() throws ParseException{
		Node tempItem;
		domParser.getFilteredItems();
		// The filter is cleared first so that getItemsLength and getItemIdByIndex walk every item,
		// not the result of an earlier call.
		domParser.setFilteredItems(null);
		ArrayList<String> sessioniNuoveTemp = new ArrayList<String>();
		sessioniNuoveAttive = new ArrayList<BeanInterface>();
		//logica temporale: da mezz'ora fa a tra mezz'ora
		Calendar cal = Calendar.getInstance();
		// Despite its name, adesso is the upper bound, now plus 30 minutes.
		cal.add(Calendar.MINUTE, 30);
		Date adesso = cal.getTime();
		cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, -30);
		// Despite its name, quattro_ore_fa is the lower bound, now minus 30 minutes.
		Date quattro_ore_fa = cal.getTime();
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		for (int i = 0; i < domParser.getItemsLength(); i++) {
			if ((tempItem = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(i)), "_F_DISCUSSIONE")) != null) {
				if ("1".equals(tempItem.getTextContent())) {
					String inizioGiorno = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(i)), "_V_D_GIORNO").getTextContent();
					// Times may arrive as "09.30"; the dot is turned into a colon so that
					// "12/05/2020 09.30" becomes "12/05/2020 09:30" and the pattern parses.
					String start = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(i)), "_ORA_INIZIO").getTextContent().replace(".", ":");
					String end = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(i)), "_ORA_FINE").getTextContent().replace(".", ":");
					String idSessione = domParser.getItemIdByIndex(i);

					Date inizio = sdf2.parse(inizioGiorno + " " + start);
					Date end_ = sdf2.parse(inizioGiorno + " " + end);
					// A session counts if it started before the window and is still running, or if
					// it starts inside the window. A session starting exactly on a bound matches
					// neither before nor after, so it is left out.
					if ((inizio.before(quattro_ore_fa) && end_.after(quattro_ore_fa)) || //logica di accadere da intervallo aperto
							(inizio.after(quattro_ore_fa) && inizio.before(adesso))) { //logica di accadere nell'intervallo di un'ora attorno ad adesso
						sessioniNuoveTemp.add(idSessione);
					}
				}
			}

		}
		// From here on, the discussion count and positions follow only the filtered ids.
		domParser.setFilteredItems(sessioniNuoveTemp);
		SessioniBean beanSessioni = new SessioniBean();
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The event id stored in preferences replaces the one given to the constructor. It is ""
		// when nothing is stored.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		beanSessioni.set_ID_EVENTO(idEvento);
		sessioniNuoveAttive = TCDBHelper.getInstance(this.context).getDatasFromQuery(beanSessioni, beanSessioni.createSelectLive(quattro_ore_fa, adesso));


	}


	public WauXMLDomParser getParserSessioni(){
		return domParser;
	}

	public WauXMLDomParser getParserSurvey(){
		return domParser2;
	}

	public ArrayList<BeanInterface> getSessioniNuoveAttive(){
		return sessioniNuoveAttive;
	}

	/**
	 * The survey count uses the sorted or filtered size when set, and is added to the discussion,
	 * session and instruction rows.
	 */
	@Override
	public int getCount() {
		int count = super.getCount();
		int countSurv;

		if (domParser2 != null){ //se il dom parser delle survey non è nullo
			if (domParser2.getSortedItems() != null)  {//se i survey sono ordinati
				countSurv = domParser2.getSortedItems().size();
			} else if (domParser2.getFilteredItems() != null) { //se i survey sono filtrati
				countSurv = domParser2.getFilteredItems().size();
			} else { //se i survey non sono ne ordinati ne filtrati
				countSurv = domParser2.getItems().getLength();
			}
			if (sessioniNuoveAttive != null){
				count += countSurv;
				return count + sessioniNuoveAttive.size() + 1; //+1 per il messaggio di istruzioni 
			}
			return count + countSurv  + 1; //+1 per il messaggio di istruzioni
		} else {
			if (sessioniNuoveAttive != null){
				return count + sessioniNuoveAttive.size() + 1;
			}
			return count + 1; // +1 per il messaggio di istruzioni 
		}

	}

	@Override
	protected CharSequence getHeaderText(int position) {
		// Positions past the discussions and the active sessions get the survey header.
		if (position < domParser.getItemsLength() + sessioniNuoveAttive.size()) {
			return context.getResources().getString(R.string.Discussioni);
		} else {
			return context.getResources().getString(R.string.Survey);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View item = null;
		// Layout of positions: [0, discussions) are discussions, then the active sessions, then
		// the surveys. The last position, getCount() - 1, is the instructions row.
		if (position < domParser.getItemsLength()){
			if (convertView != null && convertView.getClass().equals(LinearLayout.class)){
				item = convertView;
			} else {
				item = inflater.inflate(resource, parent, false);
			}
			return super.getView(position, item, parent);
		} else {
			Node temp = null;
			// This is checked before the session and survey ranges, so the last row always shows
			// the instructions.
			if (position  == getCount() - 1) { //istruzioni
				return riempiIstruzioni();
			}
			if (position < domParser.getItemsLength() + sessioniNuoveAttive.size()) {
				if (convertView != null && convertView.getClass().equals(LinearLayout.class)) {
					item = convertView;
				} else {
					item = inflater.inflate(resource, parent, false);
				}
				setHeaderVisibility(position, item);
				BeanInterface bean;
				String testo;
				String methodName;
				// Each mapped field is read by reflection through a getter named "get" plus the
				// map value. If the call fails, the field shows as an empty string.
				for (Map.Entry<Integer, String> entry : map.entrySet()) {
					bean = sessioniNuoveAttive.get(position - domParser.getItemsLength());
					TextView v = (TextView)item.findViewById(entry.getKey());
					try {
						methodName = "get" + entry.getValue();
						testo = (String)((bean.getClass()).getMethod(methodName).invoke(bean));
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						testo = "";
					} catch (InvocationTargetException e) {
						e.printStackTrace();
						testo = "";
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						testo = "";
					}
					if (testo != null) {
						v.setText(Html.fromHtml(testo));
					} else if (nullText) {
						v.setText("-");
					} else {
						v.setText("");
					}
				}
				
			} else {
				if (convertView != null && convertView.getClass().equals(LinearLayout.class)) {
					item = convertView;
				} else {
					item = inflater.inflate(resource, parent, false);
				}
				setHeaderVisibility(position, item);
				for (Map.Entry<Integer, String> entry : surveyMap.entrySet()) {
					temp = domParser2.getChildWithName((Node) getItem(position), entry.getValue());
					TextView v = (TextView)item.findViewById(entry.getKey());
					if (v != null){
						if (temp != null) {
							v.setText(Html.fromHtml((String)temp.getTextContent()));
						} else if (nullText) {
							v.setText("-");
						} else {
							v.setText("");
						}
					}
				}
			}
			return item;
		}

	}

	private void setHeaderVisibility(int position, View item) {
		if (getHeaderId() != null){
			if (headerVisibility){
				if (position != 0){ //se non sono alla prima posizione
					// The header is shown only when this row starts a new section, meaning its
					// header text differs from the row before it.
					if (getHeaderText(position).equals(getHeaderText(position - 1))) { //se il testo del mio header è uguale a quello della posizione precedente nascondo l'header
						item.findViewById(getHeaderId()).setVisibility(View.GONE);
					} else {
						item.findViewById(getHeaderId()).setVisibility(View.VISIBLE);
						fillHeader(item, position);
					}
				} else { //se sono alla prima posizione
					View temp = item.findViewById(getHeaderId());

					// The header view may be missing, for example when an empty list is being
					// loaded.
					if (temp != null){ //validità per caricare lista vuota
						temp.setVisibility(View.VISIBLE);
						fillHeader(item, position);
					}
				}
			} else {
				item.findViewById(getHeaderId()).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The text chosen depends on which blocks have content. Each spiegazione string stays null
	 * until its setter is called.
	 */
	private View riempiIstruzioni() {
		TextView item = new TextView(context);

		if (domParser.getItemsLength() > 0 || sessioniNuoveAttive.size() > 0) {
			if (domParser2 != null && domParser2.getItemsLength() > 0) {
				item.setText(spiegazioneTutto);
			} else {
				item.setText(spiegazioneDisc);
			}
		} else {
			if (domParser2 != null && domParser2.getItemsLength() > 0){
				item.setText(spiegazioneSurv);
			} else {
				item.setText(spiegazioneNulla);
			}
		}
		item.setTextColor(context.getResources().getColor(R.color.grigione));
		item.setPadding((int)context.getResources().getDimension(R.dimen.normal_item_padding), 0, (int)context.getResources().getDimension(R.dimen.normal_item_padding), 0);
		item.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));
		item.setEnabled(false);
		item.setOnClickListener(null);
		return item;
	}

	@Override
	public Object getItem(int position) {
		if (position < domParser.getItemsLength()){ //Se ho scelto di prendere la posizione di una discussione
			return super.getItem(position);
		} else if (position < domParser.getItemsLength() + sessioniNuoveAttive.size()){
			// Session rows have no Node behind them, so they return null. Their data come from
			// getSessioniNuoveAttive.
			return null;
		} else { //se ho scelto di prendere una survey
			if (position < getCount() - 1) { //se la posizione passata è minore del numero di elementi totali, escluse le istruzioni
				if (domParser2 != null) {
					if (domParser2.getSortedItems() != null) {  //se i survey sono ordinati
						// The sorted map is indexed by the offset after the discussions and
						// sessions.
						Map.Entry entry = (Map.Entry) domParser2.getSortedItems().entrySet().toArray()[position - domParser.getItemsLength() - sessioniNuoveAttive.size()]; //prendo l'entry nella posizione richiesta
						// The index is looked up in domParser2, where the node is then read.
						int index = domParser2.getItemIndexById((String) entry.getKey()); //estraggo il mio indice a partire dall'id della mia entry
						Node item = domParser2.getItems().item(index); //prendo il nodo in quell'indice
						return item;
					} else if (domParser2.getFilteredItems() != null) { //se i survey sono filtrati
						String id = (String) domParser2.getFilteredItems().get(position - domParser.getItemsLength() - sessioniNuoveAttive.size()); //estraggo da filtered items l'id univoco del survey in quella posizione
						int index = domParser2.getItemIndexById(id); //trovo l'indice di quel survey nel dom parser
						return domParser2.getItems().item(index);
					} else { //se i survey non sono ne ordinati ne filtrati
						// Unsorted surveys are indexed by their offset after the discussions and
						// sessions. For example, with 3 discussions and 2 sessions, position 6
						// gives survey 1.
						position = position - domParser.getItemsLength() - sessioniNuoveAttive.size(); //la posizione il cui elemento mi interessa prendere è la posizione richiesta meno il numero di sessioni;
						return domParser2.getItems().item(position);
					}
				}
			}
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		if (position < domParser.getItemsLength()){ //Se ho scelto di prendere la posizione di una discussione
			return super.getItemId(position);
		} else if (position < domParser.getItemsLength() + sessioniNuoveAttive.size()){
			position -= domParser.getItemsLength();
			String id_sessione = ((SessioniBean) sessioniNuoveAttive.get(position)).get_ID_SESSIONE();
			// Session ids may carry a "#" suffix. Only the part before it is parsed, so "42#3"
			// gives 42.
			if (id_sessione.contains("#")){
				id_sessione = id_sessione.split("#")[0];
			}
			return Long.parseLong(id_sessione);
		} else { //se ho scelto di prendere una survey
			if (position < getCount() - 1) { //se la posizione passata è minore del numero di elementi totali, escluse le istruzioni
				if (domParser2 != null) {
					try {
						if (domParser2.getSortedItems() != null) {  //se i survey sono ordinati
							Map.Entry entry = (Map.Entry) domParser2.getSortedItems().entrySet().toArray()[position - domParser.getItemsLength() - sessioniNuoveAttive.size()]; //prendo l'entry nella posizione richiesta
							return Long.parseLong((String) entry.getKey()); //estraggo l'id della mia entry
						} else if (domParser2.getFilteredItems() != null) { //se i survey sono filtrati
							String id = (String) domParser2.getFilteredItems().get(position - domParser.getItemsLength() - sessioniNuoveAttive.size()); //estraggo da filtered items l'id univoco del survey in quella posizione
							return Long.parseLong(id);
						} else { //se i survey non sono ne ordinati ne filtrati
							String id = domParser2.getItemId(domParser2.getItems().item(position - domParser.getItemsLength() - sessioniNuoveAttive.size())); //passo all'altro domParser il nodo della survey meno il numero di sessioni passate.
							return Long.parseLong(id);
						}
					} catch (NullPointerException e) {
						ContainerActivity.handleException(e);
					}
				}
			}
			// 0 is returned for positions past the end, when domParser2 is null, or after a
			// NullPointerException.
			return 0L;
		}
	}


	public void setParserSurvey(WauXMLDomParser domParser2) {
		this.domParser2 = domParser2;
	}


	/**
	 * The first value set wins; later calls are ignored. The same rule holds for the other
	 * spiegazione setters.
	 */
	public void setSpiegazioneNulla(String s) {
		if (spiegazioneNulla == null){
			spiegazioneNulla = s;
		}
	}

	public void setSpiegazioneSurv(String s) {
		if (spiegazioneSurv == null){
			spiegazioneSurv = s;
		}
	}

	public void setSpiegazioneDisc(String s) {
		if (spiegazioneDisc == null){
			spiegazioneDisc = s;
		}
	}

	public void setSpiegazioneTutto(String s) {
		if (spiegazioneTutto == null){
			spiegazioneTutto = s;
		}
	}

}
