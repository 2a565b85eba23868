/*
 * Builds a detail card from its arguments: an HTML title, a description shown in a WebView, and a
 * photo gallery whose image list comes from an XML document downloaded from the server address
 * plus the "url" argument. The download and parsing run in a background task that fetches each
 * image in turn and adds it to the gallery through runOnUiThread, with a progress bar shown while
 * it loads. Tapping an image opens PhotoPager2 at that position through the host's
 * OnRowSelectedListener, which onAttach requires. While resumed, a change to the information
 * section closes the card with a back press.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MULTISchedaFragment extends BasicFragment implements SezioneCambiataListener {


    /**
     * Host activity cast in onAttach; it is used to open the photo pager.
     */
    private OnRowSelectedListener mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Assicurarsi che l'activity implementi l'interfaccia di callback
        try {
            mCallback = (OnRowSelectedListener) context;
        } catch (ClassCastException e) {
            // Fails at attach time, with a clearer message, when the host does not implement the
            // listener.
            throw new ClassCastException(context.toString()
                    + " must implement OnRowSelectedListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.scheda_dettaglio_layout, container, false);
        // Arguments must be set, because the bundle is used without a null check.
        Bundle bundle = getArguments();

        // The server address string is joined with the "url" argument and HTML-decoded, so
        // entities such as &amp; become plain characters before it is used as a URL.
        String media = Html.fromHtml(getResources().getString(R.string.indirizzo) + bundle.getString("url")).toString();
        //Setta il titolo
        TextView scheda_titolo = (TextView) view.findViewById(R.id.scheda_titolo);
        // Entities are escaped before Html.fromHtml; an empty result hides the title view.
        Spanned titolo = Html.fromHtml(WauXMLDomParser.escapePredefinedEntities(bundle.getString("Titolo", "")));
        if (titolo.toString().equals(""))
            scheda_titolo.setVisibility(view.GONE);
        else
            scheda_titolo.setText(titolo);
        //Descrizione
        WebView scheda_descrizione = (WebView) view.findViewById(R.id.scheda_descrizione);
        // An empty description hides the WebView.
        String descrizione = WauXMLDomParser.escapePredefinedEntities(bundle.getString("Contenuto", ""));
        if (descrizione.equals(""))
            scheda_descrizione.setVisibility(view.GONE);
        else {
            descrizione = "<html><body>" + descrizione + "</body></html>";

            // The page is Base64-encoded and loaded with the "base64" encoding, so characters such
            // as # or % in the markup are not read as URL syntax by loadData.
            String encodedHtml = Base64.encodeToString(descrizione.getBytes(), Base64.NO_PADDING);

            scheda_descrizione.loadData(encodedHtml, "text/html", "base64");
        }
        //Vedo se ho immagini da mettere in gallery
        final LinearLayout topLinearLayout = (LinearLayout) view.findViewById(R.id.gallerylayout);
        if (!"".equals(media)) {
            final View finalView = view;
            // Results are handled inside processResponse, so this callback does nothing.
            AbstractOnDataFetched<InputStream> onDataFetched = new AbstractOnDataFetched<InputStream>() {
                @Override
                public void setDataInPageWithResult(InputStream result) {
                }
            };
            AsyncUrlConnectionTask<InputStream> loadItemTask = new AsyncUrlConnectionTask<InputStream>(getContext(), media, onDataFetched) {

                @Override
                protected InputStream processResponse(InputStream inputStream) {

                    try {
                        final WauXMLDomParser domParser = new WauXMLDomParser(inputStream);

                        // Example: with two "Src" values, the gallery shows a spinner, then image
                        // 0, then another spinner, then image 1, since each image is downloaded
                        // before the next begins.
                        ArrayList<String> elencoImmagini = domParser.getAllChildsWithNameTagValue("item", "Src");
                        for (int i = 0; i < elencoImmagini.size(); i++) {

                            String path = Html.fromHtml(elencoImmagini.get(i)).toString();

                            // Once the fragment is detached getActivity returns null, so that
                            // image is skipped while the loop goes on.
                            Activity activity = getActivity();
                            if (activity != null) {
                                final ProgressBar progressBar = new ProgressBar(activity);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        topLinearLayout.addView(progressBar);
                                        // The gallery scroll view becomes visible when the first
                                        // spinner is added.
                                        if (finalView.findViewById(R.id.photogallery).getVisibility() != TextView.VISIBLE) {
                                            finalView.findViewById(R.id.photogallery).setVisibility(TextView.VISIBLE);
                                        }
                                    }
                                });
                                // Index of the item in the parsed list, copied so the click
                                // listener can use it.
                                final int position = i;
                                final ImageView imgView = new ImageView(getActivity());

                                try {
                                    // The image URL is the server address plus the item's full
                                    // resource path, HTML-decoded; the whole bitmap is decoded
                                    // from the stream.
                                    Bitmap bitmapPreview = BitmapFactory.decodeStream(new URL(Html.fromHtml(getResources().getString(R.string.indirizzo) + StringUtils.getServerResourceCompletePath(path)).toString()).openConnection().getInputStream());
                                    imgView.setImageBitmap(bitmapPreview);
                                    imgView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    imgView.setAdjustViewBounds(true);
                                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    imgView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            PhotoPager2 swipe = new PhotoPager2();
                                            // The pager gets the same parser, so it can page
                                            // through all items starting at this position.
                                            swipe.setParser(domParser);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("url", path);
                                            bundle.putInt("position", position);
                                            swipe.setArguments(bundle);
                                            mCallback.onFragmentItemSelected(swipe, MULTISchedaFragment.this.getId(), null);
                                        }
                                    });
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            topLinearLayout.removeView(progressBar);
                                            topLinearLayout.addView(imgView);
                                        }
                                    });
                                } catch (Exception e) {
                                    // A failure on one image is reported, and the loop moves on to
                                    // the next.
                                    ContainerActivity.handleException(e);
                                }
                            }
                        }

                    } catch (IllegalStateException | IOException | ParserConfigurationException | SAXException e) {
                        ContainerActivity.handleException(e);
                    }

                    // The task's result is null, and onDataFetched ignores it.
                    return null;
                }

                @Override
                protected InputStream processException(Exception e) {
                    // With notityError set, the error is absorbed and the gallery is hidden if no
                    // view was added to it; otherwise the base handling applies.
                    if (notityError) {
                        if (topLinearLayout.getChildCount() == 0)
                            topLinearLayout.setVisibility(View.GONE);
                        return null;
                    } else {
                        return super.processException(e);
                    }
                }
            };
            TaskRunner volley = new TaskRunner();
            volley.executeAsync(loadItemTask);
        }


        // When the menu is at the bottom, the gallery gets bottom padding equal to the menu
        // height.
        if ((getActivity().getClass().equals(ContainerActivity.class)) && (((ContainerActivity) getActivity()).isMenuFromBottom())) {
            ((HorizontalScrollView) view.findViewById(R.id.photogallery)).setPadding(10, 10, 10, getActivity().getResources().getDimensionPixelSize(R.dimen.altezza_totale_menu));
        }


        return view;
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione sezione) {
        // A change to the information section closes this card by going back.
        if (sezione == Sezione.TipoSezione.INFORMAZIONI)
            try {
                getActivity().onBackPressed();
            } catch (Exception e) {
                ContainerActivity.handleException(e);
            }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Section notifications are received only while the card is resumed.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
    }


}
