/*
 * Shows the user's pictures in a GridView as checkable images with a single selection. A tap
 * clears the selection flag on the previously chosen picture and updates its cell if that cell is
 * visible. It then records the new position, marks the tapped picture, and forwards the tap as an
 * item click on the grid to the listener given at construction. The selection is held both in the
 * Picture objects and in selectedItemPosition, which stays -1 until the first tap.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.views.CheckableImageView;

import java.util.List;

public class ProfilePictureAdapter extends DynamicListAdapter<Picture> {
	/**
	 * -1 means nothing has been chosen yet; getSelectedItemPosition returns this value unchanged.
	 */
	private int selectedItemPosition = -1;
	private GridView gridView;
	private final AdapterView.OnItemClickListener onItemClickListener;

    public ProfilePictureAdapter(Activity context, List<Picture> items, GridView gridView,  AdapterView.OnItemClickListener onItemClickListener) {
        super(context, items);
		this.gridView = gridView;
		this.onItemClickListener = onItemClickListener;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.profile_picture_dialog_item, parent, false);

			holder = new ViewHolder();
			holder.picture = (CheckableImageView) convertView.findViewById(R.id.list_item_picture);
			holder.picture.setClickable(false);
			holder.picture.setFocusable(false);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
        final Picture picture = items.get(position);
		if (picture == null) {
            convertView = new View(context);
		}
		else {
			setPictureById(holder.picture, picture.getId());
			
			holder.picture.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The old picture is deselected in the model before its cell is refreshed,
					// because refreshView copies isSelected into the cell's checked state.
					if(selectedItemPosition >= 0) {
						getItem(selectedItemPosition).setSelected(false);
				  		refreshView(getItem(selectedItemPosition));
					}
	
	                selectedItemPosition = position;
					picture.setSelected(true);
					
					if (v instanceof CheckableImageView) {
						((CheckableImageView)v).setChecked(true);
					}
					// The grid item listener receives a null view and id 0; only the grid and the
					// position carry information.
					onItemClickListener.onItemClick(gridView, null, position, 0);
				}
			});
			
			// Re-applied on every bind so a recycled cell shows the checked state of the picture
			// it now holds, not the one it held before.
			holder.picture.setChecked(picture.isSelected());
		}
		
        return convertView;
	}

	/**
	 * Walks only the visible range and compares items by reference. A visible item at adapter
	 * position i is child i - start: with the first visible position at 12, position 14 is child
	 * 2. Cells off screen get the correct state from their next bind instead.
	 */
	private void refreshView(Picture item) {
		if(context == null)
			return;

		int start = gridView.getFirstVisiblePosition();
		int j=gridView.getLastVisiblePosition();
		for(int i=start; i<=j; i++)
			if(item==gridView.getItemAtPosition(i)) {
				View view=gridView.getChildAt(i-start);
				CheckableImageView picture = (CheckableImageView) view.findViewById(R.id.list_item_picture);
				picture.setChecked(item.isSelected());
				break;
			}
	}

	public int getSelectedItemPosition() {
		return selectedItemPosition;
	}

	private static class ViewHolder {
		public CheckableImageView picture;
	}
}
