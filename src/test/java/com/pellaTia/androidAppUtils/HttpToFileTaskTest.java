/*
 * Downloads files from the stub server through HttpToFileTask under Robolectric and checks what
 * doWithFile receives. A file that is served arrives as dirPath/fileName with the served bytes,
 * and a missing one arrives as null.
 */
package com.pellaTia.androidAppUtils;

import android.app.Application;
import android.os.Looper;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** HttpToFileTask writes the download into dirPath/fileName and hands it to doWithFile. */
@RunWith(RobolectricTestRunner.class)
public class HttpToFileTaskTest {

    /**
     * The url is appended to R.string.indirizzo, and every call writes to the same
     * dir/documento.pdf.
     */
    private static List<File> scarica(String url, File dir) throws Exception {
        final List<File> avuti = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        new HttpToFileTask(dir.getPath(), "documento.pdf", app, false) {
            @Override
            protected void doWithFile(File f) {
                avuti.add(f);
            }
        }.execute(app.getString(R.string.indirizzo) + url);
        // Idles the main looper for at most 250 rounds of 20 ms, about 5 s, until doWithFile has
        // run.
        for (int i = 0; i < 250 && avuti.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Each download must hand over exactly one result.
        assertEquals(1, avuti.size());
        return avuti;
    }

    @Test
    public void downloadIsWrittenToTheFileOrNullOnError() throws Exception {
        // Starts the stub server with the shipped data, which the compared file below comes from.
        AppHost.startServer();
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "pdf");
        File file = scarica("files/pdf/documento.pdf?fileType=Pdf", dir).get(0);
        assertEquals(new File(dir, "documento.pdf"), file);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/pdf/documento.pdf").toPath()), Files.readAllBytes(file.toPath()));

        // A path the server does not have gives null instead of a file.
        assertNull(scarica("files/pdf/mancante.pdf?fileType=Pdf", dir).get(0));
    }
}
