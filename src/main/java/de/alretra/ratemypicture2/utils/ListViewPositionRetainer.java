/*
 * Remembers a ListView's scroll position and later puts the list back there. The position is kept
 * as the first visible adapter position plus that row's top edge measured from the list's top
 * padding. Restoring goes through setSelectionFromTop and can be shifted by a number of rows.
 */
package de.alretra.ratemypicture2.utils;

import android.view.View;
import android.widget.ListView;

public class ListViewPositionRetainer {

    private int index;
    private int topOffset;

    public void savePosition(ListView list) {
        if (list != null) {
            index = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            // With no child views there is no row to measure, so the offset starts at 0 and then
            // has the top padding subtracted like a real row's top.
            topOffset = (v == null) ? 0 : v.getTop();
            topOffset = topOffset - list.getPaddingTop();
        }
    }

    public void restorePosition(ListView list) {
        restorePositionWithOffset(list, 0);
    }

    public int getSavedPosition() {
        return index;
    }

    public void restorePositionWithOffset(ListView list, int offset) {
        if (list != null) {
            int position = index + offset;
            // When both values are zero the call is skipped.
            if (position != 0 || topOffset != 0)
                list.setSelectionFromTop(position, topOffset);
        }
    }
}
