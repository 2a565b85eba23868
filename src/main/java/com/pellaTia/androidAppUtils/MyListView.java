package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView whose fast-scroll section index can be rebuilt after the adapter data has changed.
 */
public class MyListView extends ListView {

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Recreates the fast scroller, which reads the sections of the current adapter again.
     */
    public void invalidateSectionIndexer() {
        // With fast scroll off there is no section index to rebuild.
        if (isFastScrollEnabled()) {
            // Switching it off and on makes ListView build a new fast scroller over the current
            // adapter.
            setFastScrollEnabled(false);
            setFastScrollEnabled(true);
        }
    }
}
