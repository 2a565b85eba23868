/*
 * Handles a tap on a menu item described by an XML node. The advertising list is checked first,
 * and then the item is dispatched on its Tipo text: it may open a fragment, start an activity,
 * download and view a PDF, fetch a photo gallery, or open a web link after filling in its
 * placeholders. invoke stores the parser, context, listener and chosen node in fields that clicca,
 * openFrag and the private helpers read later, so invoke must run before any of them. The
 * aspettaUtente flag gates clicca, and every fragment reaches the screen through
 * onSceltoElemento.onSceltoFrammento.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncHttpToFileTask;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.AsyncOpenUrlTask;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.OnDataFetchedWithExceptionAndContext;
import com.pellaTia.androidAppUtils.Async.OnOpenUrlTaskListener;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.fragments.EventiMultiFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.VersionNumberFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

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

public abstract class ClickAppMultiExecutor {

    /**
     * Only YoutubeByUpload is compared by name against the item's TipoVideo text; any other value,
     * including unknown ones, goes to startVideo.
     */
    public enum TipoVideo {
        YoutubeByCode, YoutubeByUpload, FileSystem
    }

    /**
     * Static, so it is shared by every instance and replaced on each WEB click; it is built even
     * when the barcode path runs instead of the task.
     */
    public static AsyncOpenUrlTask urlTask;

    private Node scelto;
    private WauXMLDomParser itemParser;
    private Context context;
    /**
     * Starts true, so clicca does nothing until something sets it false.
     */
    private boolean aspettaUtente = true;
    private MenuDinamicoSceltaSelezionata onSceltoElemento;

    public ClickAppMultiExecutor() {
        super();
    }

    /**
     * Saves all arguments in fields for the later clicca call, reads the item Id, then starts an
     * asynchronous advertising lookup whose listener decides between the ads screen and clicca.
     * The listener receives the downloaded file, or null when the download failed.
     */
    public void invoke(final WauXMLDomParser itemParser, final Context ctx, final Fragment original,
                       final MenuDinamicoSceltaSelezionata onSceltoElemento, Node scelto) {
        this.context = ctx;
        this.itemParser = itemParser;
        this.onSceltoElemento = onSceltoElemento;
        this.scelto = scelto;
        try {
            // Read before the async work starts; if the Id child is missing, the outer catch hands
            // the exception to ContainerActivity.handleException and nothing is fetched.
            final String item = itemParser.getDirectChild("Id").getTextContent();
            AbstractOnDataFetchedWithContext listener = new AbstractOnDataFetchedWithContext<File>(ctx) {
                @Override
                public void setDataInPageWithResult(File result) {
                    if (result != null) {
                        try {
                            WauXMLDomParser p = new WauXMLDomParser(new FileInputStream(result));
                            // Filters the downloaded list by the two date fields and by MenuId
                            // matching this item; only entries left afterwards count as ads for
                            // this menu item.
                            p.filterTwoDates("DataInizio", "DataFine", "MenuId", item);
                            if (p.getItemsLength() > 0) {
                                Intent intent = new Intent(context, AdsActivity.class);
                                intent.putExtra("item", item);
                                intent.putExtra("tipo", XmlUrlCreator.ADVERTISING_APP);
                                // Started from the original fragment with request code 0, so the
                                // result returns to that fragment; clicca is not called on this
                                // path.
                                original.startActivityForResult(intent, 0);
                            } else {
                                // The flag must be cleared first, otherwise clicca returns
                                // immediately without doing anything.
                                setAspettaUtente(false);
                                clicca();
                            }
                        } catch (Exception e) {
                            // The file is deleted on any failure in this block, including
                            // exceptions thrown by clicca, so a broken download is not parsed
                            // again.
                            result.delete();
                            ContainerActivity.handleException(e);
                        }
                    } else {
                        // A null result means the advertising download failed; the OK button only
                        // closes the dialog, and the item is not opened.
                        AlertDialog dialog = new AlertDialog.Builder(context).setNeutralButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setMessage(context.getString(R.string.errore_download)).create();
                        dialog.show();
                    }
                }
            };
            new TaskRunner().executeAsync(new AsyncOnlineFinder(ctx, XmlUrlCreator.ADVERTISING_APP, listener, true));

        } catch (Exception e) {
            ContainerActivity.handleException(e);
        }
    }

    public boolean isAspettaUtente() {
        return aspettaUtente;
    }

    public void setAspettaUtente(boolean aspettaUtente) {
        this.aspettaUtente = aspettaUtente;
    }

    /**
     * Does nothing while aspettaUtente is true. Otherwise it reads Tipo and Id and handles EVENTO
     * on its own. Every other type either builds a fragment that is passed to openFrag at the end,
     * or hands off to a helper that shows its own fragment or activity.
     */
    public void clicca() throws IOException, SAXException, ParserConfigurationException {
        if (!isAspettaUtente()) {
            String tipo = itemParser.getDirectChild("Tipo").getTextContent();
            final String idItem = itemParser.getDirectChild("Id").getTextContent();
            // EVENTO opens the login screen for the event held in Contenuto, using request code
            // 15. The context must be castable to both TecnoConferenceActivity and AppActivity.
            if (tipo.equals("EVENTO")) {
                String idEvento = itemParser.getDirectChild("Contenuto").getTextContent();
                Intent intent = new Intent(context, PreLoginActivity.class);
                intent.putExtra("idEvento", idEvento);
                // NO_HISTORY keeps the login screen off the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                ((TecnoConferenceActivity) context).logEvent(idEvento, ("APP"), "EVENTO", 1);

                ((AppActivity) context).startActivityForResult(intent, 15);

            } else {
                // Shared by every branch; ID_QUESTO_ITEM travels with whichever fragment is
                // finally shown, including the YouTube page.
                final Bundle args = new Bundle();
                args.putString("ID_QUESTO_ITEM", idItem);


                // Stays null for PDF, FOTO, VIDEO, unknown types and most WEB paths, in which case
                // openFrag only logs the click.
                Fragment frag = null;

                switch (tipo) {
                    case "LISTA":
                        // A nested list is built from the Children nodes of the chosen node, so a
                        // LISTA item shows its own sub-items.
                        NodeList mNode = itemParser.getAllChildsWithName(scelto, "Children");
                        WauXMLDomParser parser = new WauXMLDomParser(mNode, null, null, (String) null);
                        MULTIListaFragment fra = new MULTIListaFragment();
                        fra.setDomParser(parser);
                        frag = fra;
                        break;
                    case "PDF":
                        showPdf(itemParser);
                        break;
                    case "FOTO":
                        apriSlideFoto(itemParser);
                        break;
                    case "VIDEO":
                        String tipoVideo = itemParser.getDirectChild("TipoVideo").getTextContent();
                        if (TipoVideo.YoutubeByUpload.toString().equals(tipoVideo)) {
                            startYouTubeVideo(itemParser, args);
                        } else {
                            startVideo(itemParser);
                        }
                        break;
                    case "WEB":
                        // Html.fromHtml decodes HTML entities in the stored link before
                        // placeholders are replaced.
                        final String linkWeb = Html.fromHtml(itemParser.getDirectChild("Contenuto").getTextContent()).toString();
                        // A missing CacheBarcode node counts as false.
                        final boolean cacheBarcode = itemParser.getDirectChild("CacheBarcode") != null ? StringUtils.string2logic(itemParser.getDirectChild("CacheBarcode").getTextContent()) : false;
                        final String testoScansione;
                        // The scan prompt comes from MenuAppL10n/TestoScansione; a missing node or
                        // empty text gives an empty prompt.
                        if (itemParser.getDirectChild("MenuAppL10n") != null) {
                            //noinspection ConstantConditions
                            Node menuScansione = itemParser.getDirectChild("MenuAppL10n");
                            Node netto = itemParser.getChildWithName(menuScansione, "TestoScansione");
                            if (netto != null && !"".equals((netto.getTextContent()))) {
                                //noinspection ConstantConditions
                                testoScansione = Html.fromHtml(netto.getTextContent()).toString();
                            } else testoScansione = "";
                        } else
                            testoScansione = "";

                        String link = linkWeb;

                        try {

                            // Placeholders are replaced with URL-encoded values. For example,
                            // "...?app=[COD_APP]" with a stored COD_APP of "A B" becomes
                            // "...?app=A+B", because URLEncoder turns spaces into plus signs.
                            SharedPreferences sp = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                            link = link.replace("[COD_APP]", URLEncoder.encode(sp.getString("com.pellaTia.apptc20.COD_APP", ""), "utf-8"));
                            String idEvento = StringUtils.getIdEvento(sp);
                            link = link.replace("[ID_EVENTO]", URLEncoder.encode((idEvento), "utf-8"));

                            File file = null;
                            try {
                                // A NullPointerException here is swallowed and treated the same as
                                // having no user file.
                                file = GenericUtils.getFileUtente(context, idEvento);

                            } catch (NullPointerException npe) {
                            }
                            if (file != null && file.exists()) {
                                try {
                                    WauXMLDomParser domParser = new WauXMLDomParser(new FileInputStream(file));
                                    // The first item of the user file supplies Cognome, Nome and
                                    // Email; Email fills [USERNAME].
                                    link = link.replace("[COGNOME]", URLEncoder.encode(Html.fromHtml(domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(0)), "Cognome").getTextContent()).toString(), "utf-8"));
                                    link = link.replace("[NOME]", URLEncoder.encode(Html.fromHtml(domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(0)), "Nome").getTextContent()).toString(), "utf-8"));

                                    link = link.replace("[USERNAME]", URLEncoder.encode(Html.fromHtml(domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(0)), "Email").getTextContent()).toString(), "utf-8"));
                                } catch (Exception e) {
                                    ContainerActivity.handleException(e);
                                }

                            } else {
                                // Without a user file, the name placeholders become empty and
                                // [USERNAME] becomes NO_LOGIN.
                                link = link.replace("[COGNOME]", URLEncoder.encode("", "utf-8"));
                                link = link.replace("[NOME]", URLEncoder.encode("", "utf-8"));
                                link = link.replace("[USERNAME]", URLEncoder.encode("NO_LOGIN", "utf-8"));
                            }

                        } catch (UnsupportedEncodingException e) {
                            ContainerActivity.handleException(e);
                        }


                        // Final copies so the anonymous listener below can capture them.
                        final boolean fRemBarcode2 = cacheBarcode;
                        final String msgBarcode2 = testoScansione;
                        final String tipo2 = tipo;
                        // Called by the URL task when it chooses to show the page in the app. The
                        // page then goes through openFrag, so the click is logged and the shared
                        // args are attached.
                        OnOpenUrlTaskListener listener = new OnOpenUrlTaskListener() {
                            @Override
                            protected void goToWebPageFragment(String url) {
                                WebPageFragment webPageFragment = new WebPageFragment(url);
                                webPageFragment.setFRememberBarcode(fRemBarcode2);
                                // barcodeMessage is static, so it holds the prompt of the most
                                // recent WEB item.
                                WebPageFragment.barcodeMessage = msgBarcode2;
                                openFrag(webPageFragment, args, tipo2, idItem, null);

                            }
                        };
                        boolean linkEsterno = StringUtils.string2logic(itemParser.getDirectChild("LinkEsterno").getTextContent());
                        // The last two arguments carry the barcode caching flag and the scan
                        // prompt into the task.
                        urlTask = new AsyncOpenUrlTask((Activity) context, link, linkEsterno, false, null, cacheBarcode, testoScansione, listener);

                        // A link with [BARCODE] needs a scan first, so the URL task is not
                        // executed here.
                        if (link.contains("[BARCODE]")) {

                            if (cacheBarcode) {
                                SharedPreferences sharedPreferences = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                                // The key includes the link after substitution, so a different
                                // COD_APP, event or user gives a different cached barcode entry.
                                String savedBarcode = sharedPreferences.getString("com.pellaTia.apptc20.BARCODE.0." + link, "");
                                if ("".equals(savedBarcode)) {
                                    GenericUtils.getBarcodeActivity((Activity) context, testoScansione);
                                } else {
                                    // An external link opens the saved URL in another app and
                                    // returns at once, skipping openFrag and its logging.
                                    if (linkEsterno) {
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(savedBarcode));
                                        context.startActivity(i);
                                        return;
                                    } else {
                                        // An internal link sets frag, so the openFrag call after
                                        // the switch shows the saved URL.
                                        frag = new WebPageFragment(savedBarcode);
                                        ((WebPageFragment) frag).setFRememberBarcode(true);
                                        WebPageFragment.barcodeMessage = testoScansione;
                                    }
                                }
                            } else {
                                GenericUtils.getBarcodeActivity((Activity) context, testoScansione);
                            }
                        } else {
                            // Without a barcode placeholder the URL task runs, and it may call
                            // goToWebPageFragment.
                            TaskRunner runner = new TaskRunner();
                            runner.executeAsync(urlTask);
                        }
                        break;
                    case "INFORMAZIONI":
                        frag = new InformazioniCategorieFragment();
                        break;
                    case "NEWS_APP":
                        frag = new NewsFragment();
                        break;
                    case "EVENTI":
                        frag = new EventiMultiFragment();

                        // EVENTI passes the category from Contenuto and the sort order from
                        // FiltroEventi; both nodes must exist.
                        args.putString("idCat", itemParser.getDirectChild("Contenuto").getTextContent());
                        args.putString("ordinamento", itemParser.getDirectChild("FiltroEventi").getTextContent());

                        break;
                    case "LUOGHI":
                        frag = new LuoghiListaFragment();
                        break;
                    // Titolo is optional. Contenuto is set to an empty string when MenuAppL10n is
                    // missing, but is left unset when MenuAppL10n exists without ContenutoScheda.
                    case "SCHEDA":
                        frag = new MULTISchedaFragment();
                        Node titoloSchedaNode = itemParser.getDirectChild("Titolo");
                        //noinspection ConstantConditions
                        if (titoloSchedaNode != null) {
                            args.putString("Titolo", titoloSchedaNode.getTextContent());
                        }
                        Node list2 = itemParser.getDirectChild("MenuAppL10n");
                        //noinspection ConstantConditions
                        if (list2 != null) {
                            Node root = itemParser.getChildWithName(list2, "ContenutoScheda");
                            //noinspection ConstantConditions
                            if (root != null) {
                                args.putString("Contenuto", root.getTextContent());
                            }
                        } else {
                            args.putString("Contenuto", "");
                        }

                        // FotoURL must exist for SCHEDA items, otherwise getTextContent is called
                        // on a missing node.
                        args.putString("url", itemParser.getDirectChild("FotoURL").getTextContent());

                        break;
                    case "CONTROLLO_VERSIONE":
                        frag = new VersionNumberFragment();
                        break;
                }
                // Reached for every non-EVENTO type except the external cached-barcode path, which
                // returns earlier.
                openFrag(frag, args, tipo, idItem, null);
            }
        }
    }

    /**
     * Logs the click unless the type is LISTA, then attaches args and passes a non-null fragment
     * to the listener. A null fragment only produces the log entry.
     */
    private void openFrag(Fragment frag, Bundle args, String tipo, String idItem, String tag) {
        if (!"LISTA".equals(tipo)) {

            String idEventoPerLogItem;
            SharedPreferences spPerLogItem = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
            idEventoPerLogItem = spPerLogItem.getString("com.pellaTia.apptc20.ID_EVENTO", "noIdEvento");
            // The checks use exact class equality, so subclasses match none of them. AppActivity
            // logs "APP"/"MENU", ContainerActivity logs the stored ID_EVENTO (or
            // "noIdEvento")/"INFO", and any other class logs "cat"/"action".
            if (context.getClass().equals(AppActivity.class)) {
                idEventoPerLogItem = "APP";
            } else if (!context.getClass().equals(ContainerActivity.class)) {
                //il click ad un item di una pagina cat
                idEventoPerLogItem = "cat";
            }
            String tipoLog = context.getClass().equals(AppActivity.class) ? "MENU" : context.getClass().equals(ContainerActivity.class) ? "INFO" : "action";
            ((TecnoConferenceActivity) context).logEvent(idItem, idEventoPerLogItem, tipoLog, 1);
        }
        if (frag != null) {
            if (args != null) {
                frag.setArguments(args);
            }
            // When the activity has a sliding_layout, non-LISTA fragments get the tag "schermo
            // intero", replacing any tag passed in.
            if (!"LISTA".equals(tipo) && ((Activity) context).findViewById(R.id.sliding_layout) != null) {
                tag = "schermo intero";
            }
            onSceltoElemento.onSceltoFrammento(frag, tag);
        }
    }

    /**
     * Builds the gallery URL from the indirizzo resource plus the decoded FotoURL, downloads it,
     * and shows a PhotoPager2 parsed from the response, starting at position 0.
     */
    private void apriSlideFoto(final WauXMLDomParser parser) {
        final String fotoUrl = context.getResources().getString(R.string.indirizzo) +
                (Html.fromHtml(parser.getDirectChild("FotoURL").getTextContent())).toString();
        AbstractOnDataFetched<InputStream> listener = new AbstractOnDataFetched<InputStream>() {
            @Override
            public void setDataInPageWithResult(InputStream result) {
                try {
                    WauXMLDomParser myWauXmlParser = new WauXMLDomParser(result);
                    PhotoPager2 pager = new PhotoPager2();
                    pager.setParser(myWauXmlParser);
                    Bundle args = new Bundle();
                    args.putString("url", fotoUrl);
                    args.putInt("position", 0);
                    pager.setArguments(args);

                    onSceltoElemento.onSceltoFrammento(pager, null);
                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                }
            }
        };
        TaskRunner runner = new TaskRunner();
        // The stream is returned unchanged; parsing happens in the listener, and any parse error
        // goes to handleException.
        AsyncUrlConnectionTask<InputStream> task = new AsyncUrlConnectionTask<InputStream>(context, fotoUrl, listener, true) {
            @Override
            protected InputStream processResponse(InputStream inputStream) {
                return inputStream;
            }
        };
        runner.executeAsync(task);

    }

    /**
     * The video address is the indirizzo resource plus the server path built from VideoSrc. It
     * goes to PlayerFragment under "indirizzo", and the click is not logged because openFrag is
     * bypassed.
     */
    private void startVideo(final WauXMLDomParser parser) {
        PlayerFragment player = new PlayerFragment();
        String indirizzo = context.getResources().getString(R.string.indirizzo) +
                Html.fromHtml(StringUtils.getServerResourceCompletePath(parser.getDirectChild("VideoSrc").getTextContent(), StringUtils.FileType.Video)).toString();
        Bundle args = new Bundle();
        args.putString("indirizzo", indirizzo);
        player.setArguments(args);

        onSceltoElemento.onSceltoFrammento(player, null);
    }

    /**
     * A YouTube upload is shown as a web page of the decoded Src, carrying the shared args from
     * clicca.
     */
    private void startYouTubeVideo(final WauXMLDomParser parser, Bundle args) {
        String s = Html.fromHtml(parser.getDirectChild("Src").getTextContent()).toString();
        WebPageFragment web = new WebPageFragment(s);
        web.setArguments(args);

        onSceltoElemento.onSceltoFrammento(web, null);
    }

    /**
     * Downloads the PDF into the external cache and opens it with an external viewer through a
     * FileProvider URI. An indeterminate progress dialog stays up until the listener dismisses it.
     */
    private void showPdf(final WauXMLDomParser parser) {
        final String pdfId = parser.getDirectChild("PdfId").getTextContent();
        String s = context.getResources().getString(R.string.indirizzo) +
                Html.fromHtml(StringUtils.getServerResourceCompletePath(parser.getDirectChild("PdfSrc").getTextContent(), StringUtils.FileType.Pdf)).toString();

        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.show();

        OnDataFetchedWithExceptionAndContext listener = new OnDataFetchedWithExceptionAndContext<File>(context) {
            @Override
            public void setDataInPageWithResultWithException(File result) throws Exception {
                //noinspection ConstantConditions
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".activities", result);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The read grant lets the viewer app open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                dialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Shown when no installed app handles application/pdf.
                    Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                }

            }
        };
        TaskRunner runner = new TaskRunner();
        // The file goes to externalCacheDir/pdf/pdf_<PdfId>.pdf; for example, PdfId 42 gives
        // pdf_42.pdf.
        AsyncHttpToFileTask task = new AsyncHttpToFileTask(context.getExternalCacheDir().getAbsolutePath() + File.separator + "pdf",
                "pdf_" + pdfId + ".pdf", context, false, s, listener, false);
        runner.executeAsync(task);
    }
}
