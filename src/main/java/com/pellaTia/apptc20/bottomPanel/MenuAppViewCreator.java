/*
 * Supplies the per-button settings that the MenuBottoniViewCreator base asks for when it builds an
 * app menu, reading each value from the button's XML configuration node through WauXMLDomParser.
 * Size and padding come from the Smartphone or Tablet variant of each element, picked by whether
 * the deviceName string resource equals "PHONE". Colour elements accept "S" for coloreSecondario,
 * "P" for colorePrincipale or any string Color.parseColor understands. An optional matching Alpha
 * element then overrides the alpha channel. Button tags are database row indexes, so getTag and
 * getTagForView both deal in integers.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuAppViewCreator extends MenuBottoniViewCreator {
	public MenuAppViewCreator(Context ctx, NodeList menuItems, int numItemsPerRow, int offset, ScrollView sv, Boolean datiSempreAggiornati,
			String chiave) {
		super(ctx, menuItems, numItemsPerRow, offset, sv, datiSempreAggiornati, chiave);
	}

	/**
	 * In questo caso l'id dell'item è l'indice di riga nel database corrispondente
	 */
	protected Object getTagForView(String itemId, String itemCodagente){
		// The id must be a decimal integer string, or Integer.parseInt throws
		// NumberFormatException. itemCodagente is not used here.
		return Integer.parseInt(itemId);
	}
	
	protected Integer[] getPaddings(WauXMLDomParser xml, Node pulsante) {
		// Slots are 0 top, 1 left, 2 bottom, 3 right. Right is stored at index 3 and bottom at
		// index 2, so keep that order if callers read the array by position. A missing element
		// leaves its slot null, not 0.
		Integer[] paddings = new Integer[4];
		//Recuperiamo il margine dall'alto
		Node nPaddingTop = xml.getChildWithName(pulsante,
				context.getResources().getString(R.string.deviceName).equals("PHONE") ?
						"PaddingTopSmartphone" : "PaddingTopTablet");
		if(nPaddingTop != null)
			paddings[0] = Integer.parseInt(nPaddingTop.getTextContent());
		//Recuperiamo il margine da sinistra
		Node nPaddingLeft = xml.getChildWithName(pulsante,
				context.getResources().getString(R.string.deviceName).equals("PHONE") ?
						"PaddingLeftSmartphone" : "PaddingLeftTablet");
		if(nPaddingLeft != null)
			paddings[1] = Integer.parseInt(nPaddingLeft.getTextContent());
		//Recuperiamo il margine da destra
		Node nPaddingRight = xml.getChildWithName(pulsante,
				context.getResources().getString(R.string.deviceName).equals("PHONE") ?
						"PaddingRightSmartphone" : "PaddingRightTablet");
		if(nPaddingRight != null)
			paddings[3] = Integer.parseInt(nPaddingRight.getTextContent());
		//Recuperiamo il margine dal basso
		Node nPaddingBottom = xml.getChildWithName(pulsante,
				context.getResources().getString(R.string.deviceName).equals("PHONE") ?
						"PaddingBottomSmartphone" : "PaddingBottomTablet");
		if(nPaddingBottom != null)
			paddings[2] = Integer.parseInt(nPaddingBottom.getTextContent());
		return paddings;
	}
	
	protected Float[] getDimensioniPulsante(WauXMLDomParser xml, Node pulsante) {
		// Slot 0 is height, 1 width, 2 corner radius. Height and width are dereferenced without a
		// null check, so every button node needs both elements for the current device type. The
		// radius is optional and stays null when absent.
		Float[] dimensioni = new Float[3];
		//recuperiamo altezza, larghezza e raggio degli angoli
		if(context.getResources().getString(R.string.deviceName).equals("PHONE")) {
			dimensioni[0] = Float.parseFloat(xml.getChildWithName(pulsante, "AltezzaSmartphone").getTextContent());
			dimensioni[1] = Float.parseFloat(xml.getChildWithName(pulsante, "LarghezzaSmartphone").getTextContent());
			Node nRaggioAngoli = xml.getChildWithName(pulsante, "RaggioSmartphone");
			if(nRaggioAngoli != null)
				dimensioni[2] = Float.parseFloat(nRaggioAngoli.getTextContent());
		}
		else {
			dimensioni[0] = Float.parseFloat(xml.getChildWithName(pulsante, "AltezzaTablet").getTextContent());
			dimensioni[1] = Float.parseFloat(xml.getChildWithName(pulsante, "LarghezzaTablet").getTextContent());
			Node nRaggioAngoli = xml.getChildWithName(pulsante, "RaggioTablet");
			if(nRaggioAngoli != null)
				dimensioni[2] = Float.parseFloat(nRaggioAngoli.getTextContent());
		}
		return dimensioni;
	}
	
	protected int getColoreTesti(WauXMLDomParser xml, Node pulsante, int codAgente, boolean isSenzaConColori) {
		// Text falls back to colorePrincipale when there is no ColoreTesto element.
		int colore = colorePrincipale;
		//ColoreTesto
		if(isSenzaConColori) {
			// With automatic colours the ColoreTesto element is skipped entirely, but AlphaTesto
			// below is still applied to the colour getTextColor returns.
			colore = getTextColor(codAgente);
			//Se dobbiamo attribuire colori in automatico non guardiamo il colore inserito negli XML di configurazione
		}
		else {
			Node nColoreTesto = xml.getChildWithName(pulsante, "ColoreTesto");
			if(nColoreTesto != null) {
				String txtColoreTesto = nColoreTesto.getTextContent();
				if("S".equals(txtColoreTesto))
					colore = coloreSecondario;
				else if("P".equals(txtColoreTesto))
					colore = colorePrincipale;
				else
					colore = Color.parseColor(nColoreTesto.getTextContent());
			}
		}
		//AlphaTesto (opzionale)
		Node nAlphaTesto = xml.getChildWithName(pulsante, "AlphaTesto");
		if(nAlphaTesto != null) {
			//L'alpha è un valore compreso tra 0 e 1
			float alpha = 1;
			if(nAlphaTesto.getTextContent() != null)
				alpha = Float.parseFloat(nAlphaTesto.getTextContent());
			// Alpha is scaled from 0..1 to 0..255 and rounded, keeping the RGB part. For example,
			// AlphaTesto 0.5 gives round(127.5) = 128, which is 0x80. Values outside 0..1 are not
			// clamped here.
			colore = Color.argb(Math.round(alpha * 255), Color.red(colore), Color.green(colore), Color.blue(colore));
		}
		return colore;
	}
	
	protected int getColoreBordi(WauXMLDomParser xml, Node pulsante) {
		// Borders use the same default as text: colorePrincipale.
		int colore = colorePrincipale;
		//ColoreBordo
		Node nColoreBordo = xml.getChildWithName(pulsante, "ColoreBordo");
		if(nColoreBordo != null) {
			String txtColoreBordo = nColoreBordo.getTextContent();
			if("S".equals(txtColoreBordo))
				colore = coloreSecondario;
			else if("P".equals(txtColoreBordo))
				colore = colorePrincipale;
			else
				colore = Color.parseColor(txtColoreBordo);
		}
		//AlphaBordo (opzionale)
		Node nAlphaBordo = xml.getChildWithName(pulsante, "AlphaBordo");
		if(nAlphaBordo != null) {
			//L'alpha è un valore compreso tra 0 e 1
			float alpha = 1;
			if(nAlphaBordo.getTextContent() != null)
				alpha = Float.parseFloat(nAlphaBordo.getTextContent());
			colore = Color.argb(Math.round(alpha * 255), Color.red(colore), Color.green(colore), Color.blue(colore));
		}
		return colore;
	}
	
	protected int getColorePulsante(WauXMLDomParser xml, Node pulsante) {
		// Unlike text and borders, the background defaults to coloreSecondario, so "S" and a
		// missing ColorePulsante give the same colour.
		int coloreFondo = coloreSecondario;
		Node nColorePulsante = xml.getChildWithName(pulsante, "ColorePulsante");
		if(nColorePulsante != null) {
			String txtColorePulsante = nColorePulsante.getTextContent();
			if("S".equals(txtColorePulsante))
				coloreFondo = coloreSecondario;
			else if("P".equals(txtColorePulsante))
				coloreFondo = colorePrincipale;
			else
				coloreFondo = Color.parseColor(txtColorePulsante);
		}
		//AlphaPulsante (opzionale)
		Node nAlphaPulsante = xml.getChildWithName(pulsante, "AlphaPulsante");
		if(nAlphaPulsante != null) {
			//L'alpha è un valore compreso tra 0 e 1
			float alpha = 1;
			if(nAlphaPulsante.getTextContent() != null)
				alpha = Float.parseFloat(nAlphaPulsante.getTextContent());
			// Same alpha rule as for text: AlphaPulsante 0.25 becomes round(63.75) = 64.
			coloreFondo = Color.argb(Math.round(alpha * 255), Color.red(coloreFondo), Color.green(coloreFondo), Color.blue(coloreFondo));
		}
		return coloreFondo;
	}
	
	/**
	 * Recupera la stringa che corrisponde alla chiave identificativa di contenuti nel database corrente
	 * In questo caso è l'indice riga dell'appModule nel database delle applicazioni
	 */
	protected String getTag(WauXMLDomParser xml, Node pulsante) {
		// The parser maps the button's item id to its index, which is returned as a decimal
		// string. getTagForView later parses such ids back into an Integer.
		String tag = xml.getItemId(pulsante);
		return Integer.toString(xml.getItemIndexById(tag));
	}
	
	protected String getTitolo(WauXMLDomParser xml, Node pulsante) {
		return getTitoloPulsante(xml, pulsante);
	}
	
	public static String getTitoloPulsante(WauXMLDomParser xml, Node pulsante) {
		// A Titolo inside MenuAppL10n takes priority. If that container exists but has no Titolo,
		// the result is "" and the Titolo directly under the button is not consulted.
		Node traduzioni = xml.getChildWithName(pulsante, "MenuAppL10n");
		Node nTitolo;
		if(traduzioni != null)
			nTitolo = xml.getChildWithName(traduzioni, "Titolo");
		else
			nTitolo = xml.getChildWithName(pulsante, "Titolo");
		// Returns an empty string, never null, when no title element is found.
		return (nTitolo != null ? nTitolo.getTextContent() : "");
	}
	
	protected String getTipo(WauXMLDomParser xml, Node pulsante) {
		Node nTipo = xml.getChildWithName(pulsante, "Tipo");
		// Returns "" when the button has no Tipo element.
		return (nTipo != null ? nTipo.getTextContent() : "");
	}
	
	protected boolean isColoreTestoAuto(WauXMLDomParser xml, Node pulsante) {
		// Returns false whatever the node contains.
		return false;
	}
}
