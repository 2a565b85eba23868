/*
 * Wraps an ImageView showing the system big star, which switches between its on and off images and
 * tracks that state in selected on each click.
 */
package com.pellaTia.apptc20.utils;

import android.app.ActionBar;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class StarWidget {
	private boolean selected = false;
	private ImageView img;

	public StarWidget(Context pContext) {
		img = new ImageView(pContext);
		img.setBackgroundResource(android.R.drawable.btn_star_big_off);
		img.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				starClick();
			}
		});
	}
	
	public void starClick() {
		selected = !selected;
		
		if(selected){
			img.setBackgroundResource(android.R.drawable.btn_star_big_on);
		} else {
			img.setBackgroundResource(android.R.drawable.btn_star_big_off);
		}
	}


	public ImageView getImageView(){
		return img;
	}
	/**
	 * Replaces any earlier listener, including the toggling one set in the constructor, so a
	 * caller that wants the star to keep toggling must call starClick itself.
	 */
	public void setOnClickListener(View.OnClickListener listener){
		img.setOnClickListener(listener);
	}

	public boolean getSelected(){
		return selected;
	}
}
