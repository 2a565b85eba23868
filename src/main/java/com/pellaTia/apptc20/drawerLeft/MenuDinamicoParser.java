/*
 * Walks menuConf.items in order. Each child value is read as text through testo, so absent
 * children come back as null. Title and icon are built by the same helpers the programme menu and
 * the bottom panel use, and the common options go into setters. One type-dependent extra goes into
 * param2, or, for the paper programme, the Colori and PulsantiProgramma node lists. getTipoSezione
 * turns the Tipo code into a TipoSezione, and unknown codes drop the item.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.content.Context;
import android.util.Log;

import com.pellaTia.apptc20.bottomPanel.MenuBottoniViewCreator;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaOMenuEventoViewCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Turns the MENU_EVENTO file into the Sezione entries of the left drawer, reading the same fields
 * the bottom panel reads for its buttons.
 */
public class MenuDinamicoParser {

    /**
     * Only top-level items (ParentId absent, empty or "-1") with a known Tipo become entries, in
     * file order. INDIETRO closes the event, so it is kept only for an event opened from the
     * multi-event app.
     */
    public static ArrayList<Sezione> getSezioni(Context context, InputStream menuEvento, boolean eventoInMulti)
            throws ParserConfigurationException, SAXException, IOException {
        ArrayList<Sezione> sezioni = new ArrayList<Sezione>();
        WauXMLDomParser menuConf = new WauXMLDomParser(menuEvento, "item");
        for (int i = 0; i < menuConf.items.getLength(); i++) {
            Node nodo = menuConf.items.item(i);
            String parentId = testo(menuConf, nodo, "ParentId");
            // null means the item has no ParentId child. A value such as "12" marks a sub-item,
            // which is skipped.
            if (parentId != null && !"".equals(parentId) && !"-1".equals(parentId)) {
                continue;
            }
            TipoSezione tipo = getTipoSezione(testo(menuConf, nodo, "Tipo"));
            String id = testo(menuConf, nodo, "Id");
            // An item without an Id child is dropped just like one with an unknown Tipo.
            if (tipo == null || id == null || (tipo == TipoSezione.INDIETRO && !eventoInMulti)) {
                continue;
            }
            Sezione sezione = new Sezione(MenuProgrammaOMenuEventoViewCreator.getTitoloPulsante(menuConf, nodo),
                    MenuBottoniViewCreator.getButtonIcon(testo(menuConf, nodo, "Icona"), context), tipo, id,
                    StringUtils.string2logic(testo(menuConf, nodo, "Help")),
                    StringUtils.string2logic(testo(menuConf, nodo, "CategorieCollassabili")));
            sezione.setUrl(testo(menuConf, nodo, "Contenuto"));
            sezione.setF_link_esterni(StringUtils.string2logic(testo(menuConf, nodo, "LinkEsterno")));
            sezione.setF_check_url(testo(menuConf, nodo, "CheckUrl"));
            sezione.setError_message(testo(menuConf, nodo, "MessaggioErrore"));
            sezione.setBarcode_message(testo(menuConf, nodo, "TestoScansione"));
            sezione.setF_remember_barcode(StringUtils.string2logic(testo(menuConf, nodo, "CacheBarcode")));
            // What param2 means depends on the type. Types not listed here leave it unset.
            if (tipo == TipoSezione.INFORMAZIONI || tipo == TipoSezione.INFORMAZIONE) {
                sezione.setParam2(testo(menuConf, nodo, "_ID_TIPO"));
            } else if (tipo == TipoSezione.DOCUMENTI) {
                // "<attionline>#<eposter>", as MenuDinamicoGestoreClick splits it
                String attiOnline = testo(menuConf, nodo, "_V_F_ATTIONLINE");
                String eposter = testo(menuConf, nodo, "_V_F_EPOSTER");
                // A missing flag becomes an empty string so the separator is always there. For
                // example, attiOnline "1" with no eposter gives "1#", and neither gives "#".
                sezione.setParam2((attiOnline == null ? "" : attiOnline) + "#" + (eposter == null ? "" : eposter));
            } else if (tipo == TipoSezione.ESPOSITORI) {
                sezione.setParam2(testo(menuConf, nodo, "OrdinamentoEspositori"));
            } else if (tipo == TipoSezione.PROGRAMMA_CARTACEO) {
                Node colori = menuConf.getChildWithName(nodo, "Colori");
                Node pulsanti = menuConf.getChildWithName(nodo, "PulsantiProgramma");
                // A missing Colori or PulsantiProgramma child is passed on as null, not as an
                // empty list.
                sezione.setColoriBottoni(colori != null ? colori.getChildNodes() : null);
                sezione.setPulsanti(pulsanti != null ? pulsanti.getChildNodes() : null);
            }
            sezioni.add(sezione);
        }
        return sezioni;
    }

    /**
     * INFORMAZIONE is the one drawer code Sezione.getTipoSezionePerCodice does not know; any other
     * unknown or missing code is logged and gives null.
     */
    public static TipoSezione getTipoSezione(String codice) {
        // This check has to come before the lookup, because INFORMAZIONE would otherwise reach the
        // catch and the item would be dropped.
        if ("INFORMAZIONE".equals(codice)) {
            return TipoSezione.INFORMAZIONE;
        }
        try {
            return Sezione.getTipoSezionePerCodice(codice);
        } catch (IllegalArgumentException e) {
            // A null return makes getSezioni skip the item.
            Log.e(MenuDinamicoParser.class.getName(), "Codice sezione non conosciuto: " + codice);
            return null;
        }
    }

    private static String testo(WauXMLDomParser parser, Node nodo, String nome) {
        Node figlio = parser.getChildWithName(nodo, nome);
        // getTextContent joins the text of all descendants, so an empty element gives "" and not
        // null.
        return figlio != null ? figlio.getTextContent() : null;
    }
}
