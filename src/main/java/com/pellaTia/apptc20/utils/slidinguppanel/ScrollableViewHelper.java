/*
 * Measures in pixels how far a ScrollView or ListView is scrolled from its top edge (sliding up)
 * or from its bottom edge (otherwise); a null view, an empty or adapterless ListView and any other
 * view type give 0.
 */
package com.pellaTia.apptc20.utils.slidinguppanel;

import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

public class ScrollableViewHelper {

	public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {
		if (scrollableView == null) {
			return 0;
		}

		if (scrollableView instanceof ScrollView) {
			if (isSlidingUp) {
				return scrollableView.getScrollY();
			} else {
				ScrollView sv = (ScrollView) scrollableView;
				View child = sv.getChildAt(0);
				return (child.getBottom() - (sv.getHeight() + sv.getScrollY()));
			}
		} else if (scrollableView instanceof ListView) {
			ListView lv = (ListView) scrollableView;
			if (lv.getChildCount() > 0) {

				if (lv.getAdapter() == null) {
					return 0;
				}

				if (isSlidingUp) {
					View firstChild = lv.getChildAt(0);
					// Rows above the viewport are counted as if all had the first child's height:
					// first visible position 3, height 50 and top -10 give 10 + 150 = 160.
					return ((0 - firstChild.getTop()) + (lv.getFirstVisiblePosition() * firstChild.getHeight()));
				} else {
					View lastChild = lv.getChildAt(lv.getChildCount() - 1);
					return ((lastChild.getBottom() - lv.getHeight()) + ((lv.getAdapter().getCount() - lv.getLastVisiblePosition() - 1) * lastChild.getHeight()));
				}
			}
		}
		return 0;
	}
}
