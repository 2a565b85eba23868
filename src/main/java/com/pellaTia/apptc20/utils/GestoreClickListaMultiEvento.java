/*
 * Handles taps on a list whose adapter items are XML DOM nodes. A tap stores the chosen node,
 * wraps its children in a parser and passes them, with context, fragment and selection callback,
 * to a freshly created ClickAppMultiExecutor. The static getFragmentToOpen turns a type string and
 * an item parser into the fragment to show with its arguments, or performs the action itself
 * (external browser, PDF download) and returns null. faiClick, isAspettaUtente and
 * setAspettaUtente forward to the latest tap's executor, so onItemClick must run first.
 */
package com.pellaTia.apptc20.utils;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.bottomPanel.ClickAppMultiExecutor;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.fragments.EventiMultiFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GestoreClickListaMultiEvento implements AdapterView.OnItemClickListener {

    private Context context;
    private Fragment fragment;

    private Node scelto;
    private WauXMLDomParser itemParser;

    private String tipoFiltraLista = null;
    private AdapterView<?> parent;

    private MenuDinamicoSceltaSelezionata onSceltoElemento;
    /**
     * Null until the first tap and replaced on every tap.
     */
    ClickAppMultiExecutor executor;

    public GestoreClickListaMultiEvento(final MenuDinamicoSceltaSelezionata onSceltoElemento, Context ctx, Fragment frag) {
        this.onSceltoElemento = onSceltoElemento;
        this.context = ctx;
        this.fragment = frag;
    }

    public void setFiltroLista(String tipoDaFiltrare) {
        this.tipoFiltraLista = tipoDaFiltrare;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.parent = parent;

        // The adapter must return org.w3c.dom.Node items; anything else fails this cast.
        Node n = (Node) parent.getAdapter().getItem(position);
        this.scelto = n;

        NodeList allItems = scelto.getChildNodes();
        itemParser = new WauXMLDomParser(allItems, null, null, (String) null);

        // A new empty anonymous subclass on each tap, so nothing set on an earlier executor, such
        // as the wait flag, carries over.
        executor = new ClickAppMultiExecutor() {};
        executor.invoke(itemParser, context, fragment, onSceltoElemento,scelto);
    }

    /**
     * tipo must be non-null; an unknown value, FOTO and PDF return null, as does WEB with an
     * external link. Every other branch gets a Bundle holding ID_QUESTO_ITEM, except VIDEO, whose
     * fragments bring their own arguments.
     */
    public static Fragment getFragmentToOpen(String tipo, WauXMLDomParser itemParser, Context context, String idTipo, String idSelected) throws IOException, SAXException, ParserConfigurationException {
        String titolo = null;
        String url = null;

        Bundle args = new Bundle();
        args.putString("ID_QUESTO_ITEM", idSelected);

        Fragment frAprire = null;

        if (tipo.equals("LUOGHI")) {
            frAprire = new LuoghiListaFragment();
        } else if (tipo.equals("VIDEO")) {
            String tipoDiCaricamento = itemParser.getDirectChild("TipoCaricamento").getTextContent();
            // TipoCaricamento "0" means a hosted file played by PlayerFragment with the base
            // address prepended; any other value opens Src as a full address in a WebPageFragment
            // that receives the args built so far.
            if ("0".equals(tipoDiCaricamento)) {
                frAprire = getVideoFragment(itemParser, context);
            } else frAprire = getYouTubeVideoFragment(itemParser, args);
            // the video fragments already carry their own arguments
            args = null;
        } else if (tipo.equals("EVENTI")) {
            frAprire = new EventiMultiFragment();
            // The event list reuses generic item fields: _CONTENUTO carries the category id and
            // _F_LINK_ESTERNI the sort order.
            args.putString("idCat", itemParser.getDirectChild("_CONTENUTO").getTextContent());
            args.putString("ordinamento", itemParser.getDirectChild("_F_LINK_ESTERNI").getTextContent());
        } else if (tipo.equals("WEB")) {
            // For WEB, _CONTENUTO holds a URL template; after HTML decoding, each placeholder is
            // replaced, every occurrence, by a UTF-8 URL-encoded value.
            titolo = itemParser.getDirectChild("_CONTENUTO").getTextContent();
            titolo = Html.fromHtml(titolo).toString();

            String linkEsterno = itemParser.getDirectChild("_F_LINK_ESTERNI").getTextContent();
            linkEsterno = Html.fromHtml(linkEsterno).toString();

            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                String codApp = sharedPreferences.getString("com.pellaTia.apptc20.COD_APP", "");
                titolo = titolo.replace("[COD_APP]", URLEncoder.encode(codApp, "utf-8"));

                String idEvento = sharedPreferences.getString("com.pellaTia.apptc20.ID_EVENTO", "");

                // The multi-event marker counts as no event, both in the URL and when looking up
                // the user file.
                if ("appMULTI".equals(idEvento))
                    idEvento = "";

                titolo = titolo.replace("[ID_EVENTO]", URLEncoder.encode(idEvento, "utf-8"));

                File fileUserInfo = null;
                try {
                    // A NullPointerException here is treated as no user file, which leads to the
                    // anonymous values below.
                    fileUserInfo = GenericUtils.getFileUtente(context, idEvento);
                } catch (NullPointerException npe) {
                    // possibile che non ci sia questo file (es. eventi multi), allora non faccio nulla!
                }
                if (fileUserInfo != null && fileUserInfo.exists()) {
                    try {
                        WauXMLDomParser userParser = new WauXMLDomParser(new FileInputStream(fileUserInfo));
                        String cognome;
                        String nome;
                        String email;

                        // Reads the first item of the user file, with _EMAIL filling [USERNAME];
                        // if any read fails, the exception goes to handleException and the
                        // placeholders not yet replaced stay in the URL.
                        cognome = userParser.getChildWithName(userParser.getItem(userParser.getItemIdByIndex(0)), "_COGNOME").getTextContent();
                        cognome = Html.fromHtml(cognome).toString();

                        titolo = titolo.replace("[COGNOME]", URLEncoder.encode(cognome, "utf-8"));

                        nome = userParser.getChildWithName(userParser.getItem(userParser.getItemIdByIndex(0)), "_NOME").getTextContent();
                        nome = Html.fromHtml(nome).toString();
                        titolo = titolo.replace("[NOME]", URLEncoder.encode(nome, "utf-8"));

                        email = userParser.getChildWithName(userParser.getItem(userParser.getItemIdByIndex(0)), "_EMAIL").getTextContent();
                        email = Html.fromHtml(email).toString();
                        titolo = titolo.replace("[USERNAME]", URLEncoder.encode(email, "utf-8"));
                    } catch (Exception e) {
                        ContainerActivity.handleException(e);
                    }
                } else {
                    // Without a user file, surname and name become empty and [USERNAME] becomes
                    // NO_LOGIN, e.g. "page?u=[USERNAME]" gives "page?u=NO_LOGIN".
                    titolo = titolo.replace("[COGNOME]", URLEncoder.encode("", "utf-8"));
                    titolo = titolo.replace("[NOME]", URLEncoder.encode("", "utf-8"));
                    titolo = titolo.replace("[USERNAME]", URLEncoder.encode("NO_LOGIN", "utf-8"));
                }
            } catch (UnsupportedEncodingException e) {
                ContainerActivity.handleException(e);
            }
            url = titolo;

            // An _F_LINK_ESTERNI other than "0" opens the URL in an external app through
            // ACTION_VIEW and returns no fragment; "0" shows it in-app.
            if (!"0".equals(linkEsterno)) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                frAprire = null;
            } else
                frAprire = new WebPageFragment(url);
        } else if (tipo.equals("FOTO")) {
            // ************* N O N   U S A T O
        } else if (tipo.equals("PDF")) {
            // Downloads and opens the PDF asynchronously; no fragment is returned.
            showPdf(itemParser, context);
        } else if (tipo.equals("LISTA")) {
            // Only direct children named item become the entries of the nested list; idTipo is
            // passed on only when given.
            NodeList allItems = itemParser.getAllDirectChildWithName("item");
            WauXMLDomParser domParser = new WauXMLDomParser(allItems, null, null, (String) null);
            MULTIListaFragment listaMULTI = new MULTIListaFragment();

            frAprire = listaMULTI;
            if (idTipo != null) {
                listaMULTI.setIdTipo(idTipo);
            }

            listaMULTI.setDomParser(domParser);

            // When present, the selected id is stored both as ID_QUESTO_ITEM and as id_info.
            if (idSelected != null) args.putString("id_info", idSelected);
        } else if (tipo.equals("SCHEDA")) {
            frAprire = new MULTISchedaFragment();
            // Card fields are passed as raw text, without the HTML decoding the other branches
            // apply.
            String cont = itemParser.getDirectChild("_TITOLO").getTextContent();
            args.putString("Titolo", cont);
            cont = itemParser.getDirectChild("_CONTENUTO").getTextContent();
            args.putString("Contenuto", cont);
            cont = itemParser.getDirectChild("FotoURL").getTextContent();
            args.putString("url", cont);
        } else if (tipo.equals("INFORMAZIONI")) {
            frAprire = new InformazioniCategorieFragment();
        }

        if (frAprire != null) {
            // A null args (the VIDEO case) keeps the arguments the video builders already set.
            if (args != null) {
                frAprire.setArguments(args);
            }
        }

        return frAprire;
    }

    /**
     * Delegates to the executor of the latest tap.
     */
    public void faiClick() throws ParserConfigurationException, SAXException, IOException {
        executor.clicca();

    }

    private void apriSlideFoto(WauXMLDomParser itemParser) {
        String baseUrl = context.getResources().getString(R.string.indirizzo);
        // The photo list address is the base address plus the decoded FotoURL; the response is
        // parsed as XML.
        String url = baseUrl + Html.fromHtml(itemParser.getDirectChild("FotoURL").getTextContent()).toString();

        new UrlConnectionTask<String>(context) {

            @Override
            protected String processResponse(InputStream inputStream) {
                try {
                    WauXMLDomParser domParser = new WauXMLDomParser(inputStream);

                    PhotoPager2 todo = new PhotoPager2();

                    todo.setParser(domParser);

                    Bundle args = new Bundle();
                    // The url argument is a path prefix ending in _ID_FOTO=, and position 0 starts
                    // the pager at the first entry.
                    args.putString("url", "menu_foto.do?fun=getImg&_ID_FOTO=");
                    args.putInt("position", 0);
                    todo.setArguments(args);

                    onSceltoElemento.onSceltoFrammento(todo, null);
                } catch (Exception e) {
                    // Parse or fragment errors go to handleException and no pager is shown; the
                    // task's result is always null.
                    ContainerActivity.handleException(e);
                }
                return null;
            }
        }.execute(url);
    }

    private void startVideo(WauXMLDomParser itemParser) {
        // The cast holds because getVideoFragment always builds a PlayerFragment.
        PlayerFragment videoFragment = (PlayerFragment) getVideoFragment(itemParser, context);

        onSceltoElemento.onSceltoFrammento(videoFragment, null);
    }

    private static Fragment getVideoFragment(WauXMLDomParser itemParser, Context context) {
        PlayerFragment videoFragment = new PlayerFragment();

        String baseUrl = context.getResources().getString(R.string.indirizzo);
        // Src is relative to the base address resource and is HTML-decoded before use.
        String indirizzo = baseUrl + Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();

        Bundle arg = new Bundle();
        arg.putString("indirizzo", indirizzo);
        videoFragment.setArguments(arg);
        return videoFragment;
    }

    private void startYouTubeVideo(WauXMLDomParser itemParser, final Bundle args) {
        WebPageFragment videoFragment = getYouTubeVideoFragment(itemParser, args);

        onSceltoElemento.onSceltoFrammento(videoFragment, null);
    }

    private static WebPageFragment getYouTubeVideoFragment(WauXMLDomParser itemParser, final Bundle args) {
        // Unlike the hosted video, Src is used as a complete address with no base prepended, and
        // the passed bundle becomes the fragment's arguments.
        String indirizzo = Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();
        WebPageFragment videoFragment = new WebPageFragment(indirizzo);

        videoFragment.setArguments(args);
        return videoFragment;
    }

    private static void showPdf(WauXMLDomParser itemParser, Context ctx) {
        // _ID_ITEM names the cached copy, e.g. id 42 gives pdf_42.pdf in the pdf folder of the
        // external cache directory; getExternalCacheDir returns null when shared storage is
        // unavailable, which makes this line throw.
        String id = itemParser.getDirectChild("_ID_ITEM").getTextContent();
        String baseUrl = ctx.getResources().getString(R.string.indirizzo);

        String url = baseUrl + Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();

        // The indeterminate progress dialog is dismissed in doWithFile, once the file is ready.
        final ProgressDialog pdialog = new ProgressDialog(ctx);
        pdialog.setIndeterminate(true);
        pdialog.show();

        new HttpToFileTask(ctx.getExternalCacheDir().getAbsolutePath() + File.separator + "pdf", "pdf_" + id + ".pdf", ctx, false) {

            @Override
            protected void doWithFile(File pdfFile) throws Exception {
                // The authority is the package name plus .activities and must match a FileProvider
                // declared in the manifest, or getUriForFile throws IllegalArgumentException.
                Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".activities", pdfFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // addFlags comes after setFlags, which replaces all flags, so the read grant for
                // the receiving app is kept.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                pdialog.dismiss();

                if (Build.VERSION.SDK_INT >= 24) {
                    try {
                        // On API 24 and above, this StrictMode method is looked up by name and
                        // called through reflection; if that fails, the trace is only printed and
                        // the intent is still started.
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Without an app able to show PDFs, a short toast is shown instead of a crash.
                    Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(url);
    }

    /**
     * Both forward to the executor of the latest tap and throw NullPointerException before any
     * tap.
     */
    public boolean isAspettaUtente() {
        return executor.isAspettaUtente();
    }

    public void setAspettaUtente(boolean b) {
        executor.setAspettaUtente(b);
    }

}
