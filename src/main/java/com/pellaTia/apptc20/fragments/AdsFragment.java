/*
 * Shows a full-page advertisement in a WebView with an OK button and an optional exit button,
 * coloured from per-event preferences. All content comes from the fragment arguments, where the
 * string "0" marks a value as absent. Button presses go to the host activity, which must implement
 * both listener interfaces.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

public class AdsFragment extends BasicFragment {


    private OnOKPressedListener OKListener;
    private OnAnnullaPressedListener AnnullaListener;

    // Container Activity must implement this interface
    public interface OnOKPressedListener {
        /**
         * Receives the "idString" argument of the ad being shown.
         */
        void onOKPressed(String idString);
    }

    public interface OnAnnullaPressedListener {
        /**
         * Receives the "tipoEsci" and "paramEsci" arguments; either can be null if it was not
         * supplied.
         */
        void onAnnullaPressed(String returnTipoSezione, String returnParam2);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts happen at attach time, so a host missing either interface fails at once.
        try {
            OKListener = (OnOKPressedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onOKPressedListener");
        }
        try {
            AnnullaListener = (OnAnnullaPressedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnAnnullaPressedListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences preferences = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        String idEvento = StringUtils.getIdEvento(preferences);
        // The lookup falls back from the event's key to the "appMULTI" key and then to a resource
        // colour; with no stored SFONDO values, the background is R.color.bianco.
        int colorSfondo = preferences.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, preferences.getInt("com.pellaTia.apptc20.SFONDO"+"appMULTI", getResources().getColor(R.color.bianco)));
        int colorPrincipale = preferences.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, preferences.getInt("com.pellaTia.apptc20.PRINCIPALE"+"appMULTI", getResources().getColor(R.color.neretto)));

        final Bundle data = getArguments();

        // Decoding "0" yields "0" again, so the absence checks below still work after fromHtml.
        // The arguments must be non-null.
        final String testoOK = Html.fromHtml(data.getString("testoOK", "0")).toString();
        final String testoEsci = Html.fromHtml(data.getString("testoEsci", "0")).toString();
        String linkPdf = data.getString("url", "0");
        String html = data.getString("html", "0");

        View layout = inflater.inflate(R.layout.advertising_fullpage_layout, container, false);

        WebView webView = layout.findViewById(R.id.container);
        final String id = data.getString("idString", "0");

        Button ok = layout.findViewById(R.id.button_ok);
        Button esci = layout.findViewById(R.id.button_esci);

        ok.setTextColor(colorPrincipale);
        ok.setBackgroundColor(colorSfondo);
        esci.setTextColor(colorPrincipale);
        esci.setBackgroundColor(colorSfondo);

        // Without testoOK, the OK button keeps its layout text and gets no click listener.
        if(!"0".equals(testoOK)){
            ok.setText(testoOK);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OKListener.onOKPressed(id);
                }
            });
        }
        if(!"0".equals(testoEsci)){
            esci.setText(testoEsci);
            // The exit button is made visible only here, when its text is supplied.
            esci.setVisibility(View.VISIBLE);
            esci.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnnullaListener.onAnnullaPressed(data.getString("tipoEsci"),data.getString("paramEsci"));
                }
            });
        }

        // A url takes precedence over html; when both are "0", nothing is loaded.
        if(!"0".equals(linkPdf)) {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setDrawingCacheEnabled(true);
            // The image source is the R.string.indirizzo prefix followed by the decoded url; "%%"
            // is the format escape that produces the literal percent in "100%".
            String htmlData2 = String.format("<html><body style=\"text-align: center; background-color: null; vertical-align: middle;\">" + "<img style=\"text-align: center; width: 100%%;\" src = \"%s\" /></body></html>", getActivity().getResources().getString(R.string.indirizzo)+ Html.fromHtml(linkPdf).toString());
            webView.loadDataWithBaseURL("", htmlData2, "text/html", "UTF-8", "");
        }else if(!"0".equals(html)) {
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }
        return layout;
    }

    private static class SSLTolerentWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); // Reject pages with SSL certificate errors
        }
    }
}
