/*
 * A ListView for a bottom sheet that takes every touch for itself and, once scrolled off its first
 * row, asks its parent not to intercept the gesture.
 */
package com.dorlera.cashfreesdk.ui.upi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning true for every event sends all touches to this list's own onTouchEvent rather than
     * to its rows.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // When this is false (no rows, or the first row sits flush at the top) the parent may
        // still take over the drag.
        if (isAtScrollEdge(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }


    /**
     * As lastItemVisible needs firstItemVisible false, the result is true only when there are
     * children and the first row is not at position 0 with top 0; e.g. top -20 gives true.
     */
    public boolean isAtScrollEdge(AbsListView view) {
        boolean readyForPull = false;

        if (view != null && view.getChildCount() > 0) {
            boolean firstItemVisible = view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0;

            // The last-item check only applies when the list is not scrolled to the top
            boolean lastItemVisible = !firstItemVisible && view.getLastVisiblePosition() == (view.getChildCount());

            if (!firstItemVisible || lastItemVisible) {
                readyForPull = true;
            }
        }
        return readyForPull;
    }
}
