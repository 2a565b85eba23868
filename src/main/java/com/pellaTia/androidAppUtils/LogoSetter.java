/*
 * Loads a logo into an ImageView through two chained background downloads. set first fetches the
 * home XML for a section chosen from idEvento. The callback parses that XML's resource lists into
 * the two parser fields and builds a LogoUrlCreator from them. It then downloads the image for
 * idSoggetto and decodes it onto the view. The parser fields are overwritten by every home
 * callback, so each call to set replaces them.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.utils.LogoUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.NodeList;

public class LogoSetter {

    private Context context;
    private String idEvento;
    private String codApp;

    private WauXMLDomParser parserPrimario = null;
    private WauXMLDomParser parserSecondario = null;

    public LogoSetter(Context context, String idEvento, String codApp) {
        this.context = context;
        this.idEvento = idEvento;
        this.codApp = codApp;
    }

    public void set(String idSoggetto, ImageView img) {
        final String sezione;
        // A null, "appMULTI" or "0" idEvento selects "MULTIApp"; any other value, such as "42",
        // selects "HOME".
        if (idEvento == null || "appMULTI".equals(idEvento) || "0".equals(idEvento)) {
            sezione = "MULTIApp";
        } else {
            sezione = "HOME";
        }
        AbstractOnDataFetchedWithContext<File> onDownloadHomeKo = new AbstractOnDataFetchedWithContext<File>(context) {

            @Override
            public void setDataInPageWithResult(File homePageFile) {
                // A null file means the home download failed, and the image view is then left
                // unchanged.
                if (homePageFile != null) {
                    try {
                        WauXMLDomParser parserHome = new WauXMLDomParser(new FileInputStream(homePageFile));
                        // In MULTIApp both parsers share the Resources list; otherwise
                        // SponsorImgResources becomes the primary parser and Resources the
                        // secondary one.
                        if (sezione.equals("MULTIApp")) {
                            NodeList resources = parserHome.getAllDirectChildWithName("Resources");
                            parserPrimario = new WauXMLDomParser(resources, null, null, (String) null);
                            parserSecondario = parserPrimario;
                        } else {
                            NodeList resources = parserHome.getAllDirectChildWithName("Resources");
                            parserSecondario = new WauXMLDomParser(resources, null, null, (String) null);
                            NodeList resourcesPrincipali = parserHome.getAllDirectChildWithName("SponsorImgResources");
                            parserPrimario = new WauXMLDomParser(resourcesPrincipali, null, null, (String) null);
                        }
                        LogoUrlCreator urlCreator = new LogoUrlCreator(context, idEvento, codApp, parserPrimario, parserSecondario);
                        AbstractOnDataFetchedWithContext<File> onDownloadImageKo = new AbstractOnDataFetchedWithContext<File>(context) {
                            @Override
                            public void setDataInPageWithResult(File homePageFile) {
                                if (homePageFile != null) {
                                    // decodeFile returns null for unreadable image data, and
                                    // setImageBitmap(null) then clears the view.
                                    Bitmap b = BitmapFactory.decodeFile(homePageFile.getAbsolutePath());
                                    img.setImageBitmap(b);
                                }
                            }
                        };
                        // Created only after the home XML is parsed, because the image URL depends
                        // on both parsers.
                        AsyncFileFinder fileFinderImage = new AsyncFileFinder(urlCreator, idSoggetto, null, onDownloadImageKo, false);
                        TaskRunner taskRunner = new TaskRunner();
                        taskRunner.executeAsync(fileFinderImage);
                    } catch (Exception e) {
                        // Parse and setup errors go to the activity's handler instead of escaping
                        // the callback.
                        ContainerActivity.handleException(e);
                    }
                }
            }
        };
        // The chain starts here; everything above only defines the two callbacks.
        final AsyncFileFinder fileFinderHome = new AsyncFileFinder(context, sezione, null, onDownloadHomeKo, true);
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(fileFinderHome);
    }
}
