/*
 * Builds the rows of the user's own picture list, choosing one of three layouts from each
 * picture's status: a full statistics row for OK pictures, a row with an explanation button for
 * blocked ones, and a plain review layout for any other status. Every row is inflated anew rather
 * than recycled. Each row then gets the picture thumbnail, which opens PictureDialog for that
 * picture id. The versus threshold given to the constructor applies to all rows alike. The
 * preferences used for the unseen-comment check are fetched once and kept in a field.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.alretra.ratemypicture2.CommentsFragment;
import de.alretra.ratemypicture2.PictureDialog;
import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.utils.ColorGradient;
import de.alretra.ratemypicture2.utils.LatestItemTracker;
import de.alretra.ratemypicture2.views.BarGraph;

import java.util.Date;
import java.util.List;

public class MyPicturesAdapter extends DynamicSelectableListAdapter<Picture> {

	/**
	 * Activity-private preferences, loaded lazily by hasNewComments on first use and reused for
	 * every later row.
	 */
	private SharedPreferences sharedPref;
	/**
	 * Shared by every OK row: below 180 the versus score is hidden and a hint asking for more
	 * votes is shown instead.
	 */
	private int versusCount;

	public MyPicturesAdapter(Activity context, List<Picture> items, int versusCount) {
		super(context, items);
		this.versusCount = versusCount;
	}

	/**
	 * convertView is never reused, so a row inflated for one status is never handed a picture of
	 * another status. For a null list entry nothing is inflated and null is returned.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
        View v;

		LayoutInflater vi = (LayoutInflater)context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final Picture picture = items.get(position);
		if (picture == null) {
			v = null;
		}
		else {
			switch (picture.getStatus()) {
				case OK:
					v = inflateOkView(vi, parent, picture);
					break;
				case BLOCKED:
					v = inflateBlockedView(vi, parent, picture);
					break;
				default:
					v = vi.inflate(R.layout.my_pictures_list_item_review, parent, false);
					break;
			}

            // Runs after the switch because it applies to all three layouts. The picture view
            // looked up next must therefore exist under the same id in each of them.
            updateDrawableState(v, picture);

			final ImageView authorImage = (ImageView) v.findViewById(R.id.mypictures_picture);
			setPictureById(authorImage, picture.getId());
			// Captured as a final local so the click listener opens the picture this row was built
			// for.
			final String pictureId = picture.getId();
			
			authorImage.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					Intent intent = new Intent(context, PictureDialog.class);
					intent.putExtra("picture_id", pictureId);

					context.startActivity(intent);
				}
			});
		}
		
        return v;
	}

	private View inflateOkView(LayoutInflater vi, ViewGroup parent, Picture picture) {
		View v = vi.inflate(R.layout.my_pictures_list_item_default, parent, false);

		// The ids go into view tags, and the listener reads them back from the clicked view, so
		// the handler needs nothing captured from this call.
		TextView comments = (TextView) v.findViewById(R.id.mypictures_comments);
		comments.setText(String.format(context.getResources().getString(R.string.mypictures_view_comments), picture.getCommentCount()));
		comments.setTag(R.id.picture_id, picture.getId());
		comments.setTag(R.id.device_id, picture.getDeviceId());
		// Picks the highlighted comment icon when LatestItemTracker, given the cached preferences,
		// this id and the latest comment date, reports new comments.
		if(hasNewComments(picture.getId(), picture.getLatestCommentDate())) {
			comments.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_comment_unseen, 0, 0, 0);
		} else {
			comments.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_comment, 0, 0, 0);
		}
		comments.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment fragment = new CommentsFragment();
		        Bundle arguments = new Bundle();
		        arguments.putString("picture_id", (String)v.getTag(R.id.picture_id));
		    	arguments.putString("device_id", (String)v.getTag(R.id.device_id));
		    	// Marks the comments screen as showing the user's own picture; ProfileAdapter and
		    	// ToplistAdapter open it without this flag.
		    	arguments.putBoolean("is_own", true);
		    	
		        fragment.setArguments(arguments);

				context.navigateToDetailFragment(fragment);
			}
		});

		((TextView) v.findViewById(R.id.mypictures_rating_distribution)).setText(String.format(context.getResources().getString(R.string.rating_distribution), picture.getRatingCount()));
		
        ((TextView)v.findViewById(R.id.mypictures_average)).setText(String.format(context.getResources().getString(R.string.ratings_average), picture.getAverageRating()));
        ((TextView)v.findViewById(R.id.mypictures_average_male)).setText(String.format(context.getResources().getString(R.string.ratings_average_men), picture.getAverageRatingMale()));
        ((TextView)v.findViewById(R.id.mypictures_average_female)).setText(String.format(context.getResources().getString(R.string.ratings_average_women), picture.getAverageRatingFemale()));
		
		TextView versus = (TextView) v.findViewById(R.id.mypictures_versus_score);
		View versusMoreVotes = v.findViewById(R.id.mypictures_versus_more_votes);
		TextView versusCountText = (TextView) v.findViewById(R.id.mypictures_versus_count);

        // Example: a versusCount of 179 shows only the more-votes hint, while 180 or more shows
        // the score and the picture's own versus count.
        if (versusCount < 180) {
            versusMoreVotes.setVisibility(View.VISIBLE);
            versus.setVisibility(View.GONE);
            versusCountText.setVisibility(View.GONE);
        }
        else {
            versusMoreVotes.setVisibility(View.GONE);
            versus.setVisibility(View.VISIBLE);
            versusCountText.setVisibility(View.VISIBLE);

            float versusValue = picture.getVersusAverage();
            final String count = String.format(getString(R.string.my_pics_versus_count), picture.getVersusCount());
            versusCountText.setText(count);
            // A value of zero or below is shown as a gray dash. Otherwise it is read as a
            // fraction: 0.734 becomes Math.round(73.4) = 73 and is printed as "73 %", because %%
            // emits a literal percent sign. The same fraction picks the red-to-green text color.
            if(versusValue > 0) {
                String percent = String.format("%d %%", Math.round(versusValue * 100.0f));
                versus.setText(percent);
                versus.setTextColor(ColorGradient.getColorFromRedGreenGradient(versusValue));
            } else {
                versus.setText("-");
                versus.setTextColor(Color.GRAY);
            }
        }
		
		((TextView) v.findViewById(R.id.mypictures_favs)).setText(Integer.toString(picture.getFavoriteCount()));
		
		BarGraph bg = (BarGraph)v.findViewById(R.id.mypictures_bargraph);
		bg.setData(picture.getRatingData());

		return v;
	}

	private View inflateBlockedView(LayoutInflater vi, ViewGroup parent, Picture picture) {
		View v = vi.inflate(R.layout.my_pictures_list_item_blocked, parent, false);
		
		// The picture id is stored under the picture_pos tag key and arrives in
		// showWhyBlockedDialog as pictureId.
		v.findViewById(R.id.mypictures_whyblocked).setTag(R.id.picture_pos, picture.getId());
		v.findViewById(R.id.mypictures_whyblocked).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showWhyBlockedDialog((String)v.getTag(R.id.picture_pos));
            }
        });

		return v;
	}

	/**
	 * Shows a cancelable alert whose message string resource is parsed as HTML; its single button
	 * only cancels the dialog.
	 */
	private void showWhyBlockedDialog(String pictureId) {   
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	   builder.setMessage(Html.fromHtml(context.getResources().getString(R.string.whyblocked_message))) 
	           .setTitle(R.string.whyblocked_title)
	           .setCancelable(true)
	           .setPositiveButton(R.string.whyblocked_close,
	                   new DialogInterface.OnClickListener() {
	        	   @Override
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });    
	   
	   AlertDialog whyblockedAlert = builder.create();
	   whyblockedAlert.show();
	}
  
	/**
	 * Loads the preferences with MODE_PRIVATE on the first call only, then passes them with the id
	 * and date to LatestItemTracker and returns its answer unchanged.
	 */
	private boolean hasNewComments(String pictureId, Date commentTime) {
		if(sharedPref == null) {
			sharedPref = context.getPreferences(Context.MODE_PRIVATE);
		}
		
		return LatestItemTracker.hasNewComments(sharedPref, pictureId, commentTime);
	}
}
