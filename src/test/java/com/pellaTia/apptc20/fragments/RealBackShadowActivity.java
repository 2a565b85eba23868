package com.pellaTia.apptc20.fragments;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's ShadowActivity.onBackPressed only finishes the activity; this one runs the
 * platform's, so that Back (the app's own onBackPressed calls included) pops the fragment back stack.
 */
@Implements(Activity.class)
public class RealBackShadowActivity extends ShadowActivity {

    /**
     * The activity this shadow stands for.
     */
    @RealObject
    private Activity activity;

    @Implementation
    protected void onBackPressed() {
        // @Direct calls the real Activity.onBackPressed, not this shadow method, which would
        // otherwise call itself.
        reflector(ActivityBack.class, activity).onBackPressed();
    }

    @ForType(Activity.class)
    interface ActivityBack {
        @Direct
        void onBackPressed();
    }
}
