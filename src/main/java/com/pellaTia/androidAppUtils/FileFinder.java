/*
 * Downloads a file from a URL into local storage on a background thread, or returns an existing
 * local copy without touching the network. doInBackground gets the URL and target file in one of
 * two ways: from the UrlCreator when given a single section name, or directly from a path and URL
 * pair. It downloads only when forced or when the file is missing. After a completed download it
 * calls the doWhenFileExists hook; on failure it passes the exception to processException and the
 * task yields null.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.utils.UrlCreator;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileFinder extends AsyncTask<String, Void, File> {

    protected Context context;
    protected UrlCreator urlCreator;
    /**
     * False by default, so an existing file is reused; true downloads again even when the file is
     * present.
     */
    protected Boolean force = false;

    public FileFinder(Context context) {
        this.context = context;
        this.urlCreator = new XmlUrlCreator(context);
    }

    public FileFinder(Context context, UrlCreator urlCreator) {
        this.context = context;
        this.urlCreator = urlCreator;
    }

    public FileFinder(Context context, Boolean force) {
        this.context = context;
        this.urlCreator = new XmlUrlCreator(context);
        this.force = force;
    }

    public FileFinder(Context context, Boolean force, boolean methodPost) {
        this.context = context;
        this.force = force;
        this.urlCreator = new XmlUrlCreator(context);
    }

    public FileFinder(Context context, String sezione) {
        this.context = context;
        this.urlCreator = new XmlUrlCreator(context, sezione);
    }

    public FileFinder(Context context, String sezione, Boolean force) {
        this.context = context;
        this.urlCreator = new XmlUrlCreator(context, sezione);
        this.force = force;
    }

    @Override
    protected File doInBackground(String... sezioni) {
        File file = null;
        String url = null;
        // With one argument, sezioni[0] is a section name resolved by the UrlCreator; with two or
        // more, sezioni[0] is the local path and sezioni[1] the URL, and any further arguments are
        // ignored. An empty array throws here, outside the try.
        if (sezioni.length <= 1) {
            url = urlCreator.getRemoteUrl(sezioni[0]);
            file = urlCreator.getFileForSezione(sezioni[0]);
        } else {
            url = sezioni[1];
            file = new File(sezioni[0]);
        }
        // A null file from the creator also enters this branch; file.toString() then throws inside
        // the try, so the result is null via processException.
        if (force || file == null || !file.exists()) {
            try {
                Log.w("FILEFINDER", "Scarico il file: " + url + " in: " + file.toString());
                downloadFile(file, url);
                // Runs only after downloadFile returns without error.
                doWhenFileExists(file);
                return file;
            } catch (Exception e) {
                processException(e);
                // Null tells onPostExecute that no usable file exists.
                return null;
            }
        } else {
            Log.w("FILEFINDER", "Preso il file: " + url + " da: " + file.toString());
            return file;
        }
    }

    /**
     * Empty by default; it runs on the background thread only after a download, never when an
     * existing file is returned.
     */
    protected void doWhenFileExists(File file) {

    }

    /**
     * Errors are rethrown to the caller; a partially written file is removed first.
     */
    protected void downloadFile(File file, String url) throws Exception {
        Log.w(getClass().toString(), "connessione a url: " + url);
        URL urlDest = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) urlDest.openConnection();
        FileOutputStream outputStream = null;
        try {
            // getInputStream opens the connection and throws for error statuses, so nothing is
            // written and any existing target file is left untouched.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            if (url.contains("/api/")) {
                int responseCode = urlConnection.getResponseCode();
            }
            // Creates missing parent directories so that opening the output stream does not fail
            // for a new path.
            file.getParentFile().mkdirs();
            outputStream = new FileOutputStream(file);
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            outputStream.close();
        } catch (Exception e) {
            // outputStream is non-null only once the target was opened and possibly truncated, so
            // only then is the partial file deleted; earlier failures keep the old file.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
                file.delete();
            }
            throw e;
        } finally {
            // Runs on success and failure alike.
            urlConnection.disconnect();
        }
    }

    /**
     * Logs under the runtime class name and does not rethrow.
     */
    protected void processException(Exception e) {
        Log.e(this.getClass().getName(), e.getMessage(), e);
    }

}
