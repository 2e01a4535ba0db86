/*
 * Adds long-press selection and a contextual action mode with delete to the dynamic list fragment.
 * A long press on a data row checks it, marks it selected and sets a flag, and the touch listener
 * then starts the action mode on the next ACTION_UP. A tap or another long press finishes the
 * mode. Delete calls the subclass's deleteItem and then removes the checked item from listItems
 * and from the adapter; other action items go to onActionItemClicked. Ending the mode clears every
 * selection and turns the choice mode off.
 */
package de.alretra.ratemypicture2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;

import de.alretra.ratemypicture2.container.ListItem;

public abstract class DynamicUpdateDeleteListFragment<T extends ListItem> extends DynamicUpdateListFragment<T> {
    /**
     * Non-null only while the action mode is showing; it prevents a second mode from starting and
     * lets other handlers finish the current one.
     */
    private ActionMode listItemActionMode;

    /**
     * Set by a long press and consumed by the next ACTION_UP in the touch listener, which starts
     * the mode.
     */
    private boolean longClick;

    private final ActionMode.Callback listItemActionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UI")
                            .setAction("Action Mode")
                            .setLabel("Created")
                            .setValue(1)
                            .build());
            MenuInflater inflater = mode.getMenuInflater();
            return DynamicUpdateDeleteListFragment.this.onCreateActionMenu(inflater, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is never changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UI")
                            .setAction("Action Mode")
                            .setLabel("Clicked")
                            .setValue(1)
                            .build());
            boolean consumed = false;
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    int checkedItem = getList().getCheckedItemPosition();
                    // With no checked row, the position is -1 and delete does nothing, leaving the
                    // mode open.
                    if (checkedItem < 0) break;
                    T currentItem = listItems.get(checkedItem);
                    // deleteItem receives the item before the local removal, and the item is
                    // removed from the list whatever deleteItem does.
                    deleteItem(currentItem);
                    listItems.remove(checkedItem);
                    getListAdapter().remove(currentItem);
                    getListAdapter().notifyDataSetChanged();

                    mode.finish();
                    consumed = true;
                    break;

                default:
                    consumed = DynamicUpdateDeleteListFragment.this.onActionItemClicked(mode, item);
            }
            return consumed;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // This runs however the mode ends, whether from code, from the back key or from the
            // done button.
            listItemActionMode = null;
            cleanupAfterActionMode();
        }
    };

    /**
     * Default context menu; subclasses override it, as CommentsFragment does to add reporting.
     */
    boolean onCreateActionMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.dynamic_list_context, menu);
        return true;
    }

    /**
     * Hook for action items other than delete; returning false means the item was not consumed.
     */
    boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    protected abstract void deleteItem(T item);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listeners are attached before super.onViewCreated runs.
        addClickListenerToList();

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Displays ActionBar Menu on LongClick, toggles Checked State
     */
    private void addClickListenerToList() {
        getList().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The mode starts only when the finger lifts after a long press. Returning false
                // lets the list process the touch as usual.
                if (event.getAction() == MotionEvent.ACTION_UP && longClick) {
                    longClick = false;
                    if (listItemActionMode == null) {
                        listItemActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(listItemActionCallback);
                    }
                }
                return false;
            }
        });

        getList().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter positions include header rows; for example, with one header, position 3
                // is listItems index 2. Rows outside the data are ignored, but the long press is
                // still consumed.
                int itemPos = position - getList().getHeaderViewsCount();
                if (itemPos >= 0 && itemPos < listItems.size()) {
                    // A long press while the mode is open closes the mode instead of changing the
                    // selection.
                    if (listItemActionMode != null) {
                        longClick = false;
                        listItemActionMode.finish();
                    } else {
                        longClick = true;
                        // Single choice mode is needed so that getCheckedItemPosition later
                        // returns this row.
                        getList().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        getList().setItemChecked(itemPos, true);

                        listItems.get(itemPos).setSelected(true);
                        getList().invalidateViews();
                    }
                }
                return true;
            }
        });

        getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap cancels a pending long-press start and closes any open mode.
                longClick = false;
                if (listItemActionMode != null) listItemActionMode.finish();
            }
        });
    }

    private void cleanupAfterActionMode() {
        listItemActionMode = null;
        unselectAll();

        // Choices are cleared and choice mode is turned off, then invalidateViews redraws the rows
        // without the selected look.
        getList().clearChoices();
        getList().setChoiceMode(ListView.CHOICE_MODE_NONE);
        getList().invalidateViews();
    }

    private void unselectAll() {
        for (ListItem item : listItems) {
            item.setSelected(false);
        }
    }

    @Override
    public void onDestroy() {
        // Finishing an open mode here runs onDestroyActionMode and its cleanup before the fragment
        // goes away.
        if (listItemActionMode != null) listItemActionMode.finish();
        super.onDestroy();
    }
}
