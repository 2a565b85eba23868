/*
 * Shows one image, downloaded from the "url" argument, in a full-screen view. onCreate reads the
 * URL and onCreateView inflates the layout and hides the sponsor banner. onResume adds a tap
 * handler that hides or shows the drawer and action bar, then starts caricaFoto. caricaFoto
 * downloads the image on a background thread with getBitmapFromURL while a progress dialog is
 * shown. onPause clears the image and closes the dialog. getBitmapFromURL is static and public so
 * PhotoPager2 can use it for sharing.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class PhotoFragment2 extends BasicFragment {
	private ImageView iv;

	private ProgressDialog dialog;
	private String url;


	public PhotoFragment2(){
		super();

	}
	
	public String getUrl() {
		return url;
	}
	/**
	 * Starts true because the drawer and action bar are assumed visible on entry; each tap applies
	 * the change first and then flips the flag.
	 */
	private boolean headershown = true;

	/**
	 * Downloads on the calling thread and saves the bitmap to MediaStore, returning null when the
	 * insert gives no path.
	 */
	public Uri getSharePath(){
		Bitmap bitmap = getBitmapFromURL(url);
		
		String path = MediaStore.Images.Media.insertImage(
				getActivity().getContentResolver(), bitmap, "Image Description", null);
		return path == null ? null : Uri.parse(path);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the arguments Bundle; PhotoPager2's adapter sets "url" on every page it creates.
		url =  getArguments().getString("url");
		Log.d("PHOTOFRAGMENT2", "creato fragment ");

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//ritorno il view foto
		View view =  inflater.inflate(R.layout.photo_view, container,
				false);
		
		// A host that does not implement BannerActivity throws ClassCastException, which is only
		// logged, so the view is still returned.
		try{
			((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);


		}catch(ClassCastException e){
			Log.i("PHOTO FRAGMENT", "l'activity non ha banner");
		}

		iv = (ImageView) view.findViewById(R.id.SingleView);

		return view;
	}

	@Override
	public void onResume() {
		// This local shadows the field but refers to the same view, because getView() is the view
		// inflated in onCreateView.
		ImageView iv = (ImageView) getView().findViewById(R.id.SingleView);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(headershown){
					((BannerActivity) getActivity()).setDrawerVisibility(View.GONE);
					getActivity().getActionBar().hide();
				}
				else{
					((BannerActivity) getActivity()).setDrawerVisibility(View.VISIBLE);
					getActivity().getActionBar().show();
				}
				headershown = !headershown;


			}

		});
		// Without a URL, a centred system progress drawable is shown and nothing is downloaded.
		if (url != null) {
			//carica bitmap
			caricaFoto(iv);
		} else {
			iv.setScaleType(ImageView.ScaleType.CENTER);
			iv.setImageDrawable(getActivity().getResources().getDrawable(
					android.R.drawable.progress_indeterminate_horizontal));
		}
		super.onResume();

	}

	private void caricaFoto(ImageView iv) {
		// The dialog is created only if the fragment is already visible; the later dismiss calls
		// check both null and isShowing.
		if(isVisible()){
			dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);
			dialog.show();}

		// The download runs off the UI thread, and onPostExecute runs back on it. A null bitmap
		// leaves the image as it was, but the dialog is still closed.
		new AsyncTask<Object, Object, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... o) {
				return getBitmapFromURL(url);		
			}

			protected void onPostExecute(Bitmap bitmap) {
				super.onPostExecute(bitmap);
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				} 
				
			}
		}.execute();

	}

	/**
	 * Reads the whole response into memory before decoding. Any IOException, including a malformed
	 * URL, returns null, and undecodable bytes also give null from decodeByteArray.
	 */
	public static Bitmap getBitmapFromURL(String urlPath) {
		try {
			URL url = new URL(urlPath);

			BufferedInputStream in = new BufferedInputStream(url.openStream(),
					8 * 1000);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			BufferedOutputStream out = new BufferedOutputStream(baos,
					8 * 1000);

			copy(in, out);

			// Without this flush, up to 8000 buffered bytes would not reach baos before
			// toByteArray, and the image would be cut short.
			out.flush();

			byte[] data = baos.toByteArray();

			return BitmapFactory
					.decodeByteArray(data, 0, data.length);

		} catch (IOException e) {
			return null;
		}

	}

	private static void copy(InputStream in, OutputStream out)
			throws IOException {

		byte[] b = new byte[256];

		int read;

		// read returns -1 only at end of stream, so a zero-length read just loops again.
		while ((read = in.read(b)) >= 0) {

			out.write(b, 0, read);

		}

	}

	@Override
	public void onDestroy() {
		Log.d("PHOTOFRAGMENT2", "ondestroy fragment ");
		if(dialog != null && dialog.isShowing())dialog.dismiss();
		super.onDestroy();
	}
	@Override
	public void onPause() {
		Log.d("PHOTOFRAGMENT2", "onpause fragment ");
		// Relies on iv being set in onCreateView; onResume loads the image again from url.
		iv.setImageBitmap(null);
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}

		super.onPause();
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
}
