/*
 * Sends params[1] as a UTF-8 POST body to the URL in params[0] and passes a 200 response body to
 * the subclass's processResponse. Any other status, a null argument or an exception leaves the
 * result null. Exceptions go to processException, which in the base class records a connection
 * error.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Task che esegue una richiesta REST con metodo post
 */
public abstract class PostConnectionTask<P> extends UrlConnectionTask<P> {

    public PostConnectionTask(Context context) {
        super(context);
    }

    @Override
    protected P doInBackground(String... params) {
        P result = null;
        // Both arguments must be present; with fewer than two, params[1] throws here, outside the
        // try.
        if (params[0] != null && params[1] != null) {
            try {
                // Only spaces are encoded as %20, in both the URL and the body; all other
                // characters are sent as given.
                String url = params[0].replace(" ", "%20");
                String postParameters = params[1].replace(" ", "%20");
                URL urlDest = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) urlDest.openConnection();
                try {
                    urlConnection.setDoOutput(true);
                    // Zero selects the default chunk size, so the body streams without a declared
                    // length.
                    urlConnection.setChunkedStreamingMode(0);
                    OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    writer.write(postParameters);
                    writer.flush();
                    writer.close();
                    out.close();
                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();
                    // Only 200 counts as success; for example, 201 or 204 leave the result null
                    // without calling processException.
                    if (responseCode == 200) {
                        result = processResponse(new BufferedInputStream(urlConnection.getInputStream()));
                    }
                } catch (Exception e) {
                    processException(e);
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                processException(e);
            }
        }
        return result;
    }

}
