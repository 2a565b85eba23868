/*
 * Tests of event 101's photo manager. They cover the roll list order, adding a roll through the
 * Aggiungi dialog in nuovoRullino, and uploading a picture into a roll's PhotoGalleryActivity. The
 * upload test writes a real PNG to the cache directory and returns its file Uri as the picker's
 * result. foto counts shown pictures through a fixed path in the layout: the content root's first
 * child, its second child as a ScrollView, then that scroll view's child.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import com.pellaTia.apptc20.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J37: the photo manager, its rolls and the upload of a photo into a roll. */
@RunWith(RobolectricTestRunner.class)
public class RollListFragmentTest {

    /**
     * Rolls come before exhibitors' rolls; a roll without a name is refused by the server and the
     * list stays as it was, a named one goes on top.
     */
    @Test
    public void newRollGoesOnTopOnlyWhenTheServerAcceptsIt() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        Activity event = host.click("Foto manager");
        ListView rulli = event.findViewById(android.R.id.list);
        // The first three rows are the plain roll followed by the two exhibitors' rolls.
        assertEquals(List.of("Cena sociale", "Farmaceutica Nord", "MedTech Italia"), AppHost.visibleTexts(event).subList(0, 3));
        int righe = rulli.getAdapter().getCount();

        // An empty name is refused by the server, so the adapter count must stay at righe.
        nuovoRullino(host, "");
        assertEquals(righe, rulli.getAdapter().getCount());
        nuovoRullino(host, "Gita in collina");
        assertEquals(righe + 1, rulli.getAdapter().getCount());
        // An accepted roll is inserted at the top of the list, not appended.
        assertEquals("Gita in collina", AppHost.visibleTexts(event).get(0));
    }

    /** A chosen picture is uploaded to the roll: it shows at once and the server keeps it. */
    @Test
    public void chosenPhotoIsUploadedIntoTheRoll() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        host.click("Foto manager");
        Activity galleria = host.click("Cena sociale");
        assertTrue(galleria instanceof PhotoGalleryActivity);
        // prima is the picture count before the upload. Both the open gallery and a reopened one
        // must show prima + 1.
        int prima = foto(galleria);

        host.click("Scegli foto");
        File scelta = new File(galleria.getCacheDir(), "scelta.png");
        try (FileOutputStream out = new FileOutputStream(scelta)) {
            // A 40 by 30 bitmap compressed to PNG at quality 100 gives a small, decodable image
            // file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the gallery's pending ACTION_GET_CONTENT image request as the picker would, with
        // the file Uri as data.
        shadowOf(galleria).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(scelta)));
        host.settle();
        assertEquals(prima + 1, foto(galleria));

        galleria.finish();
        // The reopened gallery loads its pictures afresh, so the extra one proves the server kept
        // the upload.
        Activity riaperta = host.click("Cena sociale");
        assertEquals(prima + 1, foto(riaperta));
    }

    private static void nuovoRullino(AppHost host, String nome) throws Exception {
        host.click("Aggiungi");
        // The dialog's custom view is an EditText that holds the roll name.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(nome);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private static int foto(Activity galleria) {
        ViewGroup contenitore = (ViewGroup) ((ViewGroup) galleria.findViewById(android.R.id.content)).getChildAt(0);
        return ((ViewGroup) ((ScrollView) contenitore.getChildAt(1)).getChildAt(0)).getChildCount();
    }
}
