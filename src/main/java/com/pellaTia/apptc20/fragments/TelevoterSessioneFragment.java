/*
 * Collects a televoting session code, either typed and confirmed with Enter or read from a QR
 * code. Both paths end in passaADomande, which hands a TelevoterDomandeFragment with the code in
 * "sessione" to the host through the OnRowSelectedListener that onAttach stores. Label and button
 * colours come from shared preferences keyed by the event id, with appMULTI values as fallback.
 * The QR button checks the camera permission; when it is missing on Android M or later, it
 * requests it and the answer arrives in onRequestPermissionsResult. The scan result comes back in
 * onActivityResult, where IntentIntegrator parses it.
 */
package com.pellaTia.apptc20.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

//fragment per inserire il codice della sessione di televoto
public class TelevoterSessioneFragment extends BasicFragment {

    /**
     * The host activity cast in onAttach; passaADomande relies on it, so onAttach must have run
     * first.
     */
    protected OnRowSelectedListener mCallback;
    private SharedPreferences prefs;
    /**
     * Text colour of the QR button: the event's SFONDO value, then appMULTI's, then transparent.
     */
    private int verdino;
    /**
     * Used for the label text and the QR button background.
     */
    private int verdone;
    private String idEvento;
    /**
     * Kept so onPause can hide the keyboard for the code field.
     */
    private EditText et;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Make sure that container activity implement the callback interface
        try {
            mCallback = (OnRowSelectedListener) context;
        } catch (ClassCastException e) {
            // Rethrowing with the host's name makes a wrong host fail at attach time instead of at
            // the first code entry.
            throw new ClassCastException(context.toString()
                    + " must implement OnRowSelectedListener");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = StringUtils.getIdEvento(prefs);
        // Lookup order: for event id "5", the key "com.pellaTia.apptc20.PRINCIPALE5", then
        // "com.pellaTia.apptc20.PRINCIPALEappMULTI", then the framework light background.
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+"appMULTI",
                        getResources().getColor(android.R.color.background_light)));
        verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.SFONDO"+"appMULTI",
                        getResources().getColor(android.R.color.transparent)));
        View view = inflater.inflate(R.layout.televoter_sessione_layout, container, false);
        setHasOptionsMenu(true);
        getActivity().getActionBar().setTitle(getResources().getString(R.string.televoter));
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the host window's soft input mode so the keyboard stays visible while this field
        // has focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        EditText input = (EditText) view.findViewById(R.id.et_sessione);
        TextView tvInput = (TextView) view.findViewById(R.id.tv_sessione);
        et = input;
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        tvInput.setTextColor(verdone);
        input.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // The text goes on as typed, empty or not; nothing is trimmed or checked
                        // here.
                        String sessione = input.getText().toString();
                        passaADomande(sessione);
                        return true;
                    }
                }
                return false;
            }
        });
        Button b_qr = (Button) view.findViewById(R.id.b_qr);
        b_qr.setTextColor(verdino);
        b_qr.setBackgroundColor(verdone);
        b_qr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int MyVersion = Build.VERSION.SDK_INT;
                    // Granted: open the scanner. Not granted below M: open the scanner anyway. Not
                    // granted on M or later: request the permission, possibly after a dialog.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (MyVersion >= Build.VERSION_CODES.M) {
                            // When the system does not ask for a rationale, a confirmation dialog
                            // comes first and the request is made only on OK. Otherwise the
                            // request is made directly below.
                            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                showMessageOKCancel("You need to allow access to Contacts",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                                                }
                                            }
                                        });
                                // Returning here keeps the direct request below from firing while
                                // the dialog is open.
                                return;
                            }
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                        } else {
                            apriLettoreQRCode();
                        }
                    }else{
                        apriLettoreQRCode();
                    }
                }
            });
    }
    /**
     * Cancel has no listener, so it only dismisses the dialog and no permission request is made.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Request code matched in onRequestPermissionsResult to recognise this fragment's camera
     * request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only logs; no state is rebuilt on a configuration change.
        Log.i("TELEVOTER", "OnConfigurationChanged");
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    apriLettoreQRCode();
                } else {
                    // Reached on a denial and also on a cancelled request, whose result arrays are
                    // empty.
                    Toast.makeText(getActivity(), R.string.no_camera_permission, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    private void apriLettoreQRCode(){
        //opening the QR code reader
        String scan = getResources().getString(R.string.scan_qrcode);
        // The scanner is started with this fragment, and its result is handled in onActivityResult
        // below.
        GenericUtils.openCameraReader(this, scan);
    }
    //reading the activity result by using the IntentIntegrator.parseActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //getting the contents
        final IntentResult resultQRCode = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        //checking whether the result is null
        if (resultQRCode != null) {
            //getting the text
            final String contents = resultQRCode.getContents();
            // Contents are null when no code was read, for example after the user backs out of the
            // scanner.
            if (contents != null) {
                // Defers the switch to the question list by 100 ms on the main thread, so it runs
                // after onActivityResult has returned.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        passaADomande(contents);
                    }
                }, 100);
            } else if (resultCode == Activity.RESULT_CANCELED) {//only log
                // A cancelled scan only logs; the screen stays as it is.
                Log.d("QRCODE", "RESULT_CANCELED");
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard that the always-visible input mode keeps open.
        imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    /**
     * Sends the code unchanged: a scanned "42" becomes argument "sessione" = "42", which
     * TelevoterDomandeFragment reads in onResume.
     */
    private void passaADomande(String sessione) {
        Bundle args = new Bundle();
        args.putString("sessione", sessione);
        TelevoterDomandeFragment competiFragment = new TelevoterDomandeFragment();
        competiFragment.setArguments(args);
        // The host receives the new fragment together with this fragment's id.
        mCallback.onFragmentItemSelected(competiFragment, getId(), null);
    }
}
