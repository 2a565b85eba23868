package com.pellaTia.apptc20.fragments.fotoManager;

import android.content.Context;

import com.pellaTia.androidAppUtils.FileFinder;

/**
 * FileFinder for the FOTO_MANAGER roll list. The list changes whenever a roll is added, renamed or
 * deleted, so it is always downloaded again instead of being taken from the local copy.
 */
public class FotoManagerFileFinder extends FileFinder {

	public FotoManagerFileFinder(Context context) {
		// true is the flag that makes the list download again every time.
		super(context, true);
	}
}
