/*
 * Parses an XML stream into a DOM and works on a list of item nodes: either the elements with a
 * given tag anywhere under the root, or the root's direct children. Filter methods pick items by
 * the text of a named child and store their ids, taken from each item's first attribute, in
 * filteredItems. sort and sortHtml then order those ids, or all items when no filter has run, by
 * the text of the sorting fields into sortedItems. Constructors run parse, then filter when a
 * field and value are given, then sort when sorting fields are given. Lookup helpers find items by
 * id or index, and static helpers resolve XML entities and turn a JSON stream into an XML stream
 * for the parser.
 */
package com.pellaTia.apptc20.xml;

import com.pellaTia.apptc20.utils.Constants;
import com.xmltojson.JSONArray;
import com.xmltojson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WauXMLDomParser {
	
	/**
	 * Parsed document; it stays null when an instance is built from a NodeList, so getParentNode
	 * and the fallback in getTagWithName need an instance built from a stream.
	 */
	protected  Document dom;
	/**
	 * Nodes that every filter, sort and lookup walks. With ITEM_NAME set, these are all elements
	 * of that name at any depth under the root; otherwise they are every child node of the root,
	 * text nodes included.
	 */
	public NodeList items;
	/**
	 * Ids of the items the last filter kept, in document order; null until a filter runs. Once
	 * non-null it replaces items in sort, sortHtml, getItemsLength and getItemIdByFilteredIndex,
	 * even when it is empty.
	 */
	public ArrayList<String> filteredItems;
	/**
	 * Result of the last sort: each item id mapped to its sorting-field texts, ordered by
	 * ValueComparator.
	 */
	protected TreeMap<String, String[]> sortedItems;
	/**
	 * Copy of what filter() kept, so refilter can narrow it by title after filteredItems has been
	 * rebuilt.
	 */
	private ArrayList<String> tempItems;

	/**
	 * Accepted values for filterField: filter and filterInChild need an exact match, filterIn
	 * needs all of them, and filterFieldContains needs any one of them as a substring.
	 */
	protected Set<String> filterValue = new HashSet<String>();
	/**
	 * When true, parserCompareItems negates every field comparison and the tie result, which gives
	 * descending order.
	 */
	private boolean ordineInverso = false;

	/**
	 * Orders item ids by the field texts stored for them in base. Every key compared must already
	 * be in base, otherwise parserCompareItems receives null arrays.
	 */
	public class ValueComparator implements Comparator<String> {
		private Map<String, String[]> base;

		public ValueComparator(Map<String, String[]> base) {
			this.base = base;
		}

		@Override
		public int compare(String a, String b) {

			String[] ta = base.get(a);
			String[] tb = base.get(b);

			int result = parserCompareItems(ta, tb);

			return result;
		}
	}

	/**
	 * Tag that readFromFile uses to select items; null means the root's child nodes are used.
	 */
	protected final String ITEM_NAME;
	/**
	 * Child tag names compared in priority order: the second is consulted only when the first
	 * ties.
	 */
	protected String[] sortingFields;
	protected String filterField;


	public String getFilterField() {
		return filterField;
	}

	public Set<String> getFilterValue() {
		return filterValue;
	}

	/**
	 * Parses the whole stream and uses the root's child nodes as items, with no filter or sort.
	 */
	public WauXMLDomParser(InputStream fileName) throws ParserConfigurationException, SAXException, IOException
	{
		this(fileName, null);
	}

	public WauXMLDomParser(InputStream fileName, String item_name) throws ParserConfigurationException, SAXException, IOException 
	{
		this(fileName, item_name, null, null);
	}

	/**
	 * Questo costruttore può decodificare o estrarre un NOdeList da un DOM.
	 * @param items_name   può essere Null, quindi viene eseguita la getDocumentElement().getChildNodes()
	 */
	public WauXMLDomParser(InputStream filename, String items_name, String filterField, String filterValue) throws ParserConfigurationException, SAXException, IOException 
	{
		this(filename, items_name, null, filterField, filterValue);
	}

	/**
	 * Parses the stream, uses the root's children as items and sorts all of them, since no filter
	 * runs first.
	 */
	public WauXMLDomParser(String[] sortingFields, InputStream filename) throws ParserConfigurationException, SAXException, IOException 
	{
		this(filename, null, sortingFields, null, null);		
	}
	/**
	 * The delegated constructor has already sorted in ascending order while ordineInverso was
	 * still false, so the flag is set afterwards and the sort is rebuilt to apply it.
	 */
	public WauXMLDomParser(String[] sortingFields, InputStream filename, boolean ordineInverso) throws ParserConfigurationException, SAXException, IOException 
	{
		this(filename, null, sortingFields, null, null);
		this.ordineInverso = ordineInverso;
		if (this.sortingFields != null)
			sort();
	}

	public WauXMLDomParser(String[] sortingFields, InputStream filename, String filterField, String filterValue) throws ParserConfigurationException, SAXException, IOException 
	{
		this(filename, null, sortingFields, filterField, filterValue);		
	}

	public WauXMLDomParser(InputStream filename, String filterField, String filterValue) throws ParserConfigurationException, SAXException, IOException 
	{
		this(filename, null, null, filterField, filterValue);		
	}



	/**
	 * 
	 * @param itemNode rappresenta la lista di oggetti sulla quale si vuole operare
	 * @param sortingFields campi della base di dati sui quali si vuole eseguire il sorting
	 */
	public WauXMLDomParser(NodeList itemNode, String[] sortingFields, String filterField, String filterValue){
		// Works on a node list that has already been extracted, so no DOM is parsed and dom stays
		// null. Filtering still runs before sorting, so sort picks up filteredItems.
		this.ITEM_NAME = null;
		this.sortingFields = sortingFields;

		this.filterField = filterField;

		// filterValue may be null and is still added, so the set holds a null entry. The check
		// below therefore tests the parameter.
		this.filterValue.clear();
		this.filterValue.add(filterValue);

		this.items = itemNode;

		if (this.filterField != null && filterValue != null)
			filter();	

		if (this.sortingFields != null)
			sort();
	}
	
	
	/**
	 * 
	 * @param itemNode rappresenta la lista di oggetti sulla quale si vuole operare
	 * @param sortingFields campi della base di dati sui quali si vuole eseguire il sorting
	 */
	public WauXMLDomParser(NodeList itemNode, String[] sortingFields, ArrayList<String> filterFields, ArrayList<String> filterValue) throws ParserConfigurationException, SAXException, IOException{
		// Filters by several field/value pairs through filterList, matched by position, while
		// filterField and filterValue stay unset; filtering comes before sorting.
		this.ITEM_NAME = null;
		this.sortingFields = sortingFields;

		this.items = itemNode;

		if (filterFields != null && filterValue != null)
			filterList(filterFields, filterValue);	

		if (this.sortingFields != null)
			sort();
	}


	/**
	 * 
	 * @param fileName   Lo stream xml da cui leggere 
	 * @param item_name  Il nome del campo xml contenente singoli elementi
	 * @param sortingFields un array String (indicare come primo elemento il primo campo per il sort, come secondo il secondo. Non specificare sottoatributi, ovvero i tags devono essere diretti figli del campo Item_name
	 * @param filterField  Il campo sul quale applicare il filtro e filtrare gli item_name;  Il filtro viene applicato sempre prima dello sword
	 * @param filterValue  Il valore singolo da filtrare; NB se null lo skippa
	 */
	public WauXMLDomParser(InputStream fileName, String item_name, String[] sortingFields, String filterField, String filterValue) throws ParserConfigurationException, SAXException, IOException {
		// ITEM_NAME is assigned first because readFromFile uses it to pick the items. Parse,
		// filter and sort then run in that order, so sort sees the filtered ids.
		this.ITEM_NAME = item_name;
		this.sortingFields = sortingFields;

		this.filterField = filterField;

		this.filterValue.clear();
		this.filterValue.add(filterValue);

		readFromFile(fileName);
		if(this.filterField != null && filterValue != null)
			filter();

		if(this.sortingFields != null)
			sort();

	}


	/**
	 * Parses the stream into dom and sets items. Coalescing merges CDATA sections into the
	 * adjoining text, so getTextContent returns one piece, and external entity loading is switched
	 * off where the factory supports those features.
	 */
	protected void readFromFile(InputStream filename) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
		dbf.setCoalescing(true);
		dbf.setExpandEntityReferences(true);
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// il parser non supporta queste feature: non risolve entità esterne
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		this.dom = db.parse(filename);

		// getElementsByTagName searches the whole subtree, so nested elements of the same name
		// become items too.
		if (ITEM_NAME != null) {
			Element doc = dom.getDocumentElement();
			items= doc.getElementsByTagName(ITEM_NAME);	
		} else
			items = dom.getDocumentElement().getChildNodes();	  
	}

	/**
	 * Only stores the field and a copy of the values; nothing is filtered until a filter method is
	 * called.
	 */
	public void setFilter(String filterField, Set<String> filterValue) {
		this.filterField = filterField;

		this.filterValue.clear();
		this.filterValue.addAll(filterValue);

	}
	
	public void setFilter(String filterField, String filterValue) {
		this.filterField = filterField;

		this.filterValue.clear();
		this.filterValue.add(filterValue);

	}


	/**
	 * Takes effect at the next sort or sortHtml call.
	 */
	public void setSortingFields(String[] sortingFields) {
		this.sortingFields = sortingFields;
		
	}
	public String[] getSortingFields() {
		return this.sortingFields;		
	}
	
	/**
	 * Reruns filter() with the stored field and values, then keeps only ids whose _TITOLO_EVENTO
	 * child contains the given title, ignoring case; for example, "meet" keeps an item titled
	 * "Team Meeting". A null or empty title leaves the plain filter result, and every kept item
	 * must have that child.
	 */
	public void refilter(String titoloAppuntamento) {
		filter();
		if(titoloAppuntamento != null && !"".equals(titoloAppuntamento) && tempItems != null) {
			titoloAppuntamento = titoloAppuntamento.toUpperCase();
			filteredItems = new ArrayList<String>();
			for (int i = 0; i < tempItems.size(); i++) {
				 if(getChildWithName(getItem(tempItems.get(i)), "_TITOLO_EVENTO").getTextContent().toUpperCase().contains(titoloAppuntamento)) {
					 filteredItems.add(tempItems.get(i));
				 }
			}
			
		}
	}


	/**
	 * Keeps the ids of items whose filterField child text equals one of the filterValue entries
	 * exactly, whitespace included; items lacking the child are skipped. The result goes to both
	 * filteredItems and tempItems.
	 */
	public void filter() {
		filteredItems = new ArrayList<String>();
		tempItems =  new ArrayList<String>();
		for(int i=0; i<items.getLength(); i++) {
			Node childFilter = getChildWithName(items.item(i), filterField);
			if (childFilter != null) {
				String text = childFilter.getTextContent();
				
				if(filterValue.contains(text)) {
					String itemId = getItemId(items.item(i));
					filteredItems.add(itemId);
					tempItems.add(itemId);
					

				} 
			}
		}		
	}
	
	/**
	 * Keeps an item only when, for every index j, its filterFields[j] child exists and its text,
	 * with line breaks removed, equals filterValues[j]; the first mismatch stops the check. An
	 * empty field list lets every item through, and filterValues must be at least as long as
	 * filterFields.
	 */
	public void filterList(ArrayList<String> filterFields, ArrayList<String> filterValues) {
		filteredItems = new ArrayList<String>();
		for(int i=0; i<items.getLength(); i++) {
			boolean valid = true;
			for(int j=0; j< filterFields.size(); j++) {
				Node childFilter = getChildWithName(items.item(i), filterFields.get(j));
				if (childFilter != null) {
					String text = childFilter.getTextContent();
					text = text.replace("\n", "");
					text = text.replace("\r", "");
					
					if(!text.equals(filterValues.get(j))) {
						valid = false;
						break;
					}
				}else{
					valid = false;
					break;
				}
			}
			if(valid) {
				filteredItems.add(getItemId(items.item(i)));
			}
		}
	}


	/**
	 * split is a regular expression passed to String.split. With text "a,b,c", split "," and
	 * values {"a","c"}, the item passes; with {"a","d"} it fails. An empty value set passes every
	 * item that has the field.
	 */
	public void filterIn(String split) {
		filteredItems = new ArrayList<String>();
		for(int i=0; i<items.getLength(); i++) {
			if (getChildWithName(items.item(i), filterField) != null) {
				String text = getChildWithName(items.item(i), filterField).getTextContent();
				ArrayList<String> textValues = new ArrayList<String>(Arrays.asList(text.split(split)));

				// l'item passa solo se contiene tutti i valori del filtro
				boolean nonDoneFiltro = true;
				for (Iterator iterator = filterValue.iterator(); iterator.hasNext();) {
					String filter = (String) iterator.next();
					if(!textValues.contains(filter)) {
						nonDoneFiltro = false;
						break;
					} 					
				}
				if(nonDoneFiltro)
					filteredItems.add(getItemId(items.item(i)));
			}
		}		
	}

	/**
	 * With null, it scans items and adds the id of each item whose field matches, or else whose
	 * direct "item" children include a match; filteredItems is never cleared, so results pile up
	 * across calls. With a list, it only reports whether any node in that list matches and adds
	 * nothing; this second level does not recurse, so only one level of children is searched.
	 */
	public Boolean filterInChild(NodeList tempItems) {
		if(filteredItems == null) 
			filteredItems = new ArrayList<String>();

		int end = (tempItems == null)? items.getLength() : tempItems.getLength();

		Boolean result = false;
		for(int i=0; i<end; i++) {
			Node item = (tempItems == null)?items.item(i) : tempItems.item(i);

			if (getChildWithName(item , filterField) != null) {
				String text = getChildWithName(item , filterField).getTextContent();
				if(filterValue.contains(text) && !filteredItems.contains(getItemId(item))){
					if (tempItems == null)
						filteredItems.add(getItemId(item));
					result = true;
				} 
			}
			// getAllChildsWithName returns a clone holding only the "item" children and never
			// returns null, so the recursive call scans that list instead of items.
			if(!filteredItems.contains(getItemId(item)) && tempItems ==  null && filterInChild(getAllChildsWithName(item, "item"))) {
				filteredItems.add(getItemId(item));
				result = true;
			}
		}	
		return result;
	}

	/**
	 * Case-insensitive substring match: an item is kept when its field text contains any filter
	 * value, and the break keeps its id from being added twice.
	 */
	public void filterFieldContains() {
		filteredItems = new ArrayList<String>();
		for(int i=0; i<items.getLength(); i++) {
			if (getChildWithName(items.item(i), filterField) != null) {
				String text = getChildWithName(items.item(i), filterField).getTextContent();

				for(String filter : filterValue){
					if(text.toLowerCase().contains(filter.toLowerCase())) {
						filteredItems.add(getItemId(items.item(i)));
						break;
					}
				} 
			}
		}		
	}



	/**
	 * Keeps items whose filterField date lies strictly between the two bounds, where a null bound
	 * is open; if both are null the list stays empty. Text that does not match "yyyy-MM-d" at its
	 * start throws ParseException and stops the scan.
	 */
	public void filterDate(Date tempDateLess, Date tempDateBigger) throws DOMException, ParseException {
		filteredItems = new ArrayList<String>();
		
		if(tempDateLess != null || tempDateBigger != null) {
			for(int i=0; i<items.getLength(); i++) {
				if (getChildWithName(items.item(i), filterField) != null) {
					String text = getChildWithName(items.item(i), filterField).getTextContent();
					SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-d");
					
					Date itemDate = simpleDate.parse(text);

					if((tempDateBigger == null || itemDate.before(tempDateBigger)) && (tempDateLess == null ||  itemDate.after(tempDateLess))) {
						filteredItems.add(getItemId(items.item(i)));
					}
				}
			}
		}		
	}

	public void filterTwoDates(String minDate, String maxDate) {
		filterTwoDates(minDate, maxDate, null, null);
	}
	
	/**
	 * filterField and filterValue here are parameters that hide the fields. An item qualifies when
	 * no field is given, when its text equals the value, or, for an empty value, when the child is
	 * missing or reads "null". It is then kept when both date children exist, at least one of them
	 * parses, and now lies after the start and before the end, each check being skipped for a date
	 * that did not parse; for example, an unparseable start with an end of tomorrow is kept.
	 */
	public void filterTwoDates(String minDate, String maxDate, String filterField, String filterValue) {
		filteredItems = new ArrayList<String>();

			for(int i=0; i<items.getLength(); i++) {
				String text = "";
				Node chFilter = null;
				if (filterField!= null && (chFilter = getChildWithName(items.item(i), filterField))!= null)
					text = chFilter.getTextContent();
				
				// Null becomes "" so the equals tests below can run and the empty-value cases
				// apply.
				if(filterValue == null)filterValue = "";
				
				if (filterField== null || text.equals(filterValue) ||
								("".equals(filterValue) && "null".equals(text)) ||
								("".equals(filterValue) && chFilter == null)
								) {
					Node minChild = getChildWithName(items.item(i), minDate);
					Node maxChild = getChildWithName(items.item(i), maxDate);
					
					if (minChild != null && maxChild != null) {
						String mText = minChild.getTextContent();
						String MText = maxChild.getTextContent();
						
						Date mD = parseStringDate(mText);
						Date MD = parseStringDate(MText);
						
						Date today = new Date();
						if((mD != null || MD != null) && (mD == null ||  (mD.before(today))) && (MD == null || (MD.after(today)))) {
							filteredItems.add(getItemId(items.item(i)));
						}
					}
				}
			}		
	}

	/**
	 * Tries Constants.DATE_FORMAT_CMS2 first, then the date-time pattern, and returns null when
	 * neither parses, which filterTwoDates treats as an open bound.
	 */
	public static Date parseStringDate(String dateText) {
		Date datetime = null;
		SimpleDateFormat simpleDateTime = new SimpleDateFormat("yyyy-MM-d HH:mm:ss",Locale.getDefault());
		SimpleDateFormat simpleDate = new SimpleDateFormat(Constants.DATE_FORMAT_CMS2,Locale.getDefault());

		try {
			datetime = simpleDate.parse(dateText);
		} catch (ParseException e) {
			try {
				datetime = simpleDateTime.parse(dateText);
			} catch (ParseException e1) {
			}
		}
		return datetime;
	}


	/**
	 * Collects, for each id, the texts of its sorting fields (null for a missing child) and
	 * inserts them into a TreeMap ordered by ValueComparator. The filtered branch finds each node
	 * with a linear getItem lookup for every field.
	 */
	public void sort() {

		if(sortingFields != null){
			String[] toOrder = new String[sortingFields.length];
			HashMap<String, String[]> unsorted = new HashMap<String, String[]>();
			// The comparator reads from unsorted, so that map must be complete before the putAll
			// below feeds the TreeMap.
			ValueComparator bvc = new ValueComparator(unsorted);
			setSortedItems(new TreeMap<String,String[]>(bvc));

			if (filteredItems != null)
				for (int i = 0; i < filteredItems.size(); i++) {
					String[] temp = new String[sortingFields.length];
					for(int j=0; j<sortingFields.length; j++) {
						String dtop = filteredItems.get(i);
						String sortF = sortingFields[j];
						Node item = getItem(dtop);
						Node child = getChildWithName(item, sortF);
						temp[j] = (child == null)? null : child.getTextContent();
					}
					// Keyed by id, so when two items share an id only the later field values are
					// kept.
					unsorted.put(filteredItems.get(i), temp);
				}
			else {
				for (int i = 0; i < items.getLength(); i++) {
					String[] temp = new String[sortingFields.length];
					for(int j=0; j<sortingFields.length; j++) {
						Node child = getChildWithName(items.item(i), sortingFields[j]);
						if(child != null)
							temp[j] = child.getTextContent();
					}
					unsorted.put(getItemId(items.item(i)), temp);
				}
			}
			getSortedItems().putAll(unsorted);
		}

	}

	/**
	 * Works like sort(), but first rewrites each "&name;" sequence in the text before comparing.
	 * Filtered items keep only the first letter of the sequence followed by "ù". Unfiltered items
	 * get that letter prefixed to the full sequence. For example, "&egrave;" becomes "eù" on the
	 * filtered path and "e&egrave;" on the unfiltered path.
	 */
	public void sortHtml() {
		if(sortingFields != null){
			String[] toOrder = new String[sortingFields.length];
			HashMap<String, String[]> unsorted = new HashMap<String, String[]>();
			ValueComparator bvc = new ValueComparator(unsorted);
			setSortedItems(new TreeMap<String,String[]>(bvc));

			if (filteredItems != null)
				for (int i = 0; i < filteredItems.size(); i++) {
					String[] temp = new String[sortingFields.length];
					for(int j=0; j<sortingFields.length; j++) {
						String dtop = filteredItems.get(i);
						String sortF = sortingFields[j];
						Node item = getItem(dtop);
						Node child = getChildWithName(item, sortF);
						if(child != null){
							String text = child.getTextContent();
							// The pattern runs from each & up to the next ; with no other & in
							// between, spaces included, so "a & b;" counts as a sequence too.
							Pattern regex = Pattern.compile("&[^&]*;");
							Matcher regexMatcher = regex.matcher(text);
							while(regexMatcher.find()){
								String toReplace = regexMatcher.group();
								text = text.replace(toReplace,toReplace.substring(1,2)+"ù"); 
							}
							temp[j] = text;
						}else{
							temp[j] = null;
						}
					}
					unsorted.put(filteredItems.get(i), temp);
				}
			else {
				for (int i = 0; i < items.getLength(); i++) {
					String[] temp = new String[sortingFields.length];
					for(int j=0; j<sortingFields.length; j++) {
						Node child = getChildWithName(items.item(i), sortingFields[j]);
						if(child != null){
							String text = child.getTextContent();
							Pattern regex = Pattern.compile("&[^&]*;");
							Matcher regexMatcher = regex.matcher(text);
							while(regexMatcher.find()){
								String toReplace = regexMatcher.group();
								text = text.replace(toReplace,toReplace.substring(1,2)+toReplace); 
							}
							temp[j] = text;
						}else{
							temp[j] = null;
						}
					}
					unsorted.put(getItemId(items.item(i)), temp);
				}
			}
			getSortedItems().putAll(unsorted);
		}
	}

	/**
	 * Returns the first direct child, of any node type, whose name equals name; a null item or
	 * name, or no match, gives null. Text children are named "#text", so they match only that
	 * name.
	 */
	public Node getChildWithName(Node item, String name) {
		
		if(item != null) {
			NodeList temp = item.getChildNodes();
			for(int i=0; i<temp.getLength();i++){
				if(temp.item(i).getNodeName().equals(name))
					return temp.item(i);
			}
		}
		return null;
	}

	/**
	 * For each item named tag, collects the text of its tagValue child; each such item must have
	 * that child, otherwise getTextContent is called on null.
	 */
	public ArrayList<String> getAllChildsWithNameTagValue(String tag, String tagValue){
		ArrayList<String> values = new ArrayList<String>();

		for (int i=0; i < items.getLength(); i++){
			String s = items.item(i).getNodeName();
			if (s.equals(tag))
				values.add(getChildWithName(items.item(i), tagValue).getTextContent());
		}
		return values;     
	}

	public ArrayList<Node> getAllChildsWithName(String name){
		ArrayList<Node> values = new ArrayList<Node>();

		for (int i=0; i < items.getLength(); i++){
			String s = items.item(i).getNodeName();
			if (s.equals(name))
				values.add(items.item(i));
		}
		return values;     
	}

	/**
	 * Uses the parent of the first item and returns that parent's children named name, taken from
	 * a detached copy; returns null when there are no items.
	 */
	public NodeList getAllDirectChildWithName(String name){
		if (items.getLength() > 0)
			return getAllChildsWithName(items.item(0).getParentNode(), name);
		else return null;
	}

	/**
	 * Works on a deep clone so the parsed DOM is left untouched; the returned list belongs to the
	 * clone and holds only children named name.
	 */
	public NodeList getAllChildsWithName(Node item, String name){
		Node item2 = item.cloneNode(true);
		NodeList childs = item2.getChildNodes();

		// all'indietro: la NodeList è viva e si accorcia a ogni rimozione
		for (int i=childs.getLength() - 1; i >= 0; i--){
			String s = childs.item(i).getNodeName();
			if (!s.equals(name)){
				item2.removeChild(childs.item(i));
			}
		}
		return item2.getChildNodes();
	}

	public NodeList getChilds(Node item, String name){
		return getChildWithName(item, name).getChildNodes();   
	}

	/**
	 * Returns the text of the item's first attribute, "0" for an item without attributes, and null
	 * when the index is outside items.
	 */
	public String getItemIdByIndex(int where) {
		if(items.item(where) != null) {
			NamedNodeMap attributes = items.item(where).getAttributes();
			if(attributes != null && attributes.getLength() > 0)
				return attributes.item(0).getTextContent();
			else return "0";
		} else return null;
	}

	/**
	 * When a filter has run, the index counts into filteredItems, otherwise into items; the two
	 * orders differ, so callers must index the same list that getItemsLength measured.
	 */
	public String getItemIdByFilteredIndex(int where) {
		if(filteredItems != null){
			return filteredItems.get(where);
		}
		else{
			NamedNodeMap attributes = items.item(where).getAttributes();
			if(attributes != null)
				return attributes.item(0).getTextContent();
			return "0";
		}
	}


	/**
	 * Linear scan comparing each item's id; returns the first position that matches, or -1.
	 */
	public int getItemIndexById(String idItem){
		for (int i = 0; i < items.getLength(); i++) {
			if(getItemIdByIndex(i).equals(idItem))
				return i;
		}
		return -1;
	}


	/**
	 * Counts filtered ids once any filter has run, even if it kept none; returns 0 when neither
	 * list exists.
	 */
	public int getItemsLength() {
		if(filteredItems != null){
			return filteredItems.size();
		}
		if(items != null){
			return items.getLength();
		}
		return 0;
	}

	/**
	 * An item's id is the text of the first entry in its attribute map, so every item handled here
	 * needs at least one attribute.
	 */
	public String getItemId(Node item) {
		return item.getAttributes().item(0).getTextContent();
	}

	/**
	 * Linear search by id where the first match wins; returns null when items is null or nothing
	 * matches.
	 */
	public Node getItem(String id) {
		if (items != null) {
			for(int i=0; i<items.getLength(); i++) {
				if(getItemId(items.item(i)).equals(id))
					return items.item(i);
			}
		}
		return null;
	}


	/**
	 * Looks in the first item; with no items, it looks in the document's first child node instead.
	 */
	public Node getTagWithName(String name) {
		if(items.getLength() > 0)
			return getChildWithName(items.item(0), name);
		else return getChildWithName(dom.getChildNodes().item(0), name);
	}

	/**
	 * The item named tag must exist, otherwise getDirectChild returns null and getAttributes is
	 * called on it.
	 */
	public Node getAttributeWithName(String tag, String name){
		return getDirectChild(tag).getAttributes().getNamedItem(name);
	}

	/**
	 * Searches only items, not their descendants; returns null when no item is named tag or that
	 * item lacks the attribute.
	 */
	public Node getDirectChildAttribute(String tag, String name){
		for(int i=0; i<items.getLength(); i++) {
			if(items.item(i).getNodeName().equals(tag))
				return items.item(i).getAttributes().getNamedItem(name);
		}
		return null;
	}

	public Node getDirectChild(String name){
		for(int i=0; i<items.getLength(); i++) {
			if(items != null && items.item(i) != null && items.item(i).getNodeName().equals(name))
				return items.item(i);
		}
		return null;
	}

	public NodeList getDirectChildChildNodes(String name){
		// TODO: fare il metodo a prova di bomba as di getDirectChild
		for(int i=0; i<items.getLength(); i++) {
			if(items.item(i).getNodeName().equals(name))
				return items.item(i).getChildNodes();
		}
		return null;
	}


	/**
	 * Compares field by field until one differs; a null text sorts after any string and two nulls
	 * tie, and ordineInverso flips each result. A full tie returns -1 (1 when reversed) and never
	 * 0, so a TreeMap keeps every id even when their fields match. For example, {"b"} against
	 * {"A"} gives a positive result, so "A" comes first; reversed, "b" does. tb must be at least
	 * as long as ta.
	 */
	protected int parserCompareItems(String[] ta, String[] tb) {
		int result = 0;
		for (int i=0;((i<ta.length) && (result ==0)); i++){

			if(ta[i] == null && tb[i] == null) {
				result = 0;
			} else if(ta[i] == null) {
				result = 1;
			} else if(tb[i] == null) {
				result = -1;
			} else {
				result = ta[i].compareToIgnoreCase(tb[i]);
			}
			if(ordineInverso == true) result = result * -1;
		}
		if (result != 0) 
			return result;

		else {
			if (!ordineInverso)
				return -1;
			else
				return 1;
		}
	}

	/**
	 * Distinct texts of the tag child across all items, in first-seen order; each item must have
	 * that child.
	 */
	public ArrayList<String> getAllValueInTag(String tag) {
		ArrayList<String> values = new ArrayList<String>();

		for (int i=0; i < items.getLength(); i++){
			String value = getChildWithName(items.item(i), tag).getTextContent();
			if(!values.contains(value))
				values.add(value);
		}
		return values; 
	}

	public NodeList getItems() {
		return items;
	}

	public ArrayList<HashMap<String, String>> getAllItemsRequestedChildren(String[] requestedChildren){
		
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		
		return result;
	}

	/**
	 * Maps the five predefined XML names and decimal or hex character references to their
	 * character: "#65" and "#x41" both give "A". Any other name comes back rebuilt as "&name;",
	 * null gives the empty string, and a malformed number throws NumberFormatException.
	 */
	public static String resolvePredefinedEntity(String entity){
		String out;

		if(entity == null)
			out = "";
		else if("lt".equals(entity))
			out = "<";
		else if("gt".equals(entity))
			out = ">";
		else if("amp".equals(entity))
			out = "&";
		else if("apos".equals(entity))
			out = "'";
		else if("quot".equals(entity))
			out = "\"";
		else if(entity.startsWith("#x"))
			out = String.valueOf((char)Integer.parseInt(entity.substring(2), 16));
		else if(entity.startsWith("#"))
			out = String.valueOf((char)Integer.parseInt(entity.substring(1), 10));
		else out = "&"+entity+";";

		return out;
	}

	/**
	 * Replaces each "&...;" with its character. An '&' with no ';' after it is kept as it is.
	 * Numeric entities are cast to char, so code points above U+FFFF are truncated.
	 */
	public static String escapePredefinedEntities(String text){

		// out gathers the resolved text while text is cut down to what follows the last ';' used;
		// for example, "a &lt; b" becomes "a < b".
		String out = "";
		int idx = text.indexOf('&');
		while (idx >= 0){
			if (text.indexOf(';', idx) < 0)
				break;
			out += text.substring(0, idx);
			String ent = text.substring(idx);
			int endEnt = ent.indexOf(';');
			ent = ent.substring(1, endEnt);
			out += resolvePredefinedEntity(ent);
			text = text.substring(endEnt+1);
			idx = text.indexOf('&');
		}
		out += text;

		return out;
	}

	/**
	 * The list is stored as given; null makes sort and getItemsLength use all items again.
	 */
	public void setFilteredItems(ArrayList<String> items) {
		this.filteredItems = items;

	}

	public ArrayList<String> getFilteredItems() {
		return this.filteredItems;

	}

	/**
	 * Returns the document's first child node, so it needs an instance built from a stream.
	 */
	public Node getParentNode() {
		return dom.getChildNodes().item(0);
	}

	public Document getDom() {
		return this.dom;
	}

	public TreeMap<String, String[]> getSortedItems() {
		return sortedItems;
	}
	public void setSortedItems(TreeMap<String, String[]> sortedItems) {
		this.sortedItems = sortedItems;
	}
	
	/**
	 * Reads the whole stream as UTF-8 text, joining lines without their line breaks. Text starting
	 * with "[" is read as a JSON array and passed to TcXML with the tag "item" inside a data root;
	 * anything else is read as one JSON object passed under "data", with empty input read as an
	 * empty object. The result comes back as a new in-memory stream that the parsing constructors
	 * can take.
	 */
	public static InputStream convertToXmlInputStream(InputStream input) throws IOException{
		String endString;
		StringBuilder result = new StringBuilder();

		BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));

		String nextString;
		while ((nextString = reader.readLine()) != null) {
			result.append(nextString);
		}
		
		// lettura come json,
		if (result.toString().startsWith("[")) {
			//lettura come array
			JSONArray jsArray = new JSONArray(result.toString());
			   endString = 
				    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<data>";
			endString += TcXML.toString(jsArray, "item") + "</data>";
		}else{
			if ("".equals(result.toString())) result.append("{}");	
			// lettura come json, leggo sempre un solo oggetto
			JSONObject jsObj = new JSONObject(result.toString());
			endString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + TcXML.toString(jsObj, "data");
			}
		
		// The bytes are encoded in UTF-8, as the header declares.
		return new ByteArrayInputStream(endString.getBytes(StandardCharsets.UTF_8));
	}
}
