/*
 * Shows an event floor-plan image and, when the arguments carry centerX and centerY, a marker
 * whose balloon opens an exhibitor page. onCreate shows a progress dialog and reads the event id.
 * onCreateView starts an asynchronous file fetch, and its callback stores the file in plan and
 * calls setPlanimetria. setPlanimetria decodes the bitmap, places the marker and dismisses the
 * dialog. A balloon click picks a detail, bookcase or web fragment from schedeList and the
 * arguments, then hands it to the host through mCallback; while resumed, the fragment also pops
 * back to the exhibitor list when that section changes.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.touchimage.TouchImageView;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlanFragment extends BasicFragment implements SezioneCambiataListener{

	private View view;
	private SharedPreferences prefs;
	private String idEvento;
	private File plan;
	/**
	 * Supplied from outside through setSchedeList; when it is null or empty, a balloon click opens
	 * the exhibitor detail from the arguments alone.
	 */
	private NodeList schedeList;
	/**
	 * Stops repeated balloon taps from opening several fragments; onResume sets it back to false.
	 */
	private boolean balloonClicked;
	private ProgressDialog dialog;
	private String titolo;
	
	protected OnRowSelectedListener mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
        	// The host activity must implement OnRowSelectedListener, or attaching fails with a
        	// ClassCastException that names the context.
        	mCallback = (OnRowSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnRowSelectedListener");
        }
	}
	
	public void onCreate(Bundle savedInstanceState) {
		// Shown before the plan is fetched; it is dismissed by setPlanimetria after the bitmap is
		// set, or by onPause.
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",
				Context.MODE_PRIVATE);
		
		// Names the per-event folder under the app files directory where the plan image is cached
		// in onCreateView.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO","");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final Bundle extras = getArguments();
		// The plan name becomes part of the local file name, so a missing argument caches to
		// planimetria_NO_PLAN.
		String planimetria = extras.getString("planimetria","NO_PLAN");
		
		titolo = Html.fromHtml(extras.getString("titolo")).toString();
		
		view = inflater.inflate(R.layout.plan_layout, container, false);
		
		String url = this.getResources().getString(R.string.indirizzo) + StringUtils.getServerResourceCompletePath(Html.fromHtml(extras.getString("URL")).toString(), StringUtils.FileType.Image);
		
		AbstractOnDataFetched<File> onFetchTask = new AbstractOnDataFetched<File>() {
			
			@Override
			public void setDataInPageWithResult(File result) {
				// A null result leaves plan unset, and the progress dialog stays up until onPause.
				if(result != null) {
					plan = result;
					setPlanimetria(extras);
				}
			}
		};
		// The image is cached at filesDir/idEvento/planimetria_<planimetria>, and the remote URL
		// is the server address plus the image path built from the URL argument.
		new TaskRunner().executeAsync(new AsyncFileFinder(getActivity(), url, getActivity().getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+"planimetria_"+planimetria,onFetchTask,false));
		// Returns at once; the image is set later from the fetch callback.
		return view;
		
	}

	private void setPlanimetria(Bundle extras) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel with no alpha, half the memory of the default
		// ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		Bitmap bitmap = BitmapFactory.decodeFile(plan.getAbsolutePath(), options);
		
		final TouchImageView planimetria = (TouchImageView) view.findViewById(R.id.planimetria);
		
		if(bitmap != null) {
			if(extras.containsKey("centerX") && extras.containsKey("centerY")) {
				
				// The coordinates are fractions of the image size, so centerX "0.25" on an
				// 800-pixel-wide bitmap gives x = 200; a non-numeric string makes parseFloat throw
				// NumberFormatException.
				float dx = Float.parseFloat(extras.getString("centerX", "10"));
				float dy = Float.parseFloat(extras.getString("centerY","10"));
				
				int x = (int) (bitmap.getWidth()*dx);
				int y = (int) (bitmap.getHeight()*dy);

				planimetria.setMarcatore(x, y);
				TouchImageView.OnMarkerClick omc = new TouchImageView.OnMarkerClick()
				{
					
					@Override
					public void onMarkerClick(float x, float y) {
						planimetria.setDescrizioneMarcatore(titolo);
						planimetria.setBalloonOpen(true);
						
					}
					@Override
					public void onBalloonClick(float x, float y) {
						if(!balloonClicked) {
							balloonClicked = true;
							Bundle bundle;
							Fragment plancia;
							
							// With no cards, this fragment's own arguments Bundle is reused for
							// the new detail fragment.
							if(schedeList == null || schedeList.getLength() == 0) {
								bundle = getArguments();
								bundle.putString("idEspositore", getArguments().getString("idEspositore"));
								plancia = new EspositoreDettaglioFragment();

							} else {
								boolean foundSoloLoc = false;
								// With exactly one card, its SoloLocandina child decides, through
								// string2logic, whether the card is poster-only.
								if(schedeList.getLength() == 1) {

									NodeList schedaNodeList = schedeList.item(0).getChildNodes();

									Node soloLoc = null;
									for (int i = 0; i < schedaNodeList.getLength(); i++) {
										if(schedaNodeList.item(i).getNodeName().equals("SoloLocandina")) {
											soloLoc = schedaNodeList.item(i);
											break;
										}
									}

									if (soloLoc != null) {
										foundSoloLoc = StringUtils.string2logic(soloLoc.getTextContent());
									}
								}

								// Several cards, or a single poster-only card, open the bookcase
								// fragment with the whole list.
								if (schedeList.getLength() > 1 || foundSoloLoc) {
									bundle = new Bundle();
									plancia = new EspositoriBookCaseFragment();
									((EspositoriBookCaseFragment) plancia).setSchedeList(schedeList);
								} else {
									bundle = new Bundle();
									bundle.putString("idEspositore", getArguments().getString("idEspositore"));

									String descrizione = getArguments().getString("descrizione", "");
									boolean forceLinkEsterni = StringUtils.string2logic(getArguments().getString("fLinkEsterni", ""));

									if (descrizione.toUpperCase().startsWith("http".toUpperCase())) {
										if (forceLinkEsterni) {
											// Opens the link outside the app and returns before
											// any fragment is set; balloonClicked stays true until
											// the next onResume.
											Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(descrizione));
											PlanFragment.this.startActivity(i);
											return;
										} else {
											plancia = new WebPageFragment(descrizione, true);
										}
									} else {
										plancia = new EspositoreDettaglioFragment();

										SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
										String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

										// The Id of the first card is only used for the logged
										// event, and idScheda stays null when the card has none.
										WauXMLDomParser scheda = new WauXMLDomParser(schedeList.item(0).getChildNodes(), null, null, (String) null);
										Node nodeId = scheda.getDirectChild("Id");

										String idScheda = null;
										if (nodeId != null)
											idScheda = nodeId.getTextContent();

										((EspositoreDettaglioFragment) plancia).setSchedaNode(schedeList.item(0));
										((TecnoConferenceActivity) getActivity()).logEvent(idScheda, idEvento, "ESPOSITORE");
									}
								}
							}
							
							plancia.setArguments(bundle);
							// The host receives the chosen fragment together with this fragment's
							// id.
							mCallback.onFragmentItemSelected(plancia, getId(), null);
						}
					}
					
				}; 
				
				planimetria.setOnMarkerClick(omc);
				
				// Called directly so the balloon opens with the title as soon as the plan loads.
				omc.onMarkerClick(x, y);
				
			}
		}

		// Runs even when decoding returned null, and in that case no marker is placed.
		planimetria.setBitmap(bitmap);
		
		if(dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so section changes are handled only while the
		// fragment is resumed.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		balloonClicked = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
		if(dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezioneCambiata) {
		if(sezioneCambiata == Sezione.TipoSezione.ESPOSITORI) {
			try {
				// A flags value of 0 pops entries down to the one named after
				// EspositoriListaFragment, which stays on the stack.
				getActivity().getFragmentManager().popBackStack(EspositoriListaFragment.class.getName(),0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}	
	}

	public NodeList getSchedeList() {
		return schedeList;
	}

	public void setSchedeList(NodeList schedeList) {
		this.schedeList = schedeList;
	}

}
