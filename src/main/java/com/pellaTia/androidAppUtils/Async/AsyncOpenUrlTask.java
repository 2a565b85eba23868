/*
 * Checks, when asked to, that a URL answers before it is opened, then routes the result to a
 * listener. call() runs the optional HTTP check and yields a Boolean. setDataAfterLoading takes
 * that Boolean and asks the listener to open the URL, either externally or in a web-page fragment,
 * or to show the selected section's error message. The barcode flag and message are not used by
 * either step. They are only exposed through getters for callers to read.
 */
package com.pellaTia.androidAppUtils.Async;

import android.app.Activity;
import android.text.Html;

import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncOpenUrlTask extends AbstractBaseTask<Boolean> {

    /**
     * When true, a good URL is handed to openActivityWithUrl instead of goToWebPageFragment.
     */
    private final boolean fRememberBarcode;
    private final boolean fLinkEsterni;
    /**
     * When false, call() skips the network check and reports the URL as good.
     */
    private final boolean fCheckUrl;
    /**
     * Supplies the error message shown when the check fails, so it must be non-null whenever
     * fCheckUrl is true.
     */
    private final Sezione selected;
    private final Activity activity;

    private String url;
    private String barcodeMessage;

    private OnOpenUrlTaskListener listener;

    public AsyncOpenUrlTask(Activity activity,
                            String url,
                            boolean fLinkEsterni,
                            boolean fCheckUrl,
                            Sezione selected,
                            boolean fRememberBarcode,
                            String barcodeMessage,
                            OnOpenUrlTaskListener listener) {

        this.url = url;
        this.activity = activity;
        this.fCheckUrl = fCheckUrl;
        this.fLinkEsterni = fLinkEsterni;
        this.selected = selected;
        this.fRememberBarcode = fRememberBarcode;
        this.barcodeMessage = barcodeMessage;
        this.listener = listener;
    }

    /**
     * Same as the boolean constructor, but each flag arrives as a string and is converted with
     * StringUtils.string2logic before being stored.
     */
    public AsyncOpenUrlTask(Activity activity,
                            String url,
                            String linkEsterni,
                            String checkUrl,
                            Sezione selected,
                            String rememberBarcode,
                            String barcodeMessage,
                            OnOpenUrlTaskListener listener) {

        this(activity,
                url,
                StringUtils.string2logic(linkEsterni),
                StringUtils.string2logic(checkUrl),
                selected,
                StringUtils.string2logic(rememberBarcode),
                barcodeMessage,
                listener);
    }


    @Override
    public Boolean call() throws Exception {
        // Only a response code of exactly 200 counts as success, so redirects and other 2xx codes
        // are reported as failures. Connection errors, timeouts and malformed URLs (all
        // IOException) also yield false rather than reaching onError.
        if (fCheckUrl) {
            try {
                // in caso di controllo di connessione
                HttpURLConnection con = (HttpURLConnection) (new URL(url).openConnection());
                // Only the connect phase is limited to two seconds; reading the response code has
                // no timeout set here.
                con.setConnectTimeout(2000);
                con.connect();
                return con.getResponseCode() == 200;
            } catch (IOException e) {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void setDataAfterLoading(Boolean urlOk) {
        // A true result opens the URL, and fLinkEsterni decides where. A false result converts the
        // section's HTML error message to plain text before showing it in a dialog.
        if (urlOk) {
            if (fLinkEsterni) {
                listener.openActivityWithUrl(activity, url);
            } else {
                listener.goToWebPageFragment(url);
            }
        } else {
            String risultato = Html
                    .fromHtml(selected.getError_message())
                    .toString();

            listener.showMessageDialog(activity, risultato);

        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getfRememberBarcode(){
        return fRememberBarcode;
    }

    public  boolean getfLinkEsterni(){
        return  fLinkEsterni;
    }

    /**
     * Never returns null: a missing barcode message is reported as an empty string.
     */
    public String getBarcodeMessage() {
        if (barcodeMessage == null){
            return "";
        }
        return barcodeMessage;
    }

    public boolean getfCheckUrl(){
        return fCheckUrl;
    }
}
