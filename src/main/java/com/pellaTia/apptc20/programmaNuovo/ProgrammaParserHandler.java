/*
 * Builds in-memory maps of sessions, relations, people, tags, ratings, rooms and a
 * day/room/session structure from an XML program document, as a SAX callback handler. Container
 * elements set boolean in_ flags. Each "item" start creates a new entry or adds to the current
 * one, depending on which flags are set and on the current-id fields. characters() appends text
 * from the most recent leaf element, named by tagName, into the current entry. Session and
 * relation ids get a "#" plus event-id suffix once an _ID_EVENTO value has been read. Callers read
 * the maps through the getters after parsing. State only accumulates, so each document needs a
 * fresh instance.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProgrammaParserHandler extends DefaultHandler implements Serializable {

    /**
     * Joins an item id to the event id, for example "42" plus event "7" becomes "42#7".
     */
    private static final String ID_SEPARATOR = "#";

    /**
     * Null until a caller sets it; the parsing callbacks themselves never assign it.
     */
    private Boolean errore = null;
    /**
     * Each flag becomes true at the opening tag of the same name and false at its closing tag. The
     * combination of flags tells which section and sub-list an item belongs to, for example
     * Sessioni plus Tags means a tag id of the current session.
     */
    private boolean in_Sessioni = false;
    private boolean in_Relazioni = false;
    private boolean in_Persone = false;
    private boolean in_Giorni = false;
    private boolean in_Valutazioni = false;
    private boolean in_Sale = false;
    private boolean in_Struttura = false;
    private boolean in_Tag = false;
    private boolean in_Tags = false;
    private boolean in_Peoples = false;
    private boolean in_TipiPers;
    private boolean in_Rels = false;
    private boolean in_Sessions = false;

    /**
     * Current-entry ids at each level persist across child items, so nested items know which
     * parent entry to attach to.
     */
    private String id_item = "";
    /**
     * Name of the latest leaf element, used by characters() as the key under which its text is
     * stored; it is cleared when that element closes.
     */
    private String tagName = "";
    private String id_struttura = "";
    private String id_giorno = "";
    private String id_sala = "";
    private String id_sessione = "";
    private String id_relazione = "";
    private String id_persona = "";
    private String id_tipo_persona = "";
    /**
     * Stays empty until an _ID_EVENTO text outside the known sections is read, and while empty no
     * suffix is appended. The element carrying it must therefore come before the sections for ids
     * to be suffixed.
     */
    private String idEvento = "";

    /**
     * Each session entry holds a "tags" list, a "relazioni" list and a "tipipersone" map from a
     * type description to person ids, plus leaf text fields keyed by element name.
     */
    private final HashMap<String, HashMap<String, Object>> sessioni = new HashMap<String, HashMap<String, Object>>();
    private final HashMap<String, HashMap<String, Object>> relazioni = new HashMap<String, HashMap<String, Object>>();
    private final HashMap<String, HashMap<String, Object>> persone = new HashMap<String, HashMap<String, Object>>();
    private final HashMap<String, HashMap<String, String>> tag = new HashMap<String, HashMap<String, String>>();
    private final HashMap<String, HashMap<String, String>> valutazioni = new HashMap<String, HashMap<String, String>>();
    private final HashMap<String, String> sale = new HashMap<String, String>();
    /**
     * Linked so structure entries, days and rooms keep document order when iterated.
     */
    private final LinkedHashMap<String, HashMap<String, Object>> struttura = new LinkedHashMap<String, HashMap<String, Object>>();

    public void setErrore(Boolean errore) {
        this.errore = errore;
    }

    public Boolean getErrore() {
        return errore;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void startDocument() throws SAXException {
        Log.i("PARSER", "inizio parsing");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void endDocument() throws SAXException {
        Log.i("PARSER", "fine parsing");
    }

    /**
     * The container names are matched first, then "item" is routed by the open flags, and any
     * other element only records its name for characters().
     */
    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {

        if (name.equals("Sessioni")) {
            in_Sessioni = true;
        } else if (name.equals("Relazioni")) {
            in_Relazioni = true;
        } else if (name.equals("Giorni")) {
            in_Giorni = true;
        } else if (name.equals("Valutazioni")) {
            in_Valutazioni = true;
        } else if (name.equals("Sale")) {
            in_Sale = true;
        } else if (name.equals("Persone")) {
            in_Persone = true;
        } else if (name.equals("Struttura")) {
            in_Struttura = true;
        } else if (name.equals("Tag")) {
            in_Tag = true;
        } else if (name.equals("Tags")) {
            in_Tags = true;
        } else if (name.equals("Peoples")) {
            in_Peoples = true;
        } else if (name.equals("TipiPers")) {
            in_TipiPers = true;
        } else if (name.equals("Rels")) {
            in_Rels = true;
        } else if (name.equals("Sessions")) {
            in_Sessions = true;
        } else if (name.equals("item")) {
            String idItem = atts.getValue("id");

            this.id_item = idItem;
            // A nested list item is attached to the session whose id was set by the enclosing
            // session item, so that item must precede its Tags, Rels or TipiPers children.
            if (in_Sessioni && !in_Struttura) {
                if (in_Tags) {
                    ArrayList<String> tags = (ArrayList<String>) sessioni.get(this.id_sessione).get("tags");
                    tags.add(this.id_item);
                } else if (in_Rels) {
                    String idItem_idEvento = idItem;
                    // An id without "#" gets the event suffix ("42" becomes "42#7"); an id already
                    // containing "#" is kept as is.
                    if (idItem_idEvento != null && !idItem_idEvento.contains(ID_SEPARATOR) && idItem != null) {
                        if (!idItem_idEvento.contains(ID_SEPARATOR) && !"".equals(idEvento)) {
                            idItem_idEvento += ID_SEPARATOR + idEvento;
                        }
                    }
                    ArrayList<String> tags = (ArrayList<String>) sessioni.get(this.id_sessione).get("relazioni");
                    tags.add(idItem_idEvento);
                } else if (in_TipiPers) {
                    if (in_Peoples) {
                        ArrayList<String> values = (ArrayList<String>) ((HashMap<String, ArrayList<String>>) sessioni.get(this.id_sessione).get("tipipersone")).get(this.id_tipo_persona);
                        values.add(this.id_item);
                    } else {
                        this.id_tipo_persona = atts.getValue("desc");
                        ((HashMap<String, ArrayList<String>>) sessioni.get(this.id_sessione).get("tipipersone")).put(atts.getValue("desc"), new ArrayList<String>());
                    }
                } else {
                    // An item at the top level of Sessioni starts a new session entry and becomes
                    // the target of following nested items and text.
                    this.id_sessione = atts.getValue("id");
                    HashMap<String, Object> elements = new HashMap<String, Object>();
                    elements.put("tags", new ArrayList<String>());
                    elements.put("relazioni", new ArrayList<String>());
                    elements.put("tipipersone", new HashMap<String, ArrayList<String>>());
                    sessioni.put(this.id_sessione, elements);
                }
            } else if (in_Relazioni) {
                if (in_Tags) {
                    ArrayList<String> tags = (ArrayList<String>) relazioni.get(this.id_relazione).get("tags");
                    tags.add(this.id_item);
                } else if (in_Peoples) {
                    // Maps each speaker's person id to a main-speaker flag, defaulting to "0"
                    // until characters() stores the _F_MAIN_SPEAKER text. Being linked, it keeps
                    // speaker order.
                    LinkedHashMap<String, String> peoples = (LinkedHashMap<String, String>) relazioni.get(this.id_relazione).get("persone");
                    peoples.put(this.id_item, "0");
                } else {
                    this.id_relazione = atts.getValue("id");
                    HashMap<String, Object> elements = new HashMap<String, Object>();
                    elements.put("tags", new ArrayList<String>());
                    elements.put("persone", new LinkedHashMap<String, String>());
                    relazioni.put(this.id_relazione, elements);
                }
            } else if (in_Persone && !in_Struttura) {
                if (in_Tags) {
                    ArrayList<String> tags = (ArrayList<String>) persone.get(this.id_persona).get("tags");
                    tags.add(this.id_item);
                } else if (in_Rels) {
                    // Here the relation id must contain a "#": the part after the first one is
                    // kept and re-suffixed. For example "3#15" with event "7" becomes "15#7"; an
                    // id with no "#" throws ArrayIndexOutOfBoundsException.
                    String idItem_idEvento_parts[] = idItem.split("#");
                    String idItem_idEvento = idItem_idEvento_parts[1];
                    if (idItem_idEvento != null && !idItem_idEvento.contains(ID_SEPARATOR) && idItem_idEvento != null) {
                        if (!idItem_idEvento.contains(ID_SEPARATOR) && !"".equals(idEvento)) {
                            idItem_idEvento += ID_SEPARATOR + idEvento;
                        }
                    }
                    ArrayList<String> tags = (ArrayList<String>) persone.get(this.id_persona).get("relazioni");
                    tags.add(idItem_idEvento);
                } else if (in_TipiPers) {
                    if (in_Sessions) {
                        LinkedHashMap<String, ArrayList<String>> values = (LinkedHashMap<String, ArrayList<String>>) persone.get(this.id_persona).get("tipipersone");
                        // Session ids under a person type follow the same split-and-suffix rule
                        // and are appended to the list opened by the last TipiPers item's desc.
                        String idItem_idEvento_parts[] = idItem.split("#");
                        String idItem_idEvento = idItem_idEvento_parts[1];
                        if (idItem_idEvento != null && !idItem_idEvento.contains(ID_SEPARATOR) && idItem_idEvento != null) {
                            if (!idItem_idEvento.contains(ID_SEPARATOR) && !"".equals(idEvento)) {
                                idItem_idEvento += ID_SEPARATOR + idEvento;
                            }
                        }
                        values.get(id_tipo_persona).add(idItem_idEvento);
                    } else {
                        this.id_tipo_persona = atts.getValue("desc");
                        ((LinkedHashMap<String, ArrayList<String>>) persone.get(this.id_persona).get("tipipersone")).put(atts.getValue("desc"), new ArrayList<String>());
                    }
                } else {
                    // A top-level person item starts a new entry; it is stored under id_item,
                    // which holds the same id attribute just read.
                    this.id_persona = atts.getValue("id");
                    HashMap<String, Object> elements = new HashMap<String, Object>();
                    elements.put("relazioni", new ArrayList<String>());
                    elements.put("sessioni", new ArrayList<String>());
                    elements.put("tags", new ArrayList<String>());
                    elements.put("tipipersone", new LinkedHashMap<String, String>());
                    persone.put(this.id_item, elements);
                }

            } else if (in_Tag) {
                // Tags and ratings only get an empty field map here, keyed by item id;
                // characters() fills them using id_item.
                tag.put(idItem, new HashMap<String, String>());

            } else if (in_Valutazioni) {
                valutazioni.put(idItem, new HashMap<String, String>());
            } else if (in_Sale && !in_Struttura) {

            } else if (in_Struttura) {

                // The structure nests Struttura item > Giorni > day item > Sale > room item >
                // Sessioni > session item, beside a Persone id list. Only an item outside all of
                // those inner containers starts a new structure entry.
                if (in_Sessioni || in_Giorni || in_Sale || in_Persone) {

                } else {
                    this.id_struttura = atts.getValue("id");
                    HashMap<String, Object> elements = new HashMap<String, Object>();
                    elements.put("persone", new ArrayList<String>());
                    elements.put("giorni", new LinkedHashMap<String, LinkedHashMap<String, Object>>());
                    struttura.put(this.id_struttura, elements);
                }

                if (in_Persone) {
                    ((ArrayList) struttura.get(this.id_struttura).get("persone")).add(atts.getValue("id"));
                } else if (in_Giorni) {
                    if (in_Sale) {
                        // A session inside a room is suffixed and appended to that room's list,
                        // under the current day of the current structure entry.
                        if (in_Sessioni) {
                            String idSessione = atts.getValue("id");
                            if (idSessione != null && !idSessione.contains(ID_SEPARATOR) && idSessione != null) {
                                if (!idSessione.contains(ID_SEPARATOR) && !"".equals(idEvento)) {
                                    idSessione += ID_SEPARATOR + idEvento;
                                }
                            }
                            ((ArrayList<String>) ((LinkedHashMap<String, ArrayList<String>>) ((LinkedHashMap<String, LinkedHashMap<String, Object>>) struttura.get(this.id_struttura).get("giorni")).get(id_giorno).get("sale")).get(this.id_sala)).add(idSessione);
                        } else {
                            // A room item opens an empty session list keyed by its id, and later
                            // session items fill it.
                            this.id_sala = atts.getValue("id");
                            ((LinkedHashMap<String, ArrayList<String>>) ((LinkedHashMap<String, LinkedHashMap<String, Object>>) struttura.get(this.id_struttura).get("giorni")).get(id_giorno).get("sale")).put(atts.getValue("id"), new ArrayList<String>());
                        }
                    } else if (in_Sessioni) {
                        // A session directly under a day, outside any room, goes to the day's own
                        // "sessioni" list.
                        String idSessione = atts.getValue("id");
                        if (idSessione != null && !idSessione.contains(ID_SEPARATOR)) {
                            if (!"".equals(idEvento)) {
                                idSessione += ID_SEPARATOR + idEvento;
                            }
                        }
                        ((ArrayList<String>) ((LinkedHashMap<String, LinkedHashMap<String, Object>>) struttura.get(this.id_struttura).get("giorni")).get(this.id_giorno).get("sessioni")).add(idSessione);
                    } else {
                        // A day item opens a linked map with its own session list and room map, so
                        // rooms keep document order.
                        this.id_giorno = atts.getValue("id");
                        LinkedHashMap<String, Object> elements = new LinkedHashMap<String, Object>();
                        elements.put("sessioni", new ArrayList<String>());
                        elements.put("sale", new LinkedHashMap<String, ArrayList<String>>());
                        ((LinkedHashMap<String, HashMap<String, Object>>) struttura.get(this.id_struttura).get("giorni")).put(atts.getValue("id"), elements);
                    }

                }
            }

        } else {
            // Any other element becomes the key for the text that follows.
            this.tagName = name;
        }
    }

    public void endElement(String uri, String name, String qName) throws SAXException {

        if (name.equals("Sessioni")) {
            in_Sessioni = false;
        } else if (name.equals("Relazioni")) {
            in_Relazioni = false;
        } else if (name.equals("Giorni")) {
            in_Giorni = false;
        } else if (name.equals("Valutazioni")) {
            in_Valutazioni = false;
        } else if (name.equals("Sale")) {
            in_Sale = false;
        } else if (name.equals("Persone")) {
            in_Persone = false;
        } else if (name.equals("Struttura")) {
            in_Struttura = false;
        } else if (name.equals("Tag")) {
            in_Tag = false;
        } else if (name.equals("Tags")) {
            in_Tags = false;
        } else if (name.equals("TipiPers")) {
            this.in_TipiPers = false;
        } else if (name.equals("Peoples")) {
            in_Peoples = false;
        } else if (name.equals("Rels")) {
            in_Rels = false;
        } else if (name.equals("Sessions")) {
            in_Sessions = false;
        } else if (name.equals("item")) {
            // The current id is cleared only at the level whose item is closing, so closing a
            // session or person item inside the structure keeps the enclosing day, room and
            // structure ids for the next sibling.
            this.id_item = "";
            if (in_Struttura) {
                if (in_Giorni) {
                    if (in_Sale) {
                        if (in_Sessioni) {

                        } else {
                            this.id_sala = "";
                        }
                    } else if (in_Sessioni) {

                    } else {
                        this.id_giorno = "";
                    }
                } else if (in_Persone) {

                } else {
                    this.id_struttura = "";
                }
            }
        } else {
            // A leaf element closing clears tagName, so later text has no field name until the
            // next leaf starts.
            this.tagName = "";
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {

        // SAX may deliver one text node in several chunks, so each branch below appends to any
        // value already stored rather than replacing it.
        String valore = new String(ch, start, length);

        // Session text is skipped until a session entry exists, and text inside the nested lists
        // is not treated as session fields.
        if (in_Sessioni && !in_Struttura && !in_Tags && !in_Peoples && !in_Rels && !in_TipiPers) {
            if (sessioni.get(id_sessione) == null) return;
            String value = (String) sessioni.get(id_sessione).get(this.tagName);
            if (value != null) {
                sessioni.get(this.id_sessione).put(tagName, value + valore);
            } else {
                sessioni.get(this.id_sessione).put(tagName, valore);
            }
        } else if (in_Relazioni && !in_Tags && !in_Peoples) {
            if (relazioni.get(this.id_relazione) == null) return;
            String value = (String) relazioni.get(this.id_relazione).get(this.tagName);
            // Each _ID_SESSIONE chunk without "#" gets the event suffix before it is stored,
            // matching the ids stored by startElement.
            if (("_ID_SESSIONE").equals(tagName) && !valore.contains(ID_SEPARATOR) && !"".equals(idEvento)) {
                valore += ID_SEPARATOR + idEvento;
            }
            if (value == null) {
                relazioni.get(id_relazione).put(tagName, valore);
            } else {
                relazioni.get(this.id_relazione).put(tagName, value + valore);
            }
        } else if (in_Relazioni && in_Peoples) {
            // Only the _F_MAIN_SPEAKER text is kept for a speaker, overwriting the "0" default for
            // the current person item.
            if ("_F_MAIN_SPEAKER".equals(tagName)) {
                String value = (String) ((HashMap<String, String>) relazioni.get(this.id_relazione).get("persone")).get(this.id_item);
                ((HashMap<String, String>) relazioni.get(this.id_relazione).get("persone")).put(this.id_item, valore);
            }
        } else if (in_Persone && !in_Struttura && !in_Tags && !in_TipiPers && !in_Rels) {
            if (persone.get(this.id_persona) == null) return;
            String value = (String) persone.get(this.id_persona).get(this.tagName);
            if (value == null) {
                persone.get(this.id_persona).put(tagName, valore);
            } else {
                persone.get(this.id_persona).put(tagName, value + valore);
            }
        } else if (in_Tag) {
            if (tag.get(this.id_item) == null) return;
            String value = tag.get(this.id_item).get(this.tagName);
            if (value == null) {
                tag.get(this.id_item).put(tagName, valore);
            } else {
                tag.get(this.id_item).put(tagName, value + valore);
            }
        } else if (in_Valutazioni) {
            if (valutazioni.get(this.id_item) == null) return;
            String value = valutazioni.get(this.id_item).get(this.tagName);
            if (value == null) {
                valutazioni.get(this.id_item).put(tagName, valore);
            } else {
                valutazioni.get(this.id_item).put(tagName, value + valore);
            }
        } else if (in_Sale && !in_Struttura) {
            // Room text is stored only for Description, keyed by the room item's id.
            if ("Description".equals(tagName)) {
                String value = sale.get(this.id_item);
                if (value == null) {
                    sale.put(this.id_item, valore);
                } else {
                    sale.put(this.id_item, value + valore);
                }
            }
        } else if (in_Sessioni && !in_Struttura && in_TipiPers) {

        } else if (in_Struttura) {
            if (in_Giorni) {
                if ("IdEvento".equals(tagName)) {
                    ((LinkedHashMap<String, LinkedHashMap<String, Object>>) struttura.get(this.id_struttura).get("giorni")).get(this.id_giorno).put(this.tagName, valore);
                }
            }
        } else {

            // Text reaches this branch only when no handled section is open, and only _ID_EVENTO
            // is kept from it.
            if ("_ID_EVENTO".equals(tagName)) {
                idEvento = valore;
            }
        }
    }

    /**
     * The getters return the handler's own maps, so changes made by callers affect this handler's
     * state.
     */
    public HashMap<String, HashMap<String, Object>> getSessioni() {
        return sessioni;
    }

    public HashMap<String, HashMap<String, Object>> getRelazioni() {
        return relazioni;
    }

    public HashMap<String, HashMap<String, Object>> getPersone() {
        return persone;
    }

    public HashMap<String, HashMap<String, String>> getTag() {
        return tag;
    }

    public HashMap<String, HashMap<String, String>> getValutazioni() {
        return valutazioni;
    }

    public HashMap<String, String> getSale() {
        return sale;
    }

    public LinkedHashMap<String, HashMap<String, Object>> getStruttura() {
        return struttura;
    }


}
