/*
 * Backs a list view with item nodes from an XML document held by a WauXMLDomParser, which does the
 * actual filtering and sorting while the adapter forwards those calls. getCount and getItem both
 * prefer the sorted set, then the filtered set, then all items, so every position-based method
 * reads rows in the same order. getView fills each row's text views from child nodes named in map,
 * can hide rows that repeat a field and shows a header where the header text changes. When
 * indexing is on, it also answers letter-section queries from a cache.
 */
package com.pellaTia.apptc20.xml;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WauXMLAdapter extends BaseAdapter implements SectionIndexer
{

	/**
	 * The 26 lowercase letters used as fast-scroll sections; a section number is an index into
	 * this string.
	 */
	private static String sections="abcdefghijklmnopqrstuvwxyz";
	private boolean indexingActive;
	   /**
	    * Per-section cache of the first list position, where -1 means not yet computed; every
	    * constructor path fills it with 26 such entries.
	    */
	   private ArrayList<Integer> intArray;
	
	protected boolean headerVisibility = false;
	protected WauXMLDomParser domParser;
	protected Context context;
	protected int resource;
	protected HashMap<Integer, String> map, imgMap;
	protected Integer headerId;
	
	/**
	 * When true, headers show only the upper-cased first letter of the sort field instead of its
	 * whole text.
	 */
	private boolean iniziale = false;
	
	// campo il cui valore non viene ripetuto in righe consecutive
	protected String nonRipetere;
	
	/**
	 * Chooses what a bound text view shows when its child node is missing: "-" when true, empty
	 * text otherwise.
	 */
	protected boolean nullText = false;
	
	/**
	 * Sorting fields and sorting live in the parser; sort must be called after the fields are set,
	 * and getCount then follows the sorted set.
	 */
	public void setSorting(String[] sortingFields){
		this.domParser.setSortingFields(sortingFields);
	}
	
	public void sort(){
		this.domParser.sort();
	}
	
	protected String idEvento;
	
	public void setHeaderId(Integer headerId){
		this.headerId = headerId;
	}

	/**
	 * Filter settings go to the parser and take effect only once filter or filterFieldContains is
	 * called.
	 */
	public void setFilter(String fieldName, String value){
		this.domParser.setFilter(fieldName, value);
	}
	public void setFilter(String fieldName, Set<String> value){
		this.domParser.setFilter(fieldName, value);
	}
	public void filter(){
		this.domParser.filter();
	}

	public void filterFieldContains(){
		this.domParser.filterFieldContains();
	}
	
	/**
	 * The child is looked up under the item at this adapter position, so the sorted or filtered
	 * order applies; a missing child yields an empty string.
	 */
	public String getItemAttributeValue(int index, String attribute){
		Node node = domParser.getChildWithName((Node) getItem(index), attribute);
		if(node!=null){
			return node.getTextContent();
		}
		return "";
	}

	/**
	 * Gathers attribute values from items whose childField text equals childValue and skips empty
	 * values. The count comes from the filtered list when there is one, else from all items, while
	 * each lookup goes through getItem.
	 */
	public ArrayList<String> getAllFilteredItemsAttributeValue( String attribute, String childField, String childValue){
		ArrayList<String> list = new ArrayList<String>();
		int size =0;
		if(domParser.filteredItems!=null)
			size = domParser.filteredItems.size();
		else
			size = domParser.items.getLength();
		for(int i=0; i<size; i++){
			String value = getItemAttributeValue(i, childField);
			if(value.equals(childValue)){
				value = getItemAttributeValue(i, attribute);
				if(!"".equals(value))
					list.add(value);
			}
		}
		return list;
	}
	/**
	 * Returns one entry per counted item, with an empty string where an item lacks the attribute.
	 */
	public ArrayList<String> getAllItemAttributeValue(String attribute){
		ArrayList<String> list = new ArrayList<String>();
		int size =0;
		if(domParser.filteredItems!=null)
			size = domParser.filteredItems.size();
		else
			size = domParser.items.getLength();
		for(int i=0; i<size; i++){
			String value = getItemAttributeValue(i, attribute);
			list.add(value);
		}
		return list;
	}
	
	/**
	 * The row layout must contain a TextView with the header id.
	 */
	public void fillHeader(View view, int position)
	{
		((TextView) view.findViewById(getHeaderId())).setText( getHeaderText(position));
	}
	
	/**
	 * Uses the first sorting field's child text with HTML decoded, so sortingFields must be set
	 * and that child must exist. In initial mode a value such as alpha gives A, and the text must
	 * then be non-empty.
	 */
	protected CharSequence getHeaderText(int position)
	{
		if (iniziale) {
			return Html.fromHtml(domParser.getChildWithName((Node) getItem(position), domParser.sortingFields[0]).getTextContent()).toString()
					.substring(0, 1).toUpperCase();
		} else {
			return Html.fromHtml(domParser.getChildWithName((Node) getItem(position), domParser.sortingFields[0]).getTextContent()).toString();
		}
		
		
	}
	
	/**
	 * Raw child text at this position, without HTML decoding; getView compares it between
	 * consecutive rows.
	 */
	protected CharSequence getFieldText(String field, int position){
		CharSequence tmp = domParser.getChildWithName((Node) getItem(position), field).getTextContent();
		return tmp;
	}
	
	
	public void setIniziale(boolean iniziale) {
		this.iniziale = iniziale;
	}
	
	public void setNonRipetere(String nonRipetere) {
		this.nonRipetere = nonRipetere;
	}
	
	/**
	 * Builds a parser directly from the XML stream, handing the filter to it, and primes the
	 * section cache.
	 */
	private WauXMLAdapter(InputStream src, String[] sortingFields, String filteringField, String filteringValue)
			throws ParserConfigurationException, SAXException, IOException
	{
		domParser = new WauXMLDomParser(sortingFields, src, filteringField, filteringValue);
		
		   intArray = new ArrayList<Integer>(sections.length());
		      for (int i= 0; i<sections.length(); i++)
		         intArray.add(i, -1);

	}
	/**
	 * Works like the stream form but takes an already parsed node list as the items.
	 */
	private WauXMLAdapter(NodeList src, String[] sortingFields, String filteringField, String filteringValue)
			throws ParserConfigurationException, SAXException, IOException
	{
		domParser = new WauXMLDomParser(src, sortingFields, filteringField, filteringValue);
		
		   intArray = new ArrayList<Integer>(sections.length());
		      for (int i= 0; i<sections.length(); i++)
		         intArray.add(i, -1);
	}
	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, HashMap<Integer, String> imgMap, String idEvento, WauXMLDomParser domParser)
			throws ParserConfigurationException, SAXException, IOException			
	{
		this( context,  resource,  map,  domParser);
		this.imgMap = imgMap;
		
		this.idEvento = idEvento;
	}
	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, HashMap<Integer, String> imgMap, String idEvento, WauXMLDomParser domParser, String[] sortingFields, Integer headerId, boolean headerVisibility)
			throws ParserConfigurationException, SAXException, IOException			
	{
		this( context,  resource,  map, domParser, sortingFields, headerId, headerVisibility, null, null);
		this.imgMap = imgMap;
		
		this.idEvento = idEvento;
	}

	/**
	 * Wraps an existing parser as it is: no sorting field, filter or header is set here.
	 */
	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, WauXMLDomParser domParser)
	{
		this.domParser = domParser;

		this.context = context;
		this.resource = resource;
		this.map = map;
		
		   intArray = new ArrayList<Integer>(sections.length());
		      for (int i= 0; i<sections.length(); i++)
		         intArray.add(i, -1);

	}
	/**
	 * Filtering runs before sorting, and each runs only when its field is given; headerId may be
	 * null, which turns header handling off in getView.
	 */
	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, WauXMLDomParser domParser, String[] sortingFields, Integer headerId, boolean headerVisibility, String filterField, String filterValue)
	{
		this.domParser = domParser;

		this.context = context;
		this.resource = resource;
		this.map = map;
		setHeaderId(headerId);
		this.headerVisibility = headerVisibility;
		this.domParser.setSortingFields(sortingFields);
		if(filterField!=null){
			this.domParser.setFilter(filterField, filterValue);
			this.domParser.filter();
		}
		if(sortingFields!=null)
			this.domParser.sort();
		
		   intArray = new ArrayList<Integer>(sections.length());
	      for (int i= 0; i<sections.length(); i++)
	         intArray.add(i, -1);
	}
	
	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, InputStream src, String[] sortingFields, Integer headerId)
			throws ParserConfigurationException, SAXException, IOException
	{
		this(context, resource, map, src, sortingFields, headerId, null, null);

	}

	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, InputStream src)
			throws ParserConfigurationException, SAXException, IOException
	{
		this(context, resource, map, src, null, null, null, null);
		
	}

	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, InputStream src, String filterField, String filterValue)
			throws ParserConfigurationException, SAXException, IOException
	{
		this(context, resource, map, src, null, null, filterField, filterValue);
	}
	/**
	 * Parsing happens first in the private constructor, and only then are the view settings
	 * stored.
	 */
	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, InputStream src, String[] sortingFields, Integer headerId, String filterField, String filterValue)
			throws ParserConfigurationException, SAXException, IOException
	{
		this(src, sortingFields, filterField, filterValue);
		setHeaderId(headerId);

		this.map = map;
		this.context = context;
		this.resource = resource;
		
	}
	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, NodeList items, String[] sortingFields, Integer headerId, String filterField, String filterValue)
			throws ParserConfigurationException, SAXException, IOException
	{
		this(items, sortingFields, filterField, filterValue);
		setHeaderId(headerId);

		this.map = map;
		this.context = context;
		this.resource = resource;
		
	}

	/**
	 * The sorted set takes precedence over the filtered set, which takes precedence over all
	 * items; getItem uses the same order, so positions agree.
	 */
	@Override
	public int getCount()
	{
		if (domParser.getSortedItems() != null)
		{
			return domParser.getSortedItems().size();
		}

		if (domParser.filteredItems != null)
			{
			return domParser.filteredItems.size();
		}
		
		return domParser.items.getLength();

	}

	/**
	 * The sorted map's entry at this position supplies an item id as its key, and the parser turns
	 * that id back into a node index; filtered items are looked up by id the same way.
	 */
	@Override
	public Object getItem(int position)
	{
		if (domParser.getSortedItems() != null)
		{
			Map.Entry<String, String> entry = (Map.Entry<String, String>) domParser.getSortedItems()
					.entrySet().toArray()[position];
			return domParser.items.item(domParser.getItemIndexById(entry.getKey()));
		}

		if (domParser.filteredItems != null)
			return domParser.items.item(domParser.getItemIndexById(domParser.filteredItems
					.get(position)));
		return domParser.items.item(position);
	}

	/**
	 * The parser's id text for the item must be numeric, because Long.parseLong throws on anything
	 * else.
	 */
	@Override
	public long getItemId(int position)
	{
		return Long.parseLong(domParser.getItemId((Node) getItem(position)));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowview = convertView;
		if (rowview == null)
			rowview = inflater.inflate(resource, parent, false);

		// A recycled row may have been hidden earlier as a repeat, so it is made visible again
		// before anything else.
		rowview.setVisibility(View.VISIBLE);
		// A row whose nonRipetere value matches the row before it returns a hidden view.
		if(nonRipetere!=null && position!=0){
			String id = getFieldText(nonRipetere, position).toString();
			String idPrec = getFieldText(nonRipetere, position-1).toString();
			if(idPrec.equals(id)) {
				rowview.setVisibility(View.GONE);
				return rowview;
			}
		}
	

		// With headers on, a header shows on the first row and wherever its text differs from the
		// row above, giving each run of equal values one header; with headers off, the layout must
		// still contain the header view.
		if (headerId != null)
			if (headerVisibility)
			{
				if (position != 0)
					{
					if (!getHeaderText(position).equals(getHeaderText(position - 1)))
						{
						if (rowview.findViewById(getHeaderId()) != null)
							{
							rowview.findViewById(getHeaderId()).setVisibility(View.VISIBLE);
							fillHeader(rowview, position);
							}

					} else if (rowview.findViewById(getHeaderId()) != null)
					{
						rowview.findViewById(getHeaderId()).setVisibility(View.GONE);
					}
				} else
				{
					if (rowview.findViewById(getHeaderId()) != null)
						{
						rowview.findViewById(getHeaderId()).setVisibility(View.VISIBLE);

						fillHeader(rowview, position);
					}
				}
			} else
			{
				rowview.findViewById(getHeaderId()).setVisibility(View.GONE);
			}
		
		// Each entry binds a view id to a child name, and a name such as a->b reads child b of
		// child a. A leading -> is not split, because indexOf must be above 0.
		for (Map.Entry<Integer, String> entry : map.entrySet())
		{
			Node node = null;
			String s1 = entry.getValue();
			if (s1.indexOf("->") > 0)
			{
				// questo caso è per scendere di un livello per trovare in ricorsione 2 sottovalori
				String[] b1 = s1.split("->");
				Node first = domParser.getChildWithName((Node) getItem(position), b1[0]);
				node = domParser.getChildWithName(first, b1[1]);
			} else
			{
				node = domParser.getChildWithName((Node) getItem(position), entry.getValue());
			}

			if (node != null)
			{
				TextView v = (TextView) rowview.findViewById(entry.getKey());
				if (v != null)
					v.setText(Html.fromHtml(node.getTextContent()));
			} else
			{
				if (nullText)
				{
					TextView v = (TextView) rowview.findViewById(entry.getKey());
					if (v != null)
						v.setText("-");
				} else
				{
					TextView v = (TextView) rowview.findViewById(entry.getKey());
					if (v != null)
						v.setText("");
				}
			}
		}

		return rowview;
	}

	public void setHeaderVisibility(boolean headerVisibility)
	{
		this.headerVisibility = headerVisibility;
	}

	public WauXMLDomParser getParser()
	{
		return domParser;
	}
	public Context getContext(){
		return context;
	}


	public Integer getHeaderId()
	{
		
		return headerId;
	}
	/**
	 * Finds and caches the first position whose header starts with this section's letter. A letter
	 * with no items takes the next letter's position, found recursively, and anything past z gives
	 * 0, so with no c items section 2 gets d's position.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (isIndexingActive())
		      {
		         if(section<sections.length())
		         {
		            if (intArray.get(section)==-1)
		            {
		                boolean found = false;
		                for (int i =0; i<getCount(); i++)
		                {
		                   String item = (String) getHeaderText(i);
		                   if (item.toLowerCase().charAt(0)==sections.charAt(section))
		                   {
		                      intArray.set(section, i);
		                      found =true;
		                      break;
		                   }
		                }

		                if (!found)
		                {
		                	sections.replaceFirst(String.valueOf(sections.charAt(section)), " ");
		                   if (section==sections.length())
		                   {
		                	   intArray.set(section, sections.length()-1);
		                   }
		                   intArray.set(section, getPositionForSection((int)section+1));
		                }    
		            }    
		            return intArray.get(section);
		         }    
		         else
		            return 0;    
		      }
		      else
		         return 0;    
		
	}
	@Override
	public int getSectionForPosition(int position) {
		if(isIndexingActive())
		{
			String txt = getHeaderText(position).toString().toLowerCase();
			sections.indexOf(txt);
			return 0;
		}else
			return 0;
			
	}
	/**
	 * Returns each letter as a one-character string, in section-number order; null when indexing
	 * is off.
	 */
	@Override
	public Object[] getSections() {
		if (isIndexingActive())
		      {
		         String[] sectionsArr = new String[sections.length()];
		         for (int i=0; i<sections.length(); i++)
		            sectionsArr[i]= "" + sections.charAt(i);
		         return sectionsArr;
		      }    
		      else
		         return null;
	}
	public boolean isIndexingActive() {
		return indexingActive;
	}
	public void setIndexingActive(boolean indexingActive) {
		this.indexingActive = indexingActive;
	}

}
