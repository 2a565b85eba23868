package com.pellaTia.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pellaTia.androidAppUtils.HttpToFileTask;

import java.io.File;

/**
 * Downloads a remote PDF into the external cache and hands it to a PDF viewer, like the other
 * PDF paths of the app.
 */
public class PdfViewer {

    public static void showPdf(Context context, String url) {
        // The file is named after the last path segment. The query string plays no part in the
        // name.
        String nomeFile = Uri.parse(url).getLastPathSegment();
        new HttpToFileTask(context.getExternalCacheDir().getAbsolutePath() + File.separator + "pdf", nomeFile, context, false) {
            @Override
            protected void doWithFile(File pdfFile) throws Exception {
                // A null file means the download failed.
                if (pdfFile == null) {
                    Toast.makeText(context, "Error in downloading PDF", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The authority is the FileProvider declared as package name + ".activities".
                Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".activities", pdfFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Without this read grant, the viewer cannot open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(url);
    }
}
