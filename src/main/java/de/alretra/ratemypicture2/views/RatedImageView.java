/*
 * A picture thumbnail with a small status label in its bottom-right corner. init builds both
 * children in code: a center-cropped image filling the frame, then the label, added second so it
 * draws on top. setPicture sets the label's text and colour from the picture's status and starts
 * loading the small image for the picture's id through the image loader's shared instance.
 */
package de.alretra.ratemypicture2.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.utils.LazyImageHelper;

public class RatedImageView extends FrameLayout {
	/**
	 * The library's process-wide loader, taken from its singleton accessor.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private ImageView imageView;
	private TextView rating;

	public RatedImageView(Context context) {
		super(context);
		init();
	}

	public RatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public RatedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		imageView = new ImageView(getContext());
		LayoutParams ivParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(ivParams);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(imageView);

		rating = new TextView(getContext());
		LayoutParams tvParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Gravity on the layout params pins the label to the frame's corner; the setGravity call
		// below aligns the text inside the label.
		tvParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		rating.setLayoutParams(tvParams);
		rating.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		rating.setBackgroundColor(getResources().getColor(R.color.rating_warning_bg));
		rating.setTypeface(null, Typeface.BOLD);
		// 2 dp converted to pixels for this display; at density 3.0 that gives 6 px on each side.
		int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		rating.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

		addView(rating);
	}

	public void setPicture(Picture picture) {
		// Statuses other than OK, WAITING_FOR_REVIEW and BLOCKED leave the label's previous text
		// and colour untouched.
		if (picture.getStatus() == Picture.Status.OK) {
			String ratingStr = String.format(getResources().getString(R.string.ratings_average), picture.getAverageRating());
			rating.setText(ratingStr);
			rating.setTextColor(getResources().getColor(android.R.color.black));
		} else if (picture.getStatus() == Picture.Status.WAITING_FOR_REVIEW) {
			rating.setText(getResources().getString(R.string.my_profile_picures_review));
			rating.setTextColor(getResources().getColor(android.R.color.black));
		} else if (picture.getStatus() == Picture.Status.BLOCKED) {
			rating.setText(getResources().getString(R.string.my_profile_picures_blocked));
			rating.setTextColor(getResources().getColor(R.color.button_negative));
		}
		// Clearing the drawable first keeps a reused view from showing the previous picture while
		// the new one loads.
		imageView.setImageDrawable(null);
		String imageUri = LazyImageHelper.getSmallImageUri(picture.getId());
		imageLoader.displayImage(imageUri, imageView);
	}
}
