/*
 * processResponse streams the response body to disk and returns the file, or returns null after
 * passing an IOException to processException. onPostExecute then hands that result to doWithFile.
 * The constructor also sets the inherited notityError flag.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads the URL into dirPath/fileName, then hands the file to doWithFile on the UI thread.
 */
public abstract class HttpToFileTask extends UrlConnectionTask<File> {

    protected String dirPath;
    protected String fileName;

    public HttpToFileTask(String dirPath, String fileName, Context context, boolean notityError) {
        super(context);
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.notityError = notityError;
    }

    @Override
    protected File processResponse(InputStream in) {
        File file = null;
        try {
            File path = new File(dirPath);
            // The result of mkdirs is ignored. If the directory cannot be created, the
            // FileOutputStream below throws an IOException, which the catch handles.
            path.mkdirs();
            file = new File(path, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int c;
            // read returns -1 at end of stream, and only c bytes are written, so a short last read
            // (e.g. 300 of 1024) adds no stale bytes from buf.
            while ((c = in.read(buf)) != -1) {
                fos.write(buf, 0, c);
            }
            fos.close();
            return file;
        } catch (IOException e) {
            processException(e);
            return null;
        } finally {
            // The input stream is closed on success and on failure alike; an error while closing
            // is only printed.
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called with the downloaded file, or null when the download failed.
     */
    protected abstract void doWithFile(File f) throws Exception;

    @Override
    protected void onPostExecute(File file) {
        // The superclass post-execute handling runs before doWithFile sees the file.
        super.onPostExecute(file);
        try {
            doWithFile(file);
        } catch (Exception e) {
            // Anything doWithFile throws is logged with the file name under tag DOWNLOAD and never
            // reaches the caller.
            Log.e("DOWNLOAD", "doWithFile " + fileName, e);
        }
    }
}
