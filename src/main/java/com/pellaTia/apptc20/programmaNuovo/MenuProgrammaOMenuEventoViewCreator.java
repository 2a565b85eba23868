/*
 * Supplies each menu button's settings to MenuBottoniViewCreator by reading named child nodes of
 * the button's XML node. The deviceName string resource picks the node set: "PHONE" reads the
 * ...Smartphone nodes, and any other value reads the ...Tablet nodes. Colour nodes fall back to
 * the main or secondary colour, optional alpha nodes replace the alpha channel, and absent padding
 * or radius nodes leave null entries.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;

import com.pellaTia.apptc20.bottomPanel.MenuBottoniViewCreator;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuProgrammaOMenuEventoViewCreator extends MenuBottoniViewCreator {

    public MenuProgrammaOMenuEventoViewCreator(Context context,
                                               NodeList coloriBottoni, int coloreP, int coloreS, ScrollView mainScroller, Boolean utilizzaPrefs, String quale) {
        super(context, coloriBottoni, coloreP, coloreS, mainScroller, utilizzaPrefs, quale);
    }


    /**
     * Auto text colour is on only when a ColoreTag child exists and its text is exactly "1";
     * "true", " 1" or a missing node give false.
     */
    @Override
    protected boolean isColoreTestoAuto(WauXMLDomParser wau, Node nodo) {

        Node nodoPadding = wau.getChildWithName(nodo, "ColoreTag");

        if (nodoPadding != null) {
            return "1".equals(nodoPadding.getTextContent());
        }

        return false;
    }

    @Override
    protected String getTitolo(WauXMLDomParser wau, Node nodo) {
        return getTitoloPulsante(wau, nodo);
    }

    /**
     * Prefers the Titolo child, falls back to Nome, and returns "" when neither exists. It is
     * public static so other code can read a button title the same way.
     */
    public static String getTitoloPulsante(WauXMLDomParser wau, Node nodo) {
        Node titoloPulsante = wau.getChildWithName(nodo, "Titolo");

        String risultato = "";
        if (titoloPulsante != null) {
            risultato = titoloPulsante.getTextContent();

        } else {
            titoloPulsante = wau.getChildWithName(nodo, "Nome");
            if (titoloPulsante != null) {
                risultato = titoloPulsante.getTextContent();


            }
        }

        return risultato;
    }

    /**
     * Joins tag and function with one space, e.g. "A" and "B" give "A B";
     * MenuProgrammaFragment.click casts the view tag to a String.
     */
    @Override
    protected Object getTagForView(String tag, String funzione) {
        return tag + " " + funzione;
    }

    /**
     * Fills a four-slot array as top [0], left [1], bottom [2], right [3]; a missing node leaves
     * its slot null, and text that is not an integer throws NumberFormatException.
     */
    @Override
    protected Integer[] getPaddings(WauXMLDomParser wau, Node nodo) {

        int padding = 0;

        Integer[] returnedPads = new Integer[4];

        Node nodoPadding = wau.getChildWithName(nodo, "PHONE"
                .equals(context.getResources().getString(R.string.deviceName)) ? "PaddingTopSmartphone" : "PaddingTopTablet");

        if (nodoPadding != null) {
            padding = Integer.parseInt(nodoPadding.getTextContent());
            returnedPads[0] = padding;
        }

        nodoPadding = wau.getChildWithName(nodo, "PHONE"
                .equals(context.getResources().getString(R.string.deviceName)) ? "PaddingLeftSmartphone" : "PaddingLeftTablet");

        if (nodoPadding != null) {
            padding = Integer.parseInt(nodoPadding.getTextContent());
            returnedPads[1] = padding;
        }

        nodoPadding = wau.getChildWithName(nodo, "PHONE"
                .equals(context.getResources().getString(R.string.deviceName)) ? "PaddingRightSmartphone" : "PaddingRightTablet");

        if (nodoPadding != null) {
            padding = Integer.parseInt(nodoPadding.getTextContent());
            returnedPads[3] = padding;
        }

        nodoPadding = wau.getChildWithName(nodo, "PHONE"
                .equals(context.getResources().getString(R.string.deviceName)) ? "PaddingBottomSmartphone" : "PaddingBottomTablet");

        if (nodoPadding != null) {
            padding = Integer.parseInt(nodoPadding.getTextContent());
            returnedPads[2] = padding;
        }

        return returnedPads;
    }


    @Override
    protected String getTipo(WauXMLDomParser wau, Node nodo) {
        return null;
    }

    /**
     * Returns the Tipo child's text, or "" when the node is absent.
     */
    @Override
    protected String getTag(WauXMLDomParser wau, Node nodo) {
        Node nodoTag = wau.getChildWithName(nodo, "Tipo");
        String tag = "";
        if (nodoTag != null) {
            tag = nodoTag.getTextContent();
        }

        return tag;
    }

    /**
     * Text colour defaults to colorePrincipale. When ColoreTesto exists, auto mode takes
     * getTextColor for the loop index and ignores the node's value; otherwise the text is parsed
     * by Color.parseColor, which throws on an unknown format.
     */
    @Override
    protected int getColoreTesti(WauXMLDomParser wau, Node nodo, int nel_for, boolean isColoreTestoAuto) {


        int colore_testi = colorePrincipale;
        Node coloreTesti = wau.getChildWithName(nodo, "ColoreTesto");
        if (coloreTesti != null) {

            colore_testi = isColoreTestoAuto ? getTextColor(nel_for) : Color.parseColor(coloreTesti.getTextContent());

        }


        // AlphaTesto replaces the alpha channel: 0.5 gives Math.round(127.5) = 128, so the colour
        // becomes 0x80 over the same RGB. An alpha above 1 gives a value past 255.
        Node alphaTesti = wau.getChildWithName(nodo, "AlphaTesto");
        float alpha = 1;
        if (alphaTesti != null) {
            alpha = alphaTesti.getTextContent() != null ? Float.parseFloat(alphaTesti.getTextContent()) : 1;
            colore_testi = Color.argb(Math.round(alpha * 255),
                    Color.red(colore_testi), Color.green(colore_testi),
                    Color.blue(colore_testi));
        }


        return colore_testi;
    }

    /**
     * Same pattern as the text colour without auto mode: ColoreBordo, defaulting to
     * colorePrincipale, then an optional AlphaBordo.
     */
    @Override
    protected int getColoreBordi(WauXMLDomParser wau, Node nodo) {


        Node coloreBordi = wau.getChildWithName(nodo, "ColoreBordo");

        int colore_bordi = colorePrincipale;
        if (coloreBordi != null) {
            colore_bordi = Color.parseColor(coloreBordi.getTextContent());
        }
        Node alphaBordi = wau.getChildWithName(nodo, "AlphaBordo");
        float alpha = 1;
        if (alphaBordi != null) {
            alpha = alphaBordi.getTextContent() != null ? Float.parseFloat(alphaBordi.getTextContent()) : 1;
            colore_bordi = Color.argb(Math.round(alpha * 255),
                    Color.red(colore_bordi), Color.green(colore_bordi),
                    Color.blue(colore_bordi));
        }

        return colore_bordi;
    }


    /**
     * Button fill defaults to coloreSecondario rather than the main colour, then takes
     * ColorePulsante and the optional AlphaPulsante in the same way.
     */
    @Override
    protected int getColorePulsante(WauXMLDomParser wau, Node nodo) {


        Node coloreBottone = wau.getChildWithName(nodo, "ColorePulsante");

        int colore_bottoni = coloreSecondario;
        if (coloreBottone != null) {
            colore_bottoni = Color.parseColor(coloreBottone.getTextContent());
        }

        Node alphaBottoni = wau.getChildWithName(nodo, "AlphaPulsante");
        float alpha = 1;
        if (alphaBottoni != null) {
            alpha = alphaBottoni.getTextContent() != null ? Float.parseFloat(alphaBottoni.getTextContent()) : 1;
            colore_bottoni = Color.argb(Math.round(alpha * 255),
                    Color.red(colore_bottoni), Color.green(colore_bottoni),
                    Color.blue(colore_bottoni));
        }

        return colore_bottoni;
    }

    /**
     * Index 0 comes from Altezza..., 1 from Larghezza... and 2 from the optional Raggio... node,
     * which stays null when absent. The first two nodes are required; if either is missing,
     * getTextContent is called on null and throws.
     */
    @Override
    protected Float[] getDimensioniPulsante(WauXMLDomParser wau, Node nodo) {


        Float[] dimensioniPulsanti = new Float[3];

        if ("PHONE".equals(context.getResources().getString(R.string.deviceName))) {
            dimensioniPulsanti[0] = Float.parseFloat(wau.getChildWithName(nodo, "AltezzaSmartphone").getTextContent());
            dimensioniPulsanti[1] = Float.parseFloat(wau.getChildWithName(nodo, "LarghezzaSmartphone").getTextContent());

            Node nodoRand = wau.getChildWithName(nodo, "RaggioSmartphone");
            if (nodoRand != null) {
                dimensioniPulsanti[2] = Float.parseFloat(nodoRand.getTextContent());
            }
        } else {
            dimensioniPulsanti[0] = Float.parseFloat(wau.getChildWithName(nodo, "AltezzaTablet").getTextContent());
            dimensioniPulsanti[1] = Float.parseFloat(wau.getChildWithName(nodo, "LarghezzaTablet").getTextContent());

            Node nodoRand = wau.getChildWithName(nodo, "RaggioTablet");
            if (nodoRand != null) {
                dimensioniPulsanti[2] = Float.parseFloat(nodoRand.getTextContent());
            }
        }


        return dimensioniPulsanti;
    }
}
