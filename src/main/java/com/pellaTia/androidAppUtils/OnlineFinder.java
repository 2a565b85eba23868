package com.pellaTia.androidAppUtils;

import android.content.Context;

/**
 * FileFinder that always downloads the section again, even when a local copy exists.
 */
public class OnlineFinder extends FileFinder {

    public OnlineFinder(Context context) {
        // true makes FileFinder download again even when a local copy exists.
        super(context, true);
    }
}
