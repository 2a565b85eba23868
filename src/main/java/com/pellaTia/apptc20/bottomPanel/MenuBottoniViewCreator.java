/*
 * Builds a vertical menu of button rows from an XML node list and sizes each button as a
 * percentage of the scroll view's parent. The constructor fixes the pixels-per-percent factors and
 * the background color. creaLayout then walks the top-level items and asks the subclass hooks for
 * colors, sizes, paddings, titles and tags. It starts a new row whenever the summed width shares
 * would pass 100, and attaches a Sezione to section buttons. Icons are resolved by getImgInfo into
 * a position letter and an image reference, and ButtonIconGetter loads them from a drawable
 * resource or a cached or downloaded file before a callback places them on the button.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.pellaTia.androidAppUtils.Async.AbstractBaseTask;
import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoParser;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Subclasses supply how each item's colors, sizes, paddings, title, type and tag are read through
 * the abstract hooks; this base keeps layout, row wrapping and icon loading.
 */
public abstract class MenuBottoniViewCreator {

    /**
     * Pixels per one percent of the parent's height, e.g. a 1600 px parent gives 16; read once at
     * construction, so later size changes of the parent are not reflected.
     */
    private final float conversioneH;
    /**
     * Pixels per one percent of the parent's width, e.g. a 1080 px parent gives 10.8, or 5.4 when
     * the side mode is not "I".
     */
    private float conversioneL;

    /**
     * Screen density, used to turn dp values into pixels for the default padding and the border
     * stroke.
     */
    private final float mDensity;
    /**
     * Background of the whole menu column; stays 0 if the constructor's color parsing throws.
     */
    private int coloreSfondo;
    protected Context context;
    protected int colorePrincipale;
    protected int coloreSecondario;
    /**
     * When true, items are accepted without a Tipo child and no Sezione is attached to the
     * buttons.
     */
    private Boolean isProgrammaOrApp = false;
    /**
     * Side mode: "I" on phones or when no value is passed; "S" and "D" push the rows to the left
     * or right edge.
     */
    String fMenuMetaTablet;

    public MenuBottoniViewCreator(Context context, NodeList contenuto, int colorePrincipale, int coloreSecondario,
                                  ScrollView sv, Boolean isProgrammaOrApp, String menuMetaTablet) {
        super();
        this.isProgrammaOrApp = isProgrammaOrApp;
        this.context = context;
        Resources r = context.getResources();
        mDensity = r.getDisplayMetrics().density;
        // The deviceName resource tells phones apart; phones always get "I" whatever value is
        // passed.
        if (menuMetaTablet != null && !"PHONE".equals(context.getResources().getString(R.string.deviceName))) {
            fMenuMetaTablet = menuMetaTablet;
        } else {
            fMenuMetaTablet = "I";
        }
        // Dividing by 100 makes the XML values read as percentages of the parent; the cast
        // requires the scroll view's parent to be a FrameLayout.
        conversioneH = ((FrameLayout) sv.getParent()).getHeight() / 100f;
        conversioneL = ((FrameLayout) sv.getParent()).getWidth() / 100f;
        // With the menu on one side, buttons get half the width budget, so a 50 percent button
        // spans a quarter of the parent.
        if (!"I".equals(fMenuMetaTablet)) {
            conversioneL = conversioneL / 2f;
        }

        this.colorePrincipale = colorePrincipale;
        this.coloreSecondario = coloreSecondario;

        // se è PROGRAMMA (o VIDEOGALLERY, o ...) allora va recuperato il parametro sul tag ColoreSecondario
        try {
            // ColoreSecondario holds "P" for the primary color, "S" for the secondary, or any
            // string Color.parseColor accepts such as "#FF0000"; with no content the background is
            // transparent.
            if (contenuto != null) {
                WauXMLDomParser programma = new WauXMLDomParser(contenuto, null, null, (String) null);
                String colore = programma.getDirectChild("ColoreSecondario").getTextContent();
                if ("P".equals(colore)) {
                    coloreSfondo = colorePrincipale;
                } else if ("S".equals(colore)) {
                    coloreSfondo = coloreSecondario;
                } else {
                    coloreSfondo = Color.parseColor(colore);
                }
            } else {
                coloreSfondo = ContextCompat.getColor(context, android.R.color.transparent);
            }
        } catch (Exception e) {
            // A color string Color.parseColor rejects makes it throw IllegalArgumentException;
            // that ends here and coloreSfondo keeps 0.
            ContainerActivity.handleException(e);
        }
    }

    /**
     * Returns a vertical LinearLayout of horizontal rows of buttons. The constructor's node list
     * only set the background; this node list is what produces the buttons, and parser exceptions
     * reach the caller.
     */
    public LinearLayout creaLayout(NodeList contenuto, View.OnClickListener clickListener) throws ParserConfigurationException, SAXException, IOException {

        LinearLayout menuRig;
        LinearLayout menuCol;

        Node nodoCorrente;
        String tagCorrente = null;
        String titoloCorrente = null;
        String tipoCorrente = null;
        TipoSezione tipoSezioneEnum = null;

        menuCol = new LinearLayout(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        menuCol.setLayoutParams(layoutParams);
        menuCol.setOrientation(LinearLayout.VERTICAL);
        menuCol.setBackgroundColor(coloreSfondo);
        // The bottom padding is 10 raw pixels, not dp.
        menuCol.setPadding(0, 0, 0, 10);

        WauXMLDomParser menuConf = new WauXMLDomParser(contenuto, null, null, (String) null);

        // Default padding of 5 dp, e.g. 15 px at density 3, used for each side an item leaves
        // unset.
        int spaziatura = (int) (5 * mDensity);

        // Height share of the row being filled; it comes from the row's first button and sizes the
        // row when the row is closed.
        float hTemp = 0f;

        menuRig = new LinearLayout(context);
        menuRig.setOrientation(LinearLayout.HORIZONTAL);

        // Sum of the width shares of the buttons in the current row; once it would pass 100 the
        // row is closed.
        float percentualeDaOccupare = 0f;
        for (int i = 0; i < menuConf.items.getLength(); i++) {
            nodoCorrente = menuConf.items.item(i);
            if (nodoCorrente != null) {
                // Only top-level items are drawn: those whose ParentId is missing, empty or "-1".
                if (menuConf.getChildWithName(nodoCorrente, "ParentId") == null || "".equals(menuConf.getChildWithName(nodoCorrente, "ParentId").getTextContent())
                        || "-1".equals(menuConf.getChildWithName(nodoCorrente, "ParentId").getTextContent())) {
                    Node tipoNode = menuConf.getChildWithName(nodoCorrente, "Tipo");
                    // Outside program or app mode an item needs a Tipo child to become a button.
                    if (isProgrammaOrApp || tipoNode != null) {

                        // The text color is resolved after the background because the hook
                        // receives that background, e.g. to pick a contrasting color.
                        int coloreCorrenteBackground = getColorePulsante(menuConf, nodoCorrente);
                        int coloreCorrenteBordo = getColoreBordi(menuConf, nodoCorrente);
                        boolean coloreTestoAuto = isColoreTestoAuto(menuConf, nodoCorrente);
                        int coloreCorrenteScritte = getColoreTesti(menuConf, nodoCorrente, coloreCorrenteBackground, coloreTestoAuto);

                        Node tagNode = menuConf.getChildWithName(nodoCorrente, "TagId");
                        String tagIdCorrente = (tagNode != null ? tagNode.getTextContent() : "");

                        // Index 0 is the height share, index 1 is the share summed into the row
                        // width, and index 2 is the corner radius. Indexes 0 and 1 are unboxed and
                        // must not be null; a null radius becomes 0.
                        Float[] dimensioniTemp = getDimensioniPulsante(menuConf, nodoCorrente);
                        float wTemp = dimensioniTemp[0];
                        float hToAdd = dimensioniTemp[1];
                        float radius = dimensioniTemp[2] == null ? 0f : dimensioniTemp[2];

                        // Order is top, left, bottom, right; a null entry becomes -1, which
                        // personalizzaBottone replaces with the default spacing.
                        Integer[] paddingTemp = getPaddings(menuConf, nodoCorrente);
                        int pt = paddingTemp[0] == null ? -1 : paddingTemp[0];
                        int pl = paddingTemp[1] == null ? -1 : paddingTemp[1];
                        int pb = paddingTemp[2] == null ? -1 : paddingTemp[2];
                        int pr = paddingTemp[3] == null ? -1 : paddingTemp[3];

                        String[] datiImmagine = getStringheImmagine(context, menuConf, nodoCorrente);


                        // Example with width shares 40, 40 and 30: the sum goes 40, 80, 110, so
                        // the third item closes a row holding the first two and starts a new one
                        // whose sum is 30.
                        percentualeDaOccupare += hToAdd;

                        if (percentualeDaOccupare > 100f) {
                            // The closed row's height is its stored height share in pixels, e.g.
                            // 12 × 16 = 192 px.
                            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (hTemp * conversioneH));
                            if ("S".equals(fMenuMetaTablet)) {
                                layoutParams.gravity = Gravity.LEFT;
                                menuRig.setGravity(Gravity.LEFT);
                            }
                            if ("D".equals(fMenuMetaTablet)) {
                                layoutParams.gravity = Gravity.RIGHT;
                                menuRig.setGravity(Gravity.RIGHT);
                            }
                            menuRig.setLayoutParams(layoutParams);
                            menuCol.addView(menuRig);
                            menuRig = new LinearLayout(context);
                            percentualeDaOccupare = hToAdd;
                            // The item that opened the new row sets that row's height share.
                            hTemp = wTemp;
                        } else if (menuRig.getChildCount() == 0) {
                            hTemp = wTemp;
                        }
                        // dopo il primo elemento i pulsanti prendono l'altezza della riga corrente
                        if (i != 0) {
                            wTemp = hTemp;
                        }

                        // getTipo is the subclass fallback, used only when the item carries no
                        // Tipo child.
                        if (tipoNode != null) {
                            tipoCorrente = tipoNode.getTextContent();
                        } else {
                            tipoCorrente = getTipo(menuConf, nodoCorrente);
                        }

                        String sNewNews = null;
                        // News buttons show a badge with the number of unread news (F_LETTA "0")
                        // stored locally for this event; without EventoId the filter uses the
                        // "_#NULL#_" event value. A count of 0 gives null, so no badge text is
                        // passed.
                        if ("NEWS_EVENTO".equals(tipoCorrente) || "NEWS_APP".equals(tipoCorrente)) {
                            Node eventoIdNode = menuConf.getChildWithName(nodoCorrente, "EventoId");
                            String eventoId = null;
                            if (eventoIdNode != null) {
                                eventoId = eventoIdNode.getTextContent();
                            }
                            TCDBHelper dbHelper = TCDBHelper.getInstance(context);
                            NewsBean filtro = new NewsBean();
                            filtro.set_F_LETTA("0");
                            if (eventoId != null) {
                                filtro.set_ID_EVENTO(eventoId);
                            } else {
                                filtro.set_ID_EVENTO("_#NULL#_");
                            }
                            int sizeNewsEvento = dbHelper.getDatas(filtro).size();
                            sNewNews = (sizeNewsEvento != 0) ? Integer.toString(sizeNewsEvento) : null;
                        }

                        // The boolean tells the button whether it shows only an image, which is
                        // the case for position "I".
                        ButtonWithDrawable toAdd = (datiImmagine != null && "I".equals(datiImmagine[0])) ? new ButtonWithDrawable(context, clickListener, true, sNewNews) : new ButtonWithDrawable(context, clickListener, false, sNewNews);

                        tagCorrente = getTag(menuConf, nodoCorrente);
                        titoloCorrente = getTitolo(menuConf, nodoCorrente);

                        // Argument order: hToAdd fills the parameter named wTemp and wTemp fills
                        // the one named hToAdd. As a result the width share is scaled by the width
                        // factor and the row height share by the height factor.
                        personalizzaBottone(spaziatura, toAdd, titoloCorrente, tagCorrente, tagIdCorrente, hToAdd, wTemp, radius, pt, pl, pr, pb,
                                coloreCorrenteBackground, coloreCorrenteScritte, coloreCorrenteBordo, datiImmagine);

                        // For section buttons the Sezione built below goes to setTag after
                        // personalizzaBottone has set the getTagForView value, so it is the last
                        // tag set.
                        if (!isProgrammaOrApp) {
                            if (tipoNode != null) {
                                tipoSezioneEnum = getTipoSezione(tipoNode.getTextContent());
                                Node nodoId = menuConf.getChildWithName(nodoCorrente, "Id");
                                if (nodoId != null) {
                                    String idCorrente = nodoId.getTextContent();
                                    Node nodoHelp = menuConf.getChildWithName(nodoCorrente, "Help");
                                    boolean isHelp = nodoHelp != null ? StringUtils.string2logic(nodoHelp.getTextContent()) : false;
                                    Node nodoCollassabili = menuConf.getChildWithName(nodoCorrente, "CategorieCollassabili");
                                    boolean categorieCollassabili = (nodoCollassabili != null ? StringUtils.string2logic(nodoCollassabili.getTextContent()) : false);
                                    // The icon is the drawable resource named by datiImmagine[1],
                                    // tinted with the text color; a downloaded-icon reference of
                                    // the form "path##address" names no resource and gives a null
                                    // icon.
                                    Sezione sezObj = new Sezione(titoloCorrente, (datiImmagine != null && datiImmagine.length > 1 ? getButtonIconWithColor(datiImmagine[1], coloreCorrenteScritte) : null), tipoSezioneEnum, idCorrente, isHelp, categorieCollassabili);
                                    Node nodoContenuto = menuConf.getChildWithName(nodoCorrente, "Contenuto");
                                    if (nodoContenuto != null) {
                                        sezObj.setUrl(nodoContenuto.getTextContent());
                                    }
                                    Node nodoLink = menuConf.getChildWithName(nodoCorrente, "LinkEsterno");
                                    if (nodoLink != null) {
                                        sezObj.setF_link_esterni(StringUtils.string2logic(nodoLink.getTextContent()));
                                    }
                                    Node nodoCheckUrl = menuConf.getChildWithName(nodoCorrente, "CheckUrl");
                                    if (nodoCheckUrl != null) {
                                        sezObj.setF_check_url(nodoCheckUrl.getTextContent());
                                    }
                                    Node nodoError = menuConf.getChildWithName(nodoCorrente, "MessaggioErrore");
                                    if (nodoError != null) {
                                        sezObj.setError_message(nodoError.getTextContent());
                                    }
                                    Node nodoBarcode = menuConf.getChildWithName(nodoCorrente, "TestoScansione");
                                    if (nodoBarcode != null) {
                                        sezObj.setBarcode_message(nodoBarcode.getTextContent());
                                    }
                                    Node nodoCacheBarcode = menuConf.getChildWithName(nodoCorrente, "CacheBarcode");
                                    if (nodoCacheBarcode != null) {
                                        sezObj.setF_remember_barcode(StringUtils.string2logic(nodoCacheBarcode.getTextContent()));
                                    }

                                    // _ID_TIPO is kept as param2 only for the two information
                                    // section types.
                                    Node nodoParam2 = menuConf.getChildWithName(nodoCorrente, "_ID_TIPO");
                                    if (nodoParam2 != null && (TipoSezione.INFORMAZIONI.equals(sezObj.getTipoSezione()) || TipoSezione.INFORMAZIONE.equals(sezObj.getTipoSezione()))) {
                                        sezObj.setParam2(nodoParam2.getTextContent());
                                    }

                                    if (TipoSezione.DOCUMENTI.equals(sezObj.getTipoSezione())) {
                                        Node nodoAL = menuConf.getChildWithName(nodoCorrente, "_V_F_ATTIONLINE");
                                        if (nodoAL != null) {
                                            // param2 joins the two flags with "#", e.g. "1" and
                                            // "0" give "1#0"; without an EPOSTER child it ends
                                            // with "#".
                                            String param2 = nodoAL == null ? "" : nodoAL.getTextContent() + "#";
                                            Node eposterNode = menuConf.getChildWithName(nodoCorrente, "_V_F_EPOSTER");
                                            param2 += (eposterNode == null ? "" : eposterNode.getTextContent());
                                            sezObj.setParam2(param2);
                                        }
                                    }
                                    if (TipoSezione.ESPOSITORI.equals(sezObj.getTipoSezione())) {
                                        Node nodoOrdinamento = menuConf.getChildWithName(nodoCorrente, "OrdinamentoEspositori");
                                        if (nodoOrdinamento != null) {
                                            sezObj.setParam2(nodoOrdinamento.getTextContent());
                                        }
                                    }
                                    // Paper program sections carry the raw Colori and
                                    // PulsantiProgramma child lists, or null for each one that is
                                    // missing.
                                    if (TipoSezione.PROGRAMMA_CARTACEO.equals(sezObj.getTipoSezione())) {
                                        Node nodoColori = menuConf.getChildWithName(nodoCorrente, "Colori");
                                        NodeList colori = (nodoColori != null ? nodoColori.getChildNodes() : null);

                                        Node nodoPulsanti = menuConf.getChildWithName(nodoCorrente, "PulsantiProgramma");
                                        NodeList pulsanti = (nodoPulsanti != null ? nodoPulsanti.getChildNodes() : null);

                                        sezObj.setColoriBottoni(colori);
                                        sezObj.setPulsanti(pulsanti);
                                    }

                                    toAdd.setTag(sezObj);
                                }
                            }
                        }
                        // Every accepted item is added to the current row, whether or not a
                        // Sezione was attached.
                        menuRig.addView(toAdd.getLayout());
                    }
                }
            }
        }
        // The last row is always added, even when no item was accepted; in that case it is an
        // empty row with height 0.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (hTemp * conversioneH));
        if ("S".equals(fMenuMetaTablet)) {
            layoutParams.gravity = Gravity.LEFT;
            menuRig.setGravity(Gravity.LEFT);
        }
        if ("D".equals(fMenuMetaTablet)) {
            layoutParams.gravity = Gravity.RIGHT;
            menuRig.setGravity(Gravity.RIGHT);
        }
        menuRig.setLayoutParams(layoutParams);
        menuCol.addView(menuRig);
        return menuCol;
    }

    /**
     * Returns the text color of a button; it receives the computed background and the auto flag,
     * so a subclass can use getTextColor for automatic contrast.
     */
    protected abstract int getColoreTesti(WauXMLDomParser menuConf, Node nodoCorrente, int coloreCorrenteBackground, boolean coloreAuto);

    /**
     * Must return at least four entries, top, left, bottom and right, in percent; null means
     * default spacing.
     */
    protected abstract Integer[] getPaddings(WauXMLDomParser menuConf, Node nodoCorrente);

    /**
     * Must return at least three entries: height share, width share and corner radius, in percent.
     */
    protected abstract Float[] getDimensioniPulsante(WauXMLDomParser menuConf, Node nodoCorrente);

    protected abstract int getColoreBordi(WauXMLDomParser menuConf, Node nodoCorrente);

    protected abstract int getColorePulsante(WauXMLDomParser menuConf, Node nodoCorrente);

    protected abstract boolean isColoreTestoAuto(WauXMLDomParser menuConf, Node nodoCorrente);

    /**
     * Builds the button tag from getTag's result and the TagId text, which is empty when the item
     * has none.
     */
    protected abstract Object getTagForView(String tagO, String tagS);

    /**
     * Called only when the item has no Tipo child.
     */
    protected abstract String getTipo(WauXMLDomParser menuConf, Node nodoCorrente);

    protected abstract String getTag(WauXMLDomParser menuConf, Node nodoCorrente);

    protected abstract String getTitolo(WauXMLDomParser menuConf, Node nodoCorrente);

    /**
     * Subclasses can override this to read image data differently; the default delegates to
     * getImgInfo.
     */
    protected String[] getStringheImmagine(Context context, WauXMLDomParser menuConf, Node nodoCorrente) {
        return getImgInfo(context, menuConf, nodoCorrente);
    }

    /**
     * Returns two entries: a position letter and an image reference, or null when nothing is
     * found. The reference is a drawable name, a "local path##remote address" pair, or a thumbnail
     * address. Items with PosizioneTesto take their letter from it; items without it use ThumbSrc
     * and the letter "T".
     */
    public static String[] getImgInfo(Context context, WauXMLDomParser menuConf, Node nodoCorrente) {
        // immagine da inserire nel pulsante
        String posizioneIcona;
        String parte2 = null;

        Node nodoPosizioneIcona = menuConf.getChildWithName(nodoCorrente, "PosizioneTesto");
        if (nodoPosizioneIcona != null) {

            posizioneIcona = nodoPosizioneIcona.getTextContent();

            Node nodoSrcImg = menuConf.getChildWithName(nodoCorrente, "IconaSrc");
            Node nodoIcona = menuConf.getChildWithName(nodoCorrente, "Icona");

            // se l'icona va scaricata
            if (nodoSrcImg != null && !"".equals(nodoSrcImg.getTextContent())) {

                // The server path is HTML-escaped here; ButtonIconGetter undoes this with
                // Html.fromHtml before it opens the URL.
                String imgName = StringUtils.escapeHtml(StringUtils
                        .getServerResourceCompletePath(nodoSrcImg
                                .getTextContent()));

                // Downloaded icons are cached in a fixed folder under the app's files directory.
                String dirName = context.getFilesDir().getAbsolutePath() + File.separator
                        + "appMULTI" + File.separator
                        + "immaginiMenu" + File.separator;
                // The name comes from the XML, so a name containing ".." could point outside the
                // cache folder; such names are logged and give no image.
                if (isInsideFolder(new File(dirName), new File(dirName + imgName))) {
                    parte2 = dirName + imgName;
                    // Format is the local path, then "##", then the server address followed by the
                    // name; ButtonIconGetter splits on "##".
                    parte2 = parte2 + "##" + context.getResources().getString(R.string.indirizzo)
                            + imgName;
                } else {
                    Log.e(MenuBottoniViewCreator.class.getName(),
                            "Percorso icona non valido: " + imgName);
                }
                // altrimenti prendo l'icona interna
            } else if (nodoIcona != null
                    && !"".equals(nodoIcona.getTextContent())) {
                parte2 = nodoIcona.getTextContent();
                // Lowercased to match resource naming; a TipoIcona of "V" selects the "_vuota"
                // variant of the same drawable name.
                parte2 = parte2.toLowerCase();
                try {
                    if (isFullImage(menuConf, nodoCorrente)) {
                        parte2 = parte2 + "_vuota";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without PosizioneTesto the thumbnail address is used with position "T", which
            // personalizzaBottone renders as text only.
            Node nodoSrcImg = menuConf.getChildWithName(nodoCorrente, "ThumbSrc");
            if (nodoSrcImg != null) {
                parte2 = StringUtils.escapeHtml(nodoSrcImg.getTextContent());
                parte2 = context.getResources().getString(R.string.indirizzo) + parte2;
            }
            posizioneIcona = "T";
        }
        String[] datiImg = new String[2];
        datiImg[0] = posizioneIcona;
        datiImg[1] = parte2;
        return datiImg;
    }

    /**
     * Compares canonical paths, which resolve ".." and links. The appended separator stops a
     * sibling such as "immaginiMenuX" from passing as inside "immaginiMenu". An IOException counts
     * as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True only when TipoIcona is exactly "V".
     */
    protected static boolean isFullImage(WauXMLDomParser menuConf, Node nodoCorrente) {
        Node nodoTipoIcona = menuConf.getChildWithName(nodoCorrente, "TipoIcona");
        return nodoTipoIcona != null && "V".equals(nodoTipoIcona.getTextContent());
    }

    /**
     * Styles one button: sets its tag, draws a rounded bordered background, places text and/or an
     * icon by the position letter, then sizes and pads it. The parameter named wTemp arrives as
     * the width share and hToAdd as the height share; both are percent values converted to pixels
     * here.
     */
    @SuppressLint("NewApi")
    private void personalizzaBottone(int spaziatura, ButtonWithDrawable toAdd, String titoloCorrente, String tagCorrente,
                                     String tagIdCorrente, float wTemp, float hToAdd, float radius, int pt, int pl, int pr, int pb, int coloreCorrenteBackground,
                                     int coloreCorrenteScritte, int coloreCorrenteBordo, String[] datiImmagine) {
        toAdd.setTag(getTagForView(tagCorrente, tagIdCorrente));

        // Example: a width share of 25 at 10.8 px per percent gives 270 px; the corner radius also
        // uses the width factor.
        wTemp = conversioneL * wTemp;
        hToAdd = conversioneH * hToAdd;
        radius = conversioneL * radius;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Eight values give an x and a y radius for each of the four corners.
        shape.setCornerRadii(new float[]{radius, radius, radius, radius,
                radius, radius, radius, radius});
        // The border is 1 dp wide.
        shape.setStroke((int) (1 * mDensity), coloreCorrenteBordo);
        shape.setColor(coloreCorrenteBackground);

        toAdd.setBackgroundResource(shape, coloreCorrenteBackground, coloreCorrenteBordo);

        // lo setto solo se trovo qualcosa
        if (datiImmagine != null) {
            // Position letters: "T" is text only and "I" is image only. "R", "L", "U" and "D" show
            // text with the icon in one of the four slots of setCompoundDrawable. Any other letter
            // sets neither text nor icon.
            if ("T".equals(datiImmagine[0])) {
                toAdd.setText(Html.fromHtml(titoloCorrente).toString());
                toAdd.setTextColor(coloreCorrenteScritte);
            } else {

                // Callback that places the loaded drawable on the button once ButtonIconGetter
                // finishes; it stays null for "I"-less unknown letters, so nothing is loaded.
                AbstractOnDataFetched<Drawable> ch = null;

                if ("I".equals(datiImmagine[0])) {
                    ch = new AbstractOnDataFetched<Drawable>() {
                        @Override
                        public void setDataInPageWithResult(Drawable result) {
                            toAdd.setImageDrawable(result);
                        }
                    };
                } else if ("R".equals(datiImmagine[0])) {
                    ch = new AbstractOnDataFetched<Drawable>() {
                        @Override
                        public void setDataInPageWithResult(Drawable result) {
                            toAdd.setCompoundDrawable(result, null, null, null);
                        }
                    };
                    toAdd.setText(Html.fromHtml(titoloCorrente).toString());
                    toAdd.setTextColor(coloreCorrenteScritte);
                } else if ("L".equals(datiImmagine[0])) {
                    ch = new AbstractOnDataFetched<Drawable>() {
                        @Override
                        public void setDataInPageWithResult(Drawable result) {
                            toAdd.setCompoundDrawable(null, null, result, null);
                        }
                    };
                    toAdd.setText(Html.fromHtml(titoloCorrente).toString());
                    toAdd.setTextColor(coloreCorrenteScritte);
                } else if ("U".equals(datiImmagine[0])) {
                    ch = new AbstractOnDataFetched<Drawable>() {
                        @Override
                        public void setDataInPageWithResult(Drawable result) {
                            toAdd.setCompoundDrawable(null, null, null, result);
                        }
                    };
                    toAdd.setText(Html.fromHtml(titoloCorrente).toString());
                    toAdd.setTextColor(coloreCorrenteScritte);
                } else if ("D".equals(datiImmagine[0])) {
                    ch = new AbstractOnDataFetched<Drawable>() {
                        @Override
                        public void setDataInPageWithResult(Drawable result) {
                            toAdd.setCompoundDrawable(null, result, null, null);
                        }
                    };
                    toAdd.setText(Html.fromHtml(titoloCorrente).toString());
                    toAdd.setTextColor(coloreCorrenteScritte);
                }
                if (ch != null) {
                    // The icon is loaded through TaskRunner; the button height in pixels goes to
                    // the loader.
                    new TaskRunner().executeAsync(new ButtonIconGetter(context, datiImmagine[1], coloreCorrenteScritte, (int) hToAdd, ch));
                }
            }
        } else {
            // With no image data the title is shown as plain text with HTML markup removed.
            toAdd.setText(Html.fromHtml(titoloCorrente).toString());
            toAdd.setTextColor(coloreCorrenteScritte);
        }
        LayoutParams p = new LayoutParams((int) wTemp, (int) hToAdd);
        toAdd.setLayoutParams(p);

        // -1 means default spacing; otherwise left and right use the width factor and top and
        // bottom the height factor, e.g. pl 2 at 5.4 px per percent gives 11 px.
        toAdd.setPadding((pl == -1 ? spaziatura : Math.round(pl * conversioneL)),
                (pt == -1 ? spaziatura : Math.round(pt * conversioneH)),
                (pr == -1 ? spaziatura : Math.round(pr * conversioneL)),
                (pb == -1 ? spaziatura : Math.round(pb * conversioneH)));
    }

    /**
     * Tints a resource icon with the text color. mutate gives this drawable its own state, so the
     * filter does not alter other drawables loaded from the same resource.
     */
    private Drawable getButtonIconWithColor(String tipoIcona, int coloreCorrenteScritte) {
        Drawable d = getButtonIcon(tipoIcona, context);

        if (d == null) {
            return null;
        }

        Drawable draw = d.mutate();

        draw.setColorFilter(coloreCorrenteScritte, Mode.SRC_ATOP);
        return draw;
    }

    /**
     * Maps a section code to TipoSezione. The first group matches ignoring case; the PC_ codes,
     * DATI_PERSONALI and NEWS_EVENTO match only in exact case. Anything else, null included, is
     * logged and gives null.
     */
    public static TipoSezione getTipoSezione(String tipoSezione) {
        TipoSezione tipoSezioneEnum = null;
        if ("HOME".equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.HOME;
        } else if ("DOCUMENTI"
                .equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.DOCUMENTI;
        } else if ("INFORMAZIONI"
                .equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.INFORMAZIONI;
        } else if ("INFORMAZIONE"
                .equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.INFORMAZIONE;
        } else if ("LUOGHI"
                .equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.LUOGHI;
        } else if ("PROGRAMMA"
                .equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.PROGRAMMA;
        } else if ("ESPOSITORI"
                .equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.ESPOSITORI;
        } else if ("EPOSTER"
                .equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.EPOSTER;
        } else if ("LIVE".equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.LIVE;
        } else if ("FOTO_MANAGER"
                .equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.FOTO_MANAGER;
        } else if ("CHAT".equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.CHAT;
        } else if ("TELEVOTER"
                .equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.TELEVOTER;
        } else if ("WEB".equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.WEB;
        } else if ("PROGRAMMA_CARTACEO"
                .equalsIgnoreCase(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.PROGRAMMA_CARTACEO;
        } else if ("PC_ORARIO".equals(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.PROGRAMMA_CARTACEO_ORARIO;
        } else if ("PC_SALE".equals(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.PROGRAMMA_CARTACEO_SALE;
        } else if ("PC_FACULTY".equals(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.PROGRAMMA_CARTACEO_FACULTY;
        } else if ("PC_SINOTTICO".equals(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.PROGRAMMA_CARTACEO_SINOTTICO;
        } else if ("PC_TAG".equals(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.PROGRAMMA_CARTACEO_TAG;
        } else if ("PC_AGENDA".equals(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.PROGRAMMA_CARTACEO_AGENDA;
        } else if ("DATI_PERSONALI".equals(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.DATI_PERSONALI;
        } else if ("NEWS_EVENTO".equals(tipoSezione)) {
            tipoSezioneEnum = TipoSezione.NEWS_EVENTO;
        } else {
            Log.e(MenuDinamicoParser.class.getName(),
                    "Codice sezione non conosciuto: " + tipoSezione);
        }
        return tipoSezioneEnum;
    }

    /**
     * Looks up a drawable resource by its lowercased name; getIdentifier gives 0 for an unknown
     * name, and the NotFoundException that follows is turned into null.
     */
    public static Drawable getButtonIcon(String tipoIcona, Context context) {

        if (tipoIcona == null || tipoIcona.equals(""))
            return null;

        tipoIcona = tipoIcona.toLowerCase();
        Drawable draw;
        int id = context.getResources().getIdentifier(
                tipoIcona, "drawable", context.getPackageName());
        try {
            draw = context.getDrawable(id);
        } catch (Resources.NotFoundException e) {
            Log.e(context.getClass().getSimpleName(),
                    "Tipo icona non conosciuto: " + tipoIcona);
            return null;
        }
        return draw;
    }


    /**
     * Black on backgrounds that SessioneDettaglioAdapter.isBright judges bright, white otherwise.
     */
    protected int getTextColor(int colorePulsante) {
        return SessioneDettaglioAdapter.isBright(colorePulsante) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Task that resolves a button icon: call produces the drawable, and setDataAfterLoading hands
     * it, possibly null, to the listener.
     */
    public static class ButtonIconGetter extends AbstractBaseTask<Drawable> {

        String immagine;
        int coloreTesti;
        int hBottone;
        Context context;
        private final AbstractOnDataFetched<Drawable> listener;

        public ButtonIconGetter(Context context, String immagine, int coloreTesti, int hBottone, AbstractOnDataFetched<Drawable> listener) {
            this.immagine = immagine;
            this.coloreTesti = coloreTesti;
            this.hBottone = hBottone;
            this.listener = listener;
            this.context = context;
        }

        @Override
        public Drawable call() throws Exception {
            return loadImage();
        }

        @Override
        public void setDataAfterLoading(Drawable result) {
            listener.setDataInPageWithResult(result);
        }

        /**
         * Tries a drawable resource first. Failing that, a "path##address" reference is served
         * from the cached file, which is downloaded when absent. Returns null when neither works.
         */
        protected Drawable loadImage() {
            Drawable d = MenuBottoniViewCreator.getButtonIcon(immagine, context);
            if (d == null) {
                if (immagine != null && immagine.contains("##")) {
                    // formato: percorso locale##indirizzo remoto
                    String[] dati = immagine.split("\\#\\#");
                    String filePath = dati[0];
                    File file = new File(filePath);
                    // Downloads only on a cache miss; an existing file is reused as it is.
                    if (!file.exists()) {
                        String address = Html.fromHtml(dati[1]).toString();
                        HttpURLConnection connection = null;
                        try {
                            URL url = new URL(address);
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestProperty("User-agent", "Mozilla/4.0");
                            connection.connect();
                            InputStream input = new BufferedInputStream(
                                    connection.getInputStream());
                            // Creates the cache folder on first use.
                            file.getParentFile().mkdirs();
                            OutputStream output = new FileOutputStream(file);
                            byte[] buffer = new byte[1024];
                            int bytesRead = 0;
                            while ((bytesRead = input.read(buffer)) != -1) {
                                output.write(buffer, 0, bytesRead);
                            }
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed download removes the partial file, so the next attempt
                            // downloads again instead of decoding a broken cache.
                            file.delete();
                        } finally {
                            if (connection != null) connection.disconnect();
                        }
                    }
                    // decodeFile gives null for a missing or undecodable file, and then no icon is
                    // returned.
                    Bitmap img = BitmapFactory.decodeFile(file
                            .getAbsolutePath());
                    if (img != null) {
                        int sizePixel = context.getResources().getDimensionPixelSize(R.dimen.altezza_totale_menu);
                        int sizePixelImg = context.getResources().getDimensionPixelSize(R.dimen.icona_menu_bottoni);
                        // The dimension is read in pixels and then converted again as if it were
                        // dp; at density 2 a 24 dp dimension becomes 48 and then 96 px.
                        sizePixelImg = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizePixelImg, context.getResources().getDisplayMetrics());
                        Bitmap b = Bitmap.createScaledBitmap(img, sizePixelImg, sizePixelImg, false);
                        d = new BitmapDrawable(context.getResources(), b);
                        // Bounds use the total menu height dimension, independent of the scaled
                        // bitmap size.
                        d.setBounds(0, 0, sizePixel, sizePixel);
                    } else {
                        d = null;
                    }
                } else {
                    Log.e(getClass().getName(),
                            "Tipo icona non conosciuto: " + immagine);
                    return null;
                }
            }
            if (d != null) {
                // Only resource icons are tinted with the text color; downloaded images keep their
                // own colors.
                if (!immagine.contains("##")) {
                    d = d.mutate();
                    d.setColorFilter(coloreTesti, Mode.SRC_ATOP);
                }
            } else {
                return null;
            }

            return d;
        }
    }
}
