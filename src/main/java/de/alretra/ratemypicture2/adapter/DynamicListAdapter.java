/*
 * Base for the app's list adapters. It keeps its own reference to the item list, the hosting
 * MainActivity, an inflater and the shared ImageLoader singleton for subclasses. It also offers
 * helpers for dates, profile pictures and string resources. Resource id 0 goes to ArrayAdapter
 * because subclasses inflate their own rows in getView.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.alretra.ratemypicture2.MainActivity;
import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.utils.LazyImageHelper;

import java.util.Date;
import java.util.List;

public abstract class DynamicListAdapter<T> extends ArrayAdapter<T> {

    protected LayoutInflater inflater;
    protected MainActivity context;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected List<T> items;

    public DynamicListAdapter(Activity context, List<T> items) {
        super(context, 0, items);

        // The same list object that ArrayAdapter receives, so subclasses read positions from the
        // data the adapter counts.
        this.items = items;
        // The cast fails with ClassCastException unless the host is a MainActivity; subclasses
        // rely on its navigateToDetailFragment.
        this.context = (MainActivity) context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A date from today is shown relative to now, such as "5 minutes ago". Any other day is shown
     * as a numeric date with the year. The date must not be null.
     */
    protected CharSequence formatDate(Date date) {
        return DateUtils.isToday(date.getTime()) ?
                        DateUtils.getRelativeTimeSpanString(date.getTime()) :
                            DateUtils.formatDateTime(context, date.getTime(),
                                DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * A null id shows the empty profile placeholder immediately. Otherwise the old drawable is
     * cleared and the small image is loaded asynchronously. setMediumPictureById below does the
     * same with the medium size.
     */
    protected void setPictureById(ImageView imageView, String pictureId) {
        if (pictureId == null) {
            imageView.setImageResource(R.drawable.empty_profile);
        } else {
            imageView.setImageDrawable(null);
            String imageUri = LazyImageHelper.getSmallImageUri(pictureId);
            imageLoader.displayImage(imageUri, imageView);
        }
    }

    protected void setMediumPictureById(ImageView imageView, String pictureId) {
        if (pictureId == null) {
            imageView.setImageResource(R.drawable.empty_profile);
        } else {
            imageView.setImageDrawable(null);
            String imageUri = LazyImageHelper.getMediumImageUri(pictureId);
            imageLoader.displayImage(imageUri, imageView);
        }
    }

    protected String getString(int id) {
        return context.getResources().getString(id);
    }

}
