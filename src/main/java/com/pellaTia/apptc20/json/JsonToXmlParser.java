/*
 * Converts a JSON array read from a stream into an XML DOM so that the inherited WauXMLDomParser
 * logic can work on data that arrives as JSON. Every constructor passes its arguments unchanged to
 * the matching superclass constructor. The overridden readFromFile reads the whole stream and
 * parses it as a JSONArray. It converts only the first element to XML under a root named "data",
 * parses that XML into the inherited dom, and selects the inherited items from it. hasItems then
 * reports whether that selection holds any nodes.
 */
package com.pellaTia.apptc20.json;

import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.xmltojson.JSONArray;
import com.xmltojson.XML;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

//										*** 	Parser di XML utilizzato per gli XML convertiti da JSON.		***
public class JsonToXmlParser extends WauXMLDomParser {

	public JsonToXmlParser(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		super(in);
	}

	public JsonToXmlParser(InputStream in, String parentTag) throws ParserConfigurationException, SAXException, IOException {
		super(in, parentTag);
	}

	public JsonToXmlParser(InputStream in, String parentTag, String childTag, String filtro)
			throws ParserConfigurationException, SAXException, IOException {
		super(in, parentTag, childTag, filtro);
	}

	public JsonToXmlParser(String[] orderByTags, InputStream in) throws ParserConfigurationException, SAXException, IOException {
		super(orderByTags, in);
	}

	public JsonToXmlParser(String[] orderByTags, InputStream in, boolean reverseOrder)
			throws ParserConfigurationException, SAXException, IOException {
		super(orderByTags, in, reverseOrder);
	}

	public JsonToXmlParser(String[] orderByTags, InputStream in, String childTag, String filtro)
			throws ParserConfigurationException, SAXException, IOException {
		super(orderByTags, in, childTag, filtro);
	}

	public JsonToXmlParser(InputStream in, String parentTag, String childTag) throws ParserConfigurationException, SAXException, IOException {
		super(in, parentTag, childTag);
	}

	/**
	 * Chiama il costruttore della superclasse per il filtraggio.
	 * 
	 * @throws ParserConfigurationException the parser configuration exception
	 * @throws SAXException the SAX exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public JsonToXmlParser(InputStream in, String parentTag, String[] titleTag, String childTag, String filtro)
			throws ParserConfigurationException, SAXException, IOException {
		super(in, parentTag, titleTag, childTag, filtro);
	}

	public JsonToXmlParser(NodeList nodi, String[] titleTag, ArrayList<String> childTag, ArrayList<String> filtro)
			throws ParserConfigurationException, SAXException, IOException {
		super(nodi, titleTag, childTag, filtro);
	}

	public JsonToXmlParser(NodeList nodi, String[] titleTag, String childTag, String filtro) {
		super(nodi, titleTag, childTag, filtro);
	}

	@Override
	protected void readFromFile(InputStream menuInputStream) throws ParserConfigurationException, SAXException, IOException {
		JSONArray json = null;
		try {
			BufferedReader in = null;
			in = new BufferedReader(new InputStreamReader(menuInputStream, "UTF-8"));

			// readLine drops line terminators, so the lines are joined with no separator; JSON
			// does not need line breaks between tokens.
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			json = new JSONArray(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only element 0 of the array is converted, so for input like [{...},{...}] the second
		// object never reaches the DOM.
		String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + XML.toString(json.getJSONObject(0), "data");

		if (xmlString == null) {
			throw new ParserConfigurationException();
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// The prolog declares UTF-8 and the bytes are encoded in UTF-8, so the two always agree.
		dom = db.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));

		// With ITEM_NAME set, items holds every descendant element with that tag, in document
		// order. Otherwise it holds the root's direct child nodes, which may include text nodes.
		if (ITEM_NAME != null)
			items = dom.getDocumentElement().getElementsByTagName(ITEM_NAME);
		else
			items = dom.getDocumentElement().getChildNodes();

	}

	/**
	 * True only when the selection exists and has at least one node; a null items value counts as
	 * empty.
	 */
	public boolean hasItems() {
		return getItems() != null && getItems().getLength() > 0;
	}
}
