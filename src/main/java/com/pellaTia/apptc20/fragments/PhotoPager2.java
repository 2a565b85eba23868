/*
 * Full-screen pager of images whose URLs come from a WauXMLDomParser passed in through setParser.
 * creaLista builds urlList from the "Src" values of "item" elements, and ImagesPagerAdapter
 * creates one PhotoFragment2 per URL. A page listener keeps the action bar title as a page counter
 * and tracks currentPage. Sharing downloads the current page's bitmap into a static field, saves
 * it to MediaStore and sends an ACTION_SEND intent. onPause restores the banner, drawer, action
 * bar and the saved title; onResume and onDestroyView hide and then restore the target fragment's
 * menu.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.PermissionUtils;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.NodeList;

public class PhotoPager2 extends BasicFragment {
	private ViewPager pager;
	/**
	 * Starts empty, so the adapter reports zero pages if creaLista fails before assigning it.
	 */
	private ArrayList<String> urlList = new ArrayList<String>();
	/**
	 * Set from the "position" argument only when a "url" argument exists; after that the page
	 * listener updates it.
	 */
	private int currentPage = 0;
	private ImagesPagerAdapter imageAdapter;
	private ViewPager.OnPageChangeListener pageListener;
	private WauXMLDomParser finalParser;
	private  WauXMLDomParser tmpParser;
	private String idEvento;
	private SharedPreferences prefs;
	private CharSequence actionbarTitle;
	/**
	 * Colour read from preferences in onCreate and used to tint the share icon.
	 */
	private int verdone;



	/**
	 * Must be called before onCreateView, because creaLista reads tmpParser and onViewCreated
	 * clears it.
	 */
	public void setParser(WauXMLDomParser tmpParser) {
		this.tmpParser = tmpParser;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved before the page counter replaces the title, so that onPause can put it back.
		actionbarTitle = getActivity().getActionBar().getTitle().toString();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		prefs =  getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// An event id of "appMULTI" becomes "0". The colour is looked up at "PRINCIPALE"+id, then
		// at "PRINCIPALE"+"appMULTI", then falls back to background_light. For example, id "12"
		// reads "com.pellaTia.apptc20.PRINCIPALE12" first.
		if("appMULTI".equals(idEvento)){idEvento="0";}
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+"appMULTI", getResources().getColor(android.R.color.background_light)));
		

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.viewpage_fullscreen, container,
				false);

		pager = (ViewPager) view.findViewById(R.id.photo_container);
		// urlList must be filled before the title below counts it.
		creaLista();
		ActionBar actb = getActivity().getActionBar();
		if(actb != null){
			// Shows page 1 at start; onPageSelected updates it when onViewCreated moves the pager
			// to the currentPage set by creaLista.
			actb.setTitle("1"+" "+getResources().getString(R.string.di)+" "+Integer.toString(urlList.size()));
		}
		return view;
	}




	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		pageListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				ActionBar actb = getActivity().getActionBar();
				if(actb != null){
					actb.setTitle(Integer.toString(position+1)+" "+getResources().getString(R.string.di)+" "+Integer.toString(urlList.size()));
				}
				currentPage = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		pager.setOnPageChangeListener(pageListener);
		imageAdapter = new ImagesPagerAdapter(getChildFragmentManager());
		pager.setAdapter(imageAdapter);
		pager.setCurrentItem(currentPage, false);



		// Both parsers are released once the URL list is built; a later creaLista (view rebuilt)
		// finds no parser and leaves urlList as it is.
		finalParser = null;
		tmpParser = null;
		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The hashtag key uses the same idEvento suffix as onCreate.
		inflater.inflate(R.menu.actionbar_menu_share, menu);
		 prefs =  getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");
		MenuItem twShMenu = menu.findItem(R.id.btn_twitter);
		// A null hashtag passes the first test but fails the null check, so null and empty both
		// hide the item.
		if(!"".equals(hashtag) && hashtag != null){
			twShMenu.setVisible(true);
			twShMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/"+hashtag));
					startActivity(intent);
					// Returning false leaves the click unconsumed, so normal options-item handling
					// still runs.
					return false;
				}
				
			});
		}else{
			twShMenu.setVisible(false);
		}
		MenuItem shMenu = (MenuItem) menu.findItem(R.id.menu_item_share);
		Drawable dr= getResources().getDrawable( R.drawable.share);
    	// MULTIPLY combines the stored colour with the icon's own pixels.
    	dr.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
    	shMenu.setIcon(dr);

		
		shMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onShareClick();
				return false;
			}

			
		});
		super.onCreateOptionsMenu(menu, inflater);
	}


	/**
	 * Both casts assume the host activity implements BannerActivity.
	 */
	public void hideBanner(){
		((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);
		((BannerActivity) getActivity()).setDrawerVisibility(View.GONE);
	}


	@Override
	public void onPause() {
		// Brings back what PhotoFragment2 hides: the sponsor banner on creation and the drawer on
		// taps.
		try{
			((BannerActivity) getActivity()).setSponsorVisibility(View.VISIBLE);
			((BannerActivity) getActivity()).setDrawerVisibility(View.VISIBLE);

		}catch(ClassCastException e){
			Log.i("PHOTO FRAGMENT", "l'activity non ha banner");
		}
		// The action bar may have been hidden by a tap on a photo, and its title was replaced by
		// the page counter.
		getActivity().getActionBar().show();
		getActivity().getActionBar().setTitle(actionbarTitle);
	
		super.onPause();
	}




	@Override
	public void onResume() {
		super.onResume();
		// Hides the target fragment's menu items while the pager is showing; onDestroyView makes
		// them visible again.
		if(getTargetFragment() != null){
			getTargetFragment().setMenuVisibility(false);
		}
	}




	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		pager.onSaveInstanceState();
		super.onSaveInstanceState(outState);
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// File.delete removes a directory only if it is empty.
		new File(getActivity().getFilesDir(), "images").delete();
		if(getTargetFragment() != null){
			getTargetFragment().setMenuVisibility(true);
		}

	}
	

	/**
	 * Works in two modes. With no "url" argument, the "rollSelected" index is mapped to an item id
	 * and then to that item's "ElencoFoto" children. With a "url" argument, all parser items are
	 * used and the pager starts at "position". A missing parser passes null children on. Any
	 * exception goes to ContainerActivity.handleException, and urlList keeps whatever it held at
	 * that point.
	 */
	private void creaLista() {
		NodeList children;
		String url = getArguments().getString("url");
		if(url == null){
			int rollselected = getArguments().getInt("rollSelected");
			if(tmpParser != null){
				children = tmpParser.getChilds(
		                tmpParser.getItem(tmpParser.getItemIdByIndex(rollselected)), "ElencoFoto");
			}else{
				children = null;
			}
		}else{
			if(tmpParser != null){
				children = tmpParser.getItems();

			}else{
				children = null;
			}

			currentPage = getArguments().getInt("position");
		}
		try {
			finalParser = new WauXMLDomParser(children, null, null, (String) null);
			urlList = finalParser.getAllChildsWithNameTagValue("item", "Src");
			for(int i=0; i<urlList.size(); i++){
				// Html.fromHtml decodes entities, for example "&amp;" becomes "&". Values not
				// starting with "http" (this also covers https) get the R.string.indirizzo prefix,
				// so "foto/1.jpg" becomes that string followed by "foto/1.jpg".
				String s = Html.fromHtml(urlList.get(i)).toString();
				if(!s.startsWith("http")){
					s = getActivity().getResources().getString(R.string.indirizzo)+ s ;
				}
				urlList.set(i,  s);
			}
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}
	private class ImagesPagerAdapter extends FragmentStatePagerAdapter {

		public ImagesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			PhotoFragment2 fragment = new PhotoFragment2();
			Bundle imageData = new Bundle();
			imageData.putString("url", urlList.get(position));


			fragment.setArguments(imageData);
			return fragment;
		}

		@Override
		public int getCount() {
			return urlList.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Fragments without a URL report POSITION_NONE, so a data-set change rebuilds them;
			// all others keep their place.
			if (object instanceof PhotoFragment2) {
				PhotoFragment2 singlef = (PhotoFragment2) object;
				if (singlef.getUrl() == null)
					return POSITION_NONE; // remove or don't render
			}
			return POSITION_UNCHANGED; // no visual change
		}

	} 





	private void onShareClick() {
		getShareIntent();

	}
	public void getShareIntent(){
		// Does nothing if there are no URLs or the view has not been created.
		if(urlList.size()>0){
			if(pager != null){
				// The page index is read on the UI thread before the background download starts,
				// so swiping during the download does not change which image is shared.
				final int pag = pager.getCurrentItem();
				try{
					new AsyncTask<Object, Object, Bitmap>() {
						@Override
						protected Bitmap doInBackground(Object... o) {
							return PhotoFragment2.getBitmapFromURL(urlList.get(pag));		
						}

						protected void onPostExecute(Bitmap bitmap) {
							super.onPostExecute(bitmap);
							if (bitmap != null) {
								// Kept in a static field that share reads. Sharing happens here
								// only if the fragment is still attached and the
								// WRITE_EXTERNAL_STORAGE check passes.
								bitmapToShare=bitmap;
								Activity activity = getActivity();
								if(activity != null && PermissionUtils.checkPermissionWRITE_EXTERNAL_STORAGE(activity)){
									share(activity);
								}
							}
						}
					}.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	private static Bitmap bitmapToShare;
	/**
	 * Saves bitmapToShare to MediaStore and returns quietly if no path comes back. The intent
	 * carries the URI as both data and EXTRA_STREAM, with the resolver's MIME type and a read
	 * grant.
	 */
	public static void share(Activity activity){
		if(bitmapToShare!=null){
			//cerco di salvare l'immagine su file
			String path = MediaStore.Images.Media.insertImage(
					activity.getContentResolver(), bitmapToShare, "Image Description", null);
			if (path == null) return;
			Uri uri = Uri.parse(path);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.setDataAndType(uri, activity.getContentResolver().getType(uri));
			shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

			activity.startActivity(shareIntent);
		}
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
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
