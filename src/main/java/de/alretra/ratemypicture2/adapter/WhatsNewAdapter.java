/*
 * Turns a feed of GenericItem entries into rows, choosing one layout and binding routine by the
 * item's type: followed users' uploads, badges, comments, verification results, themes and top
 * list places, with any other type shown as a generic unknown row. Each routine inflates its own
 * layout and fills title, body, picture and date from the item. Where a row is tappable, it wires
 * a listener that opens a detail fragment through the activity's navigateToDetailFragment or
 * starts the picture dialog. Top list rows get their text and badge from two helpers that sort the
 * item's value into place buckets.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.alretra.ratemypicture2.CommentsFragment;
import de.alretra.ratemypicture2.PictureDialog;
import de.alretra.ratemypicture2.ProfileFragment;
import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.ThemeFragment;
import de.alretra.ratemypicture2.TopListFragment;
import de.alretra.ratemypicture2.container.GenericItem;
import de.alretra.ratemypicture2.views.BadgesList;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.List;

public class WhatsNewAdapter extends DynamicListAdapter<GenericItem>
{
	public WhatsNewAdapter(Activity con, List<GenericItem> items)
	{
		super(con, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is not reused: every call builds a fresh view, so any row type can appear at
		// any position.
		View view = null;
		GenericItem item = items.get(position);
		if (item == null)
		{
			// A null entry becomes an empty placeholder View, so the list still receives a
			// non-null row.
			view = new View(context);
		}
		else
		{
			switch (item.getType())
			{
				case FOLLOW_UPLOAD:
					view = getFollowUploadView(item);
				break;
				case BADGE:
					view = getBadgeView(item);
				break;
				case COMMENT:
					view = getCommentView(item);
				break;
				case VERIFICATION:
					view = getVerificationView(item);
				break;
				case THEME:
					view = getThemeView(item);
				break;
				case TOPLIST:
					view = getTopListView(item);
				break;
				// Any type without a case above gets the unknown layout.
				default:
					view = getUnknownView();
			}
		}
		return view;
	}

	/**
	 * The item's id serves both as the picture to load and as picture_id for the comments screen,
	 * and the item's title is inserted into an HTML-formatted heading.
	 */
	private View getCommentView(final GenericItem item)
	{
		View v = null;

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(R.layout.whatsnew_list_item_comment, null);

		ImageView authorImage = (ImageView) v.findViewById(R.id.whatsnew_picture);
		setPictureById(authorImage, item.getId());
		View cardBg = v.findViewById(R.id.cards_frame);
		cardBg.setTag(R.id.picture_id, item.getId());
		cardBg.setTag(R.id.device_id, item.getDeviceId());
		cardBg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Fragment fragment = new CommentsFragment();
				Bundle arguments = new Bundle();
				// The clicked view is the card itself, so its tags hold this item's picture and
				// device ids; is_own is always sent as true.
				arguments.putString("picture_id", (String) v.getTag(R.id.picture_id));
				arguments.putString("device_id", (String) v.getTag(R.id.device_id));
				arguments.putBoolean("is_own", true);
				fragment.setArguments(arguments);

				context.navigateToDetailFragment(fragment);
			}
		});

		// The title is inserted into the template before Html.fromHtml parses it, so markup in the
		// resource string is rendered.
		Spanned desc = Html.fromHtml(String.format(getString(R.string.whats_new_comment), item.getTitle()));
		TextView title = (TextView) v.findViewById(R.id.whatsnew_title);
		title.setText(desc);

		TextView body = (TextView) v.findViewById(R.id.whatsnew_body);
		body.setText(item.getBody());
		TextView date = (TextView) v.findViewById(R.id.whatsnew_date);
		date.setText(formatDate(item.getDate()));

		return v;
	}

	/**
	 * An upload row has two tap targets: the picture opens the picture dialog, and the rest of the
	 * card opens the uploader's profile.
	 */
	private View getFollowUploadView(GenericItem item)
	{
		View v = null;

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(R.layout.whatsnew_list_item_upload, null);

		ImageView authorImage = (ImageView) v.findViewById(R.id.whatsnew_picture);
		setPictureById(authorImage, item.getId());
		// Captured as final so the anonymous listener can start PictureDialog with this id alone.
		final String pictureId = item.getId();
		authorImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, PictureDialog.class);
				intent.putExtra("picture_id", pictureId);
				context.startActivity(intent);
			}
		});

		View cardBg = v.findViewById(R.id.cards_frame);
		// For this type the item's title carries the uploader's username, which the profile screen
		// receives under the username key.
		cardBg.setTag(R.id.picture_username, item.getTitle());
		cardBg.setTag(R.id.device_id, item.getDeviceId());
		cardBg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Fragment fragment = new ProfileFragment();
				Bundle arguments = new Bundle();
				arguments.putString("device_id", (String) v.getTag(R.id.device_id));
				arguments.putString("username", (String) v.getTag(R.id.picture_username));
				fragment.setArguments(arguments);

				context.navigateToDetailFragment(fragment);
			}
		});

		Spanned desc = Html.fromHtml(String.format(getString(R.string.whats_new_upload), item.getTitle()));
		TextView title = (TextView) v.findViewById(R.id.whatsnew_title);
		title.setText(desc);

		TextView date = (TextView) v.findViewById(R.id.whatsnew_date);
		date.setText(formatDate(item.getDate()));

		return v;
	}

	/**
	 * Both the badge picture and its description come from BadgesList lookups keyed by the item's
	 * itemId.
	 */
	private View getBadgeView(GenericItem item)
	{
		View v = null;

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(R.layout.whatsnew_list_item_badge, null);

		ImageView picture = (ImageView) v.findViewById(R.id.whatsnew_picture);
		int resourceId = BadgesList.getDrawable(item.getItemId());
		// A lookup result of zero or below counts as no match and falls back to the unknown badge
		// image; the description lookup below uses the same rule.
		if (resourceId > 0)
		{
			picture.setImageDrawable(context.getResources().getDrawable(resourceId));
		}
		else
		{
			picture.setImageDrawable(context.getResources().getDrawable(R.drawable.badge_unknown));
		}

		resourceId = BadgesList.getDescription(item.getItemId());
		if (resourceId <= 0)
		{
			resourceId = R.string.unknown_badge;
		}
		Spanned text = Html.fromHtml(getString(resourceId));
		TextView body = (TextView) v.findViewById(R.id.whatsnew_body);
		body.setText(text);

		TextView date = (TextView) v.findViewById(R.id.whatsnew_date);
		date.setText(formatDate(item.getDate()));

		return v;
	}

	private View getVerificationView(GenericItem item)
	{
		View v = null;

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(R.layout.whatsnew_list_item_verification, null);

		TextView status = (TextView) v.findViewById(R.id.whatsnew_title);
		// Only the exact title "verified" gives the verified text; any other title is shown as
		// declined.
		if (item.getTitle().equals("verified"))
		{
			status.setText(R.string.whats_new_verification_verified);
		}
		else
		{
			status.setText(R.string.whats_new_verification_declined);
		}

		TextView date = (TextView) v.findViewById(R.id.whatsnew_date);
		date.setText(formatDate(item.getDate()));

		return v;
	}

	private View getThemeView(GenericItem item)
	{
		View v = null;

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(R.layout.whatsnew_list_item_theme, null);

		// The theme title goes into an EmojiconTextView from the emojicon library, so emoji in it
		// can be rendered.
		EmojiconTextView status = (EmojiconTextView) v.findViewById(R.id.whatsnew_body);
		status.setText(item.getTitle());

		TextView date = (TextView) v.findViewById(R.id.whatsnew_date);
		date.setText(formatDate(item.getDate()));

		View cardBg = v.findViewById(R.id.cards_frame);
		cardBg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The theme screen opens without arguments, so nothing from this item reaches it.
				context.navigateToDetailFragment(new ThemeFragment());
			}
		});

		return v;
	}

	private View getTopListView(GenericItem item)
	{
		View v = null;

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(R.layout.whatsnew_list_item_toplist, null);

		TextView status = (TextView) v.findViewById(R.id.whatsnew_title);
		// The item's value is the place, and the same number selects both the heading text and the
		// badge drawable.
		String place = getTopListPlace(item.getValue());
		status.setText(Html.fromHtml(place));

		TextView date = (TextView) v.findViewById(R.id.whatsnew_date);
		date.setText(formatDate(item.getDate()));

		ImageView picture = (ImageView) v.findViewById(R.id.whatsnew_picture);
		picture.setImageDrawable(context.getResources().getDrawable(getTopListDrawable(item.getValue())));

		View cardBg = v.findViewById(R.id.cards_frame);
		cardBg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				context.navigateToDetailFragment(new TopListFragment());
			}
		});

		return v;
	}

	/**
	 * Places 1, 2 and 3 fill the place template with an ordinal word, 4 to 10 get the top 10 text,
	 * and anything above 10 gets the top 25 text. Zero or below also lands in the top 10 branch.
	 * Example: 2 gives the template filled with the second word, and 7 gives the top 10 text.
	 */
	private String getTopListPlace(int place)
	{
		if (place == 1)
		{
			return String.format(getString(R.string.whatsnew_toplist_place), getString(R.string.first));
		}
		else if (place == 2)
		{
			return String.format(getString(R.string.whatsnew_toplist_place), getString(R.string.second));
		}
		else if (place == 3)
		{
			return String.format(getString(R.string.whatsnew_toplist_place), getString(R.string.third));
		}
		else if (place <= 10)
		{
			return getString(R.string.whatsnew_toplist_top10);
		}
		else
		{
			return getString(R.string.whatsnew_toplist_top25);
		}
	}

	/**
	 * Sorts a place into drawable buckets: up to 1, 2 to 3, 4 to 10, and above 10. Example: 7
	 * gives badge_top10, and 11 gives badge_top25.
	 */
	private int getTopListDrawable(int place)
	{
		// Places 2 and 3 share the top3 badge. Values of zero or below end up with top1.
		if (place <= 1)
		{
			return R.drawable.badge_top1;
		}
		else if (place <= 3)
		{
			return R.drawable.badge_top3;
		}
		else if (place <= 10)
		{
			return R.drawable.badge_top10;
		}
		else
		{
			return R.drawable.badge_top25;
		}
	}

	/**
	 * Fallback row for types the switch does not handle; it binds no item data.
	 */
	private View getUnknownView()
	{
		View v = null;
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(R.layout.whatsnew_list_item_unknown, null);
		return v;
	}
}
