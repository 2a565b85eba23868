/*
 * Opens a URL after an optional reachability check that runs off the main thread. doInBackground
 * probes the URL over HTTP only when fCheckUrl is "1"; otherwise it reports the URL as reachable.
 * onPostExecute then either launches an ACTION_VIEW intent or calls the subclass's
 * goToWebPageFragment, and shows the section's error message in a dialog when the URL is
 * unreachable. The barcode fields are only stored and exposed through getters.
 */
package com.pellaTia.apptc20.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class OpenUrlTask extends AsyncTask<Object, Object, Boolean> {
    private String url;
    private final String fRememberBarcode;
    private String barcodeMessage;
    private final String fLinkEsterni;
    private final String fCheckUrl;
    private final Activity activity;
    private final Sezione selected;

    public OpenUrlTask(Activity activity, String url, String fLinkEsterni, String fCheckUrl, Sezione selected, String fRememberBarcode, String barcodeMessage) {
        this.url = url;
        this.activity = activity;
        this.fCheckUrl = fCheckUrl;
        this.fLinkEsterni = fLinkEsterni;
        this.selected = selected;
        this.fRememberBarcode = fRememberBarcode;
        this.barcodeMessage = barcodeMessage;
    }

    @Override
    protected Boolean doInBackground(Object... objects) {

        boolean response = false;
        // Only an HTTP 200 answer counts as reachable. Redirects, other status codes and any
        // IOException, including a timeout after the 2-second connect limit, all give false.
        if (fCheckUrl != null && "1".equals(fCheckUrl)) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(2 * 1000);
                connection.connect();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    response = true;
                }
            } catch (IOException e) {
                response = false;

            }
        } else {
            response = true;
        }
        return response;

    }

    @Override
    protected void onPostExecute(Boolean reachable) {
        if (reachable) {
            // Any non-empty value other than "0" in fLinkEsterni hands the URL to whichever app
            // handles ACTION_VIEW. Null, empty or "0" keeps the page inside the app.
            if (fLinkEsterni != null && !"".equals(fLinkEsterni) && !"0".equals(fLinkEsterni)){
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(i);
            } else{
                goToWebPageFragment();
            }
        } else {
            // The section's error text may contain HTML, which Html.fromHtml turns into plain text
            // before it is shown. This branch needs selected to be non-null.
            String message = Html.fromHtml(selected.getError_message()).toString();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message)
                    .setNeutralButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (dialog != null) {
                                dialog.cancel();
                            }
                        }
                    });
            AlertDialog dialogGdpr = builder.create();
            dialogGdpr.show();


        }
    }

    /**
     * Implemented by subclasses to show the URL inside the app; it is called on the main thread
     * from onPostExecute.
     */
    protected abstract void goToWebPageFragment();

    public String getUrl() {
        return (url);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getfRememberBarcode() {
        return fRememberBarcode;
    }

    public String getfLinkEsterni() { return fLinkEsterni; }

    /**
     * Returns an empty string instead of null.
     */
    public String getBarcodeMessage() {
        return barcodeMessage != null ? barcodeMessage : "";
    }

    public String getfCheckUrl() {
        return fCheckUrl;
    }
}
