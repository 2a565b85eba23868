/*
 * Caches typefaces by asset path in one static map shared by all callers, so each path is read
 * from the assets only on its first request.
 */
package com.pellaTia.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces loaded from the assets, each loaded once and then kept.
 */
public class FontManager {

    private static final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

    public static Typeface getTypeface(Context context, String assetPath) {
        // The lookup and the put run under one lock, because HashMap is not thread-safe and two
        // threads could otherwise both create the same uncached typeface.
        synchronized (fonts) {
            Typeface typeface = fonts.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                fonts.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
