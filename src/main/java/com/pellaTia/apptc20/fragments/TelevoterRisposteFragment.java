/*
 * Sends one answer to a televoting question. onCreateView reads the event id and label colour from
 * shared preferences, the login email ("NO_LOGIN" when absent), the device ANDROID_ID and the
 * question id from the arguments. onViewCreated focuses the input and opens the keyboard. Pressing
 * Enter builds a URL with query parameters and runs it through AsyncUrlConnectionTask. The
 * response becomes "1" if its body contains "true" and "0" otherwise or on any error: "1" shows a
 * toast and goes back, "0" shows an error dialog and keeps the typed text.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.commons.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TelevoterRisposteFragment extends BasicFragment {

    private SharedPreferences prefs;
    /**
     * Label colour: the event-specific PRINCIPALE value, then the appMULTI one, then the framework
     * light background.
     */
    private int verdone;
    /**
     * Event id from preferences; an empty string when none is stored.
     */
    private String idEvento;
    /**
     * Question id from the "idDomanda" argument; Bundle.getLong gives 0 when the key is absent.
     */
    private Long idDomanda;
    /**
     * Kept so onPause can hide the keyboard for this field.
     */
    private EditText et;
    /**
     * Login email read from the EMAIL0 key, or "NO_LOGIN" when unset; it is sent URL-encoded.
     */
    private Object emailPrincipale;
    /**
     * The device's ANDROID_ID, sent unencoded as IdDevice.
     */
    private Object idDevice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // A stored "appMULTI" is mapped to "0", so the colour key read below becomes
        // "com.pellaTia.apptc20.PRINCIPALE0".
        if("appMULTI".equals(idEvento)) {
            idEvento = "0";
        }
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+"appMULTI",
                        getResources().getColor(android.R.color.background_light)));
        emailPrincipale = prefs.getString("com.pellaTia.apptc20.EMAIL0", "NO_LOGIN");
        idDevice = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        Bundle arg = getArguments();
        idDomanda = arg.getLong("idDomanda");
        View view = inflater.inflate(R.layout.televoter_rispondi_layout, container, false);
        setHasOptionsMenu(true);
        // This title is replaced in onViewCreated by the session title.
        getActivity().getActionBar().setTitle(arg.getString("televoter"));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // "codSessione" is the session code passed in by the question list.
        getActivity().getActionBar().setTitle(getResources().getString(R.string.sessione_voto) + " - "+bundle.getString("codSessione"));
        EditText input = (EditText) view.findViewById(R.id.et_inserisci_risposta);
        et = input;
        TextView tvinput = (TextView) view.findViewById(R.id.tv_inserisci_risposta);
        tvinput.setTextColor(verdone);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        // Focus is requested before showSoftInput so the keyboard opens on this field as the
        // screen appears.
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        input.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN sends one request per Enter press instead of one for
                // each of the down and up events.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        AbstractOnDataFetchedWithContext<String> fetched = new AbstractOnDataFetchedWithContext<String>(getActivity()) {
                            @Override
                            public void setDataInPageWithResult(String datas) {
                                // Any value but "0" counts as success; the two handlers below
                                // produce only "1" or "0".
                                if (!"0".equals(datas)) {
                                    Toast.makeText(context, com.pellaTia.apptc20.commons.R.string.risposta_inviata, Toast.LENGTH_LONG).show();
                                    ((Activity)context).onBackPressed();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.risposta_errore).setNeutralButton(com.pellaTia.apptc20.commons.R.string.dialog_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            }
                                    );
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }

                            }
                        };
                        TaskRunner tr = new TaskRunner();
                        // The answer text and the email are URL-encoded; the device id and
                        // package name are sent as they are.
                        String url = getActivity().getResources().getString(com.pellaTia.apptc20.commons.R.string.indirizzo) + "televoterrisultati/FromMobile?TelevoterDomandaId=" + String.valueOf(idDomanda) +
                                "&OrdineUmano=" + Uri.encode(input.getText().toString()) + "&PartecipanteEmail=" + Uri.encode(String.valueOf(emailPrincipale)) + "&IdDevice=" +
                                String.valueOf(idDevice) + "&AndroidApplicationId=" + getActivity().getPackageName();
                        // For question 7 and answer "A b" the query starts
                        // "?TelevoterDomandaId=7&OrdineUmano=A%20b".
                        AsyncUrlConnectionTask utc = new AsyncUrlConnectionTask<String>(getActivity(), url, fetched, false) {
                            @Override
                            protected String processResponse(InputStream response) {
                                try {
                                    // Reads the whole body line by line with the default charset,
                                    // adding '\n' after each line.
                                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(response));
                                    StringBuilder responseStrBuilder = new StringBuilder();
                                    String inputStr;
                                    while ((inputStr = streamReader.readLine()) != null)
                                        responseStrBuilder.append(inputStr + '\n');
                                    String resultString = responseStrBuilder.toString();
                                    // This is a substring test, so a body such as {"ok":true}
                                    // counts as success.
                                    if (resultString.contains("true"))
                                        return("1");
                                    else
                                        return("0");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A read failure is reported as "0", which shows the error
                                    // dialog.
                                    return("0");
                                }
                            }
                            @Override
                            protected String processException(Exception e) {
                                super.processException(e);
                                // Connection failures also become "0" after the superclass handles
                                // them.
                                return("0");
                            }
                        };
                        tr.executeAsync(utc);
                        // Returning true consumes the Enter key so the field does not process it.
                        return true;
                    }
                }
                return false;
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard opened in onViewCreated when the screen leaves the foreground.
        imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
