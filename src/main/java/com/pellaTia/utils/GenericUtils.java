/*
 * Starts the ZXing barcode scanner and clears cached barcode preferences for the current event. It
 * also locates each user's saved data file. Scans start from a fragment, from an activity, or
 * after a permission result; all three routes end in startCamera, which stores the prompt message
 * in the static barcodeMessage before launching CustomCaptureActivity. The static fields are
 * shared across the app, so the last non-null message wins.
 */
package com.pellaTia.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.pellaTia.androidAppUtils.Async.AsyncOpenUrlTask;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.CustomCaptureActivity;
import com.pellaTia.apptc20.bottomPanel.BottomPanelEventoClickListener;
import com.pellaTia.apptc20.bottomPanel.ClickAppMultiExecutor;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoGestoreClick;
import com.pellaTia.apptc20.fragments.WebPageFragment;

import java.io.File;
import java.util.Map;

public class GenericUtils {

    /**
     * When true, every event shares user folder "0" instead of getting a folder named after its
     * own event id.
     */
    public static boolean propagaUtenti = false;

    /***************************************************************
     * helper method to retrieve file of current signed in user
     ***************************************************************/
    public static File getFileUtente(Context context, String idEvento) {
        String folderName;
        // For example, idEvento "42" gives folder "42", but "appMULTI", or any id while
        // propagaUtenti is set, gives folder "0".
        if(propagaUtenti || "appMULTI".equals(idEvento))
            folderName = "0";
        else
            folderName = idEvento;

        // Resolves to <app files dir>/<folderName>/dati_utente.xml; the File is only built, and
        // nothing here checks that it exists.
        return new File(context.getFilesDir().getAbsolutePath() + File.separator +
                folderName, "dati_utente.xml");
    }


    /***
     * metodo di aiuto per rimuovere
     * i dati in cache del barcode admin
     *
     * @param pref
     */
    public static void clearBarcodeCache(SharedPreferences pref) {

        //prendiamo tutte le preferenze
        Map<String, ?> allEntries = pref.getAll();
        //e, se presenti, le rimuoviamo
        SharedPreferences.Editor editor = pref.edit();
        // getIdEvento maps "appMULTI" to "0", so the multi-event app clears keys starting with
        // "com.pellaTia.apptc20.BARCODE.0".
        String idEvento = StringUtils.getIdEvento(pref);
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().startsWith("com.pellaTia.apptc20.BARCODE." + idEvento)) {
                // Removals are queued on one editor and written together by apply() after the
                // loop, which saves to disk asynchronously.
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    /**
     * Holds the prompt of the latest scan so it outlives the call that started it; it stays empty
     * until a non-null message arrives.
     */
    public static String barcodeMessage = "";

    public static void openCameraReader(Fragment fragment, String barcodeMsg) {
        // forFragment makes the scan result come back to that fragment's onActivityResult instead
        // of the activity's.
        IntentIntegrator integrator = IntentIntegrator.forFragment(fragment);
        startCamera(fragment.getActivity(), integrator, barcodeMsg);
    }

    public static void openCameraReaderActivity(Activity context, String barcodeMsg) {
        IntentIntegrator integrator = new IntentIntegrator(context);
        startCamera(context, integrator, barcodeMsg);
    }

    private static void startCamera(Activity context, IntentIntegrator integrator, String barcodeMsg) {
        // A null message keeps the previous barcodeMessage instead of clearing it.
        if(barcodeMsg != null)
            barcodeMessage = barcodeMsg;
        integrator.setCaptureActivity(CustomCaptureActivity.class);
        integrator.setBeepEnabled(false);
        // An empty prompt hides ZXing's default hint text; beeping is also turned off for a silent
        // scan.
        integrator.setPrompt(""); // rimuove il testo sotto il punto centrale
        integrator.initiateScan();
    }

    public static void openCameraFromRequestPermission(Activity context, FragmentManager fragmentManager, int requestCode) {
        // Only requestCode 0 opens the camera; any other value just shows a "Permission Denied"
        // toast.
        if (requestCode == 0) {
            Fragment currentFragmentInFocus = fragmentManager.findFragmentById(R.id.fragment_container);
            // Containers are tried in the order fragment_container, fragment_container0,
            // fragment_container2; the last lookup is kept even when it is not a WebPageFragment.
            if(!(currentFragmentInFocus instanceof WebPageFragment)) {
                currentFragmentInFocus = fragmentManager.findFragmentById(R.id.fragment_container0);
                if(!(currentFragmentInFocus instanceof WebPageFragment)) {
                    currentFragmentInFocus = fragmentManager.findFragmentById(R.id.fragment_container2);
                }
            }

            //Recupera il task che è stato interrotto per la richiesta permessi
            AsyncOpenUrlTask urlTask = null;
            // In a ContainerActivity the bottom-panel task is preferred over the side-menu task;
            // AppActivity uses the multi-app click task, and any other activity gets none.
            if (context instanceof ContainerActivity) {
                urlTask = BottomPanelEventoClickListener.urlTask;
                if(urlTask == null)
                    urlTask = MenuDinamicoGestoreClick.urlTask;
            }
            else
            if(context instanceof AppActivity) {
                urlTask = ClickAppMultiExecutor.urlTask;
            }
            String barcodeMsgReceived;
            if(urlTask != null) {
                barcodeMsgReceived = urlTask.getBarcodeMessage();
            } else {
                //Se non sono tasks provenienti dalle icone di menu o menu da richiedere inquadrature barcode
                //prendiamo il barcodeMessage dal WebPageFragment
                barcodeMsgReceived = WebPageFragment.barcodeMessage;
            }
            // A WebPageFragment receives the result itself; otherwise the activity does.
            if (currentFragmentInFocus instanceof WebPageFragment) {
                openCameraReader(currentFragmentInFocus, barcodeMsgReceived);
            } else {
                openCameraReaderActivity(context, barcodeMsgReceived);
            }

        } else {
            Toast.makeText(context, "Permission Denied", Toast.LENGTH_SHORT).show();
        }
    }

    public static void getBarcodeActivity(Activity context, String barcodeMsg) {
        // When the check returns false, a permission request or rationale dialog has just started,
        // so no camera opens from this call.
        if (PermissionUtils.checkPermissionCAMERA(context))
            openCameraReaderActivity(context, barcodeMsg);
    }
}
