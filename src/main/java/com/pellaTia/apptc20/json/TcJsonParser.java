/*
 * Loads JSON with json-simple from a UTF-8 stream and turns it into one JSONArray, items, which
 * getDirectChild and hasItems read. The stream constructors all chain into the five-argument
 * constructor. That constructor stores the sort fields and the filter field and value, calls
 * readFromFile, then calls filter() and sort() when those settings are present. Two further
 * constructors accept an already built JSONArray and skip reading. filterValue is created with the
 * object and is never null, and every constructor that sets a filter value first clears the set.
 */
package com.pellaTia.apptc20.json;

import android.util.Log;

import com.xmltojson.XML;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TcJsonParser {

	/**
	 * Key looked up in a top-level JSON object to find the items. With a top-level array, a
	 * non-null value makes readFromFile copy the array and drop its null elements.
	 */
	protected final String ITEM_NAME;
	public JSONArray items;
	protected String[] sortingFields;
	protected String filterField;
	protected Set<String> filterValue = new HashSet<String>();
	protected TreeMap<String, String[]> sortedItems;
	public ArrayList<String> filteredItems;
	private ArrayList<String> tempItems;
	private boolean ordineInverso = false;

	public String getFilterField() {
		return filterField;
	}

	public Set<String> getFilterValue() {
		return filterValue;
	}

	public TcJsonParser(InputStream in) throws IOException, ParseException {
		this(in, null);
	}

	public TcJsonParser(InputStream in, String parentTag) throws IOException, ParseException {
		this(in, parentTag, null, null);
	}

	public TcJsonParser(InputStream in, String parentTag, String childTag, String filtro) throws IOException, ParseException {
		this(in, parentTag, null, childTag, filtro);
	}

	public TcJsonParser(String[] orderByTags, InputStream in) throws IOException, ParseException {
		this(in, null, orderByTags, null, null);
	}

	/**
	 * ordineInverso is assigned only after the delegated constructor has finished reading,
	 * filtering and sorting.
	 */
	public TcJsonParser(String[] orderByTags, InputStream in, boolean reverseOrder) throws IOException, ParseException {
		this(in, null, orderByTags, null, null);
		ordineInverso = reverseOrder;
	}

	public TcJsonParser(String[] orderByTags, InputStream in, String childTag, String filtro) throws IOException, ParseException {
		this(in, null, orderByTags, childTag, filtro);
	}

	public TcJsonParser(InputStream in, String childTag, String filtro) throws IOException, ParseException {
		this(in, null, null, childTag, filtro);
	}

	/**
	 * ITEM_NAME is null because the items are supplied directly; filterList runs only when both
	 * lists are non-null.
	 */
	public TcJsonParser(JSONArray items, String[] orderByTags, ArrayList<String> titleTag, ArrayList<String> filtro) throws IOException, ParseException {
		ITEM_NAME = null;
		this.sortingFields = orderByTags;
		this.items = items;
		if (titleTag != null && filtro != null)
			filterList(titleTag, filtro);
		if (this.sortingFields != null)
			sort();
	}

	public TcJsonParser(JSONArray items, String[] orderByTags, String childTag, String childValue) {
		ITEM_NAME = null;
		this.sortingFields = orderByTags;
		this.filterField = childTag;
		this.filterValue.clear();
		this.filterValue.add(childValue);
		this.items = items;
		// filterValue is never null at this point, so filter() runs whenever childTag is non-null,
		// even if childValue was null.
		if (this.filterField != null && this.filterValue != null)
			filter();
		if (this.sortingFields != null)
			sort();
	}

	public TcJsonParser(InputStream in, String parentTag, String[] titleTag, String childTag, String filtroParam) throws IOException, ParseException {
		ITEM_NAME = parentTag;
		this.sortingFields = titleTag;
		this.filterField = childTag;
		this.filterValue.clear();
		// A null filtroParam is still added, because HashSet accepts null; the check below tests
		// the parameter, not the set.
		this.filterValue.add(filtroParam);
		readFromFile(in);

		if (this.filterField != null && filtroParam != null)
			filter();
		if (this.sortingFields != null)
			sort();
	}

	private void readFromFile(InputStream menuInputStream) throws ParseException, IOException {
		Object obj = new JSONParser().parse(new InputStreamReader(menuInputStream, StandardCharsets.UTF_8));
		// A top-level array is used directly when ITEM_NAME is null. Otherwise its non-null
		// elements are copied, so [{"a":1},null] yields a single item.
		if (obj instanceof JSONArray)
		{
			JSONArray jsonArray = (JSONArray) obj;
			if (ITEM_NAME != null)
			{
				items = new JSONArray();

				for (int i = 0; i < jsonArray.size(); i++)
				{
					Object jsonObjectToAdd = jsonArray.get(i);
					if (jsonObjectToAdd != null)
						items.add(jsonObjectToAdd);
				}
			}
			else
			{
				items = jsonArray;
			}
		}
		else if (obj instanceof JSONObject)
		{
			JSONObject jsonObj = (JSONObject) obj;
			// The value under ITEM_NAME decides the result. An array is used as it is and an
			// object is wrapped into a one-element array. Any other value, or a missing key,
			// leaves items unassigned. For example, {"eventi":[{...},{...}]} with parentTag
			// "eventi" gives two items.
			if (ITEM_NAME != null) {
				obj = jsonObj.get(ITEM_NAME);

				if (obj instanceof JSONArray)
					items = (JSONArray) obj;
				else if (obj instanceof JSONObject) {
					items = new JSONArray();
					items.add(obj);
				}
			} else {
				// Without ITEM_NAME the whole top-level object becomes the only item.
				items = new JSONArray();
				items.add(obj);
			}
		}

		XML.toString(items);
	}

	/**
	 * Returns "" for a null stream or when reading throws IOException. The stream is closed only
	 * after a successful read, and line breaks are dropped.
	 */
	private String readStringFromFile(InputStream menuInputStream) {
		String contents = "";

		String line = null;
		if (menuInputStream != null) {
			try {

				InputStreamReader inputStreamReader = new InputStreamReader(menuInputStream, StandardCharsets.UTF_8);

				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder stringBuilder = new StringBuilder();

				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line);
				}

				menuInputStream.close();

				contents = stringBuilder.toString();

			} catch (IOException ex) {
				Log.e("login activity", "Can not read file: " + ex.toString());
			}
		}
		return contents;
	}

	public void filter() {
		filteredItems = new ArrayList<String>();
		tempItems = new ArrayList<String>();
	}

	public void filterList(ArrayList<String> titleTag, ArrayList<String> filtro) {
		filteredItems = new ArrayList<String>();
	}

	public void sort() {

		if (sortingFields != null) {
			String[] arrayComparison = new String[sortingFields.length];
			new HashMap<String, JSONArray>();
		}
	}

	public JSONArray getItems() {
		return items;
	}

	/**
	 * False when items is null, which happens when the top-level JSON is neither an array nor an
	 * object with a usable ITEM_NAME value.
	 */
	public boolean hasItems() {
		return getItems() != null && getItems().size() > 0;
	}

	/**
	 * Reads only the first item. It returns null if there are no items, if the first item is not
	 * an object, or if the key is missing. A non-String value makes the cast throw
	 * ClassCastException.
	 */
	public String getDirectChild(String childTag) {

		if (hasItems()) {
			Object item = items.get(0);
			if (item instanceof JSONObject) {
				return (String) ((JSONObject) item).get(childTag);
			}
		}
		return null;
	}
}
