package com.pellaTia.apptc20.fragments;

/**
 * Fragment with a tab strip that is hidden while the bottom panel is expanded.
 */
public interface TabbedFragmentInterface {
    /**
     * Each call is expected to be undone by showTabs once the panel collapses.
     */
    void hideTabs();

    void showTabs();
}
