/*
 * Base for background tasks that fetch a URL and let the subclass turn the response stream into
 * the result. Errors set status to CONNECTION_ERROR. onPostExecute shows a message on the UI
 * thread when notityError is set and a context exists.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.utils.Constants;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Classe generica per eseguire task che lavorano la risposta di una chiamata ad un url
 */
public abstract class UrlConnectionTask<P> extends AsyncTask<String, Integer, P> {

    /**
     * False by default; a subclass sets it to get a message after the task ends.
     */
    protected boolean notityError = false;
    protected Constants.Status status = Constants.Status.NO_ERROR;

    protected Context context = null;

    public UrlConnectionTask(Context context) {
        this.context = context;
    }

    @Override
    protected P doInBackground(String... params) {
        P result = null;
        // Only the first non-null URL is fetched, because of the return inside the loop; for
        // (null, "a", "b") only "a" is fetched. With no non-null URL the result is null.
        for (String url : params) {
            if (url != null) {
                try {
                    String urlString = url.replace(" ", "%20");
                    Log.w("TEST", urlString);
                    URL urlDest = new URL(urlString);
                    HttpURLConnection urlConnection = (HttpURLConnection) urlDest.openConnection();
                    try {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        // processResponse must consume the stream here, because the connection is
                        // disconnected right after it returns.
                        result = processResponse(in);
                    } finally {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    processException(e);
                }
                return result;
            }
        }
        return result;
    }

    protected void processException(Exception e) {
        Log.e("ERROR", "connect", e);
        // Nothing resets status, so a task keeps CONNECTION_ERROR once set.
        status = Constants.Status.CONNECTION_ERROR;
    }

    protected abstract P processResponse(InputStream in);

    @Override
    protected void onPostExecute(P p) {
        super.onPostExecute(p);
        // Called whatever the status is, so after a successful fetch it receives NO_ERROR.
        if (notityError && context != null) {
            DisplayBackgroundErrorMessage.displayErrorMessage(context, status);
        }
    }

}
