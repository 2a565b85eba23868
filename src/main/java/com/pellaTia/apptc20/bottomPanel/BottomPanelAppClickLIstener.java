/*
 * Handles clicks on app-menu items. The view tag is an item index that the parser maps to an item
 * node, and that node's children are wrapped in a new parser and handed to a
 * ClickAppMultiExecutor. The executor is kept so that faiIlCLick can run the click again without
 * waiting for the user.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BottomPanelAppClickLIstener extends BottomPanelClickListener {

	private Node scelto;

	
	private WauXMLDomParser itemParser;
	private MenuDinamicoSceltaSelezionata onScelto;

	public BottomPanelAppClickLIstener(MenuDinamicoSceltaSelezionata onScelto, Activity activity, Fragment finalFragment, WauXMLDomParser itemParser) {
		super(activity, finalFragment);
		this.itemParser=itemParser;
		this.onScelto = onScelto;
	}

	@Override
	void cliccaView(View view) {
		// The tag must be an Integer index into the parser's items.
		Integer i=(Integer) view.getTag();
		scelto = itemParser.getItem(itemParser.getItemIdByIndex(i));
		NodeList nl = scelto.getChildNodes();// prendo l'xml relativo a quel item

		WauXMLDomParser p = new WauXMLDomParser(nl, null, null, (String) null);
		// A new executor replaces the previous one on every click, so faiIlCLick acts on the
		// latest click.
		clickAppMultiEx = new ClickAppMultiExecutor() {};// creo l'oggetto che fara'
																	// il vero e proprio click
		clickAppMultiEx.invoke(p, activity, panelFragment, onScelto, scelto);
	}

	private ClickAppMultiExecutor clickAppMultiEx;
	
	@Override
	public void faiIlCLick() {
		try {
			clickAppMultiEx.setAspettaUtente(false);
			clickAppMultiEx.clicca();
		} catch (IOException | SAXException | ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

}
