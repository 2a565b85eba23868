/*
 * Shows one bitmap full-screen, hiding the sponsor banner when its view is created, and each tap
 * on the image hides or restores the drawer and action bar. The hosting activity must implement
 * BannerActivity.
 */
package com.pellaTia.apptc20.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;

public class PhotoFragment extends BasicFragment{
	private Bitmap photo;
	ImageView iv;
	
	/**
	 * Starts true and flips after each tap, deciding whether the next tap hides or shows the
	 * header.
	 */
	private boolean headershown=true;
	
	/**
	 * The bitmap is stored only in a field, not in arguments, so an instance recreated through the
	 * empty constructor has no photo.
	 */
	static PhotoFragment newInstance(Bitmap photo){
		PhotoFragment f = new PhotoFragment();
		f.photo=photo;
		return f;
	}
	public PhotoFragment(){
		
	}
	
	public Bitmap getPhoto(){
		return photo;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Log.d("PHOTOFRAGMENT", "creato fragment ");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_view, container, false);
		BannerActivity ba=(BannerActivity) getActivity();
		ba.setSponsorVisibility(View.GONE);
		return(view);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		iv = (ImageView) view.findViewById(R.id.SingleView);
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(headershown){
					BannerActivity ba=(BannerActivity) getActivity();
					ba.setDrawerVisibility(View.GONE);
					getActivity().getActionBar().hide();					
				}else{
					BannerActivity ba=(BannerActivity) getActivity();
					ba.setDrawerVisibility(View.VISIBLE);
					getActivity().getActionBar().show();					
				}
				headershown=!headershown;
			} });
		// Without a photo, the view shows a centred indeterminate progress drawable.
		if(photo!=null){
			iv.setImageBitmap(photo);
		} else { 
			iv.setScaleType(ImageView.ScaleType.CENTER);
			iv.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
		} 
	}

	@Override
	public void onDestroy() {
		Log.d("PHOTOFRAGMENT", "ondestroy fragment ");
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		Log.d("PHOTOFRAGMENT", "onpause fragment ");
		super.onPause();
	}
}
