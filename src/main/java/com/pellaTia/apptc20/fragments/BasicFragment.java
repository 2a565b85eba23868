package com.pellaTia.apptc20.fragments;

import android.app.DialogFragment;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

/**
 * Common base of the non-list screens; carries the parsed XML. It is a DialogFragment so that a
 * screen can also be shown as a dialog.
 */
public class BasicFragment extends DialogFragment {

    /**
     * Stays null until setDomParser is called, so subclasses check it before use.
     */
    protected WauXMLDomParser domParser;

    public BasicFragment() {
        super();
    }

    public WauXMLDomParser getDomParser() {
        return domParser;
    }

    public void setDomParser(WauXMLDomParser domParser) {
        this.domParser = domParser;
    }
}
