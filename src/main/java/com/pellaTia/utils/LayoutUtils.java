/*
 * Static layout helpers that turn dp into pixels and that show or hide an action bar together with
 * its toolbar view.
 */
package com.pellaTia.utils;

import android.app.ActionBar;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public class LayoutUtils {

    public static int getPixelFromDp(Context context, int dp) {
        // applyDimension multiplies dp by the display density and the cast truncates, e.g. 5 dp at
        // density 1.5 gives 7.5, returned as 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Shows the action bar and the toolbar view it stands on; either may be null.
     */
    public static void showActionBar(ActionBar actionBar, View toolbar) {
        if (actionBar != null) {
            actionBar.show();
        }
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides whichever of the two is not null.
     */
    public static void hideActionBar(ActionBar actionBar, View toolbar) {
        if (actionBar != null) {
            actionBar.hide();
        }
        if (toolbar != null) {
            // GONE rather than INVISIBLE, so the toolbar also gives up its layout space.
            toolbar.setVisibility(View.GONE);
        }
    }
}
