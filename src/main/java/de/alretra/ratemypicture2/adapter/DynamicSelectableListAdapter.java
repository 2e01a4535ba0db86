/*
 * Adds a selection highlight for ListItem rows; subclasses call updateDrawableState while binding
 * a row.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.ListItem;

import java.util.List;

public abstract class DynamicSelectableListAdapter<T extends ListItem> extends DynamicListAdapter<T> {

    public DynamicSelectableListAdapter(Activity context, List<T> items) {
        super(context, items);
    }

    /**
     * The row must contain a FrameLayout cards_frame. A selected item gets card_highlight and any
     * other gets card_fg_selector, and both branches set it so a reused row never keeps an old
     * highlight.
     */
    protected void updateDrawableState(View v, T item) {
        if (item.isSelected())
            ((FrameLayout) v.findViewById(R.id.cards_frame))
                   .setForeground(context.getResources().getDrawable(R.drawable.card_highlight));
        else
            ((FrameLayout) v.findViewById(R.id.cards_frame))
                   .setForeground(context.getResources().getDrawable(R.drawable.card_fg_selector));
    }

}
