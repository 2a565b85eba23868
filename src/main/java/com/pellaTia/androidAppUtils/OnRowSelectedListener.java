package com.pellaTia.androidAppUtils;

import android.app.Fragment;

/**
 * Implemented by the host activity: shows the fragment chosen in a list or menu in the proper
 * container.
 */
public interface OnRowSelectedListener {
    /**
     * id is an Integer, so a caller can pass null.
     */
    void onFragmentItemSelected(Fragment fragment, Integer id, String titolo);
}
