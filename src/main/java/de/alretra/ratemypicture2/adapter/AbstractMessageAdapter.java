/*
 * Renders a list of messages in four kinds of rows, chosen per item by getItemViewType from the
 * message status and whether the message is the user's own. Rows whose status is not OK get a
 * one-line notice built by getMessageString. OK rows get author, date, emoji-aware text, a
 * verified marker and a profile picture that opens a ProfileFragment when tapped. Each row caches
 * its child views in a holder stored as the view tag, which relies on the list only passing back a
 * convertView of the same view type. Subclasses can override the protected builders to change
 * single parts of a row.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.alretra.ratemypicture2.ProfileFragment;
import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.AbstractMessage;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.List;

public abstract class AbstractMessageAdapter<T extends AbstractMessage> extends DynamicSelectableListAdapter<T> {
	/**
	 * View type ids returned by getItemViewType; they must stay within 0 to 3 because
	 * getViewTypeCount reports 4, and each type maps to its own layout and holder.
	 */
	protected static final int VIEWTYPE_DEFAULT = 2;
	protected static final int VIEWTYPE_MESSAGE = 0;
	protected static final int VIEWTYPE_OWN = 1;
	protected static final int VIEWTYPE_PICTURE = 3;

	public AbstractMessageAdapter(Activity context, List<T> items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;

		// Non-OK messages use the compact notice layout; both OK types go through getDefaultView,
		// which picks the own or foreign layout itself.
		if (getItemViewType(position) == VIEWTYPE_MESSAGE)
			v = getMessageView(position, convertView, parent);
		else
			v = getDefaultView(position, convertView, parent);

		return v;
	}

	protected View getMessageView(int position, View convertView, ViewGroup parent) {
		DeletedViewHolder viewHolder;
		View v = convertView;

		// A row is inflated only when no recycled view is given; otherwise the holder is read back
		// from the tag set here.
		if (v == null) {
			v = inflater.inflate(R.layout.messages_list_item_message, parent, false);

			viewHolder = new DeletedViewHolder();
			viewHolder.message = (TextView) v.findViewById(R.id.messages_item_text);
			v.setTag(viewHolder);
		}
		else
			viewHolder = (DeletedViewHolder) v.getTag();

		T message = items.get(position);
		String messageString = getMessageString(message);

		viewHolder.message.setText(messageString);

		return v;
	}
	
	/**
	 * Picks the notice text from the status: ADMIN_DELETED and every status other than SKIPPED
	 * each have a single and a grouped form. For example, three grouped admin-deleted messages
	 * give the multiple template formatted with 3, while a count of 1 or 0 gives the single form.
	 */
	protected String getMessageString(T message) {
		String messageString;
		
		switch (message.getStatus()) {
			case ADMIN_DELETED:
				if (message.getGroupedMessagesCount() > 1) {
					String template = getString(R.string.messages_message_admin_deleted_multiple);
					messageString = String.format(template, message.getGroupedMessagesCount());
				} else
					messageString = getString(R.string.messages_message_admin_deleted);
				break;
			case SKIPPED:
				messageString = getString(R.string.messages_message_skipped);
				break;
			default:
				if (message.getGroupedMessagesCount() > 1) {
					String template = getString(R.string.messages_message_deleted_multiple);
					messageString = String.format(template, message.getGroupedMessagesCount());
				} else
					messageString = getString(R.string.messages_message_deleted);
				break;
		}
		
		return messageString;
	}

	protected View getDefaultView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		DefaultViewHolder viewHolder;

		if (v == null) {
			// The layout depends on the own flag, so own and foreign messages never share a
			// recycled view; both layouts must contain all five ids looked up below.
			if (getItemViewType(position) == VIEWTYPE_DEFAULT)
				v = inflater.inflate(R.layout.messages_list_item, parent, false);
			else if (getItemViewType(position) == VIEWTYPE_OWN)
				v = inflater.inflate(R.layout.messages_list_item_own, parent, false);

			viewHolder = new DefaultViewHolder();
			viewHolder.picture = (ImageView) v.findViewById(R.id.messages_item_author_picture);
			viewHolder.text = (EmojiconTextView) v.findViewById(R.id.messages_item_text);
			viewHolder.author = (TextView) v.findViewById(R.id.messages_item_author);
			viewHolder.date = (TextView) v.findViewById(R.id.messages_item_date);
			viewHolder.verified = v.findViewById(R.id.messages_item_verified);
			v.setTag(viewHolder);
		} else
			viewHolder = (DefaultViewHolder) v.getTag();

		final T message = items.get(position);
		updateDrawableState(v, message);

		// Every field is set on each bind, because a recycled row still shows the previous
		// message's values until overwritten.
		setAuthorAndDate(viewHolder, message);
		viewHolder.text.setLargeEmojis(message.isOnlyEmoji());
		viewHolder.text.setText(message.getText());
		viewHolder.text.setTextColorByIndex(message.getColor());

		setVerified(viewHolder, message);
		setPictureById(viewHolder.picture, message.getProfilePicture());

		// Id and name are copied into final locals so the click listener, created anew on each
		// bind, opens the profile of the message shown now rather than one the recycled row held
		// before.
		final String deviceId = message.getDeviceId();
		final String username = message.getUsername();

		viewHolder.picture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The profile fragment receives the author through the "device_id" and "username"
				// arguments and is shown through the host activity's detail navigation.
				Fragment profile = new ProfileFragment();

				Bundle args = new Bundle();
				args.putString("device_id", deviceId);
				args.putString("username", username);

				profile.setArguments(args);

				context.navigateToDetailFragment(profile);
			}
		});

		return v;

	}

	@Override
	public int getItemViewType(int position) {
		// Only status OK shows a full message; every other status becomes a notice row, and own OK
		// messages get their own type so their layout is never reused for others.
		AbstractMessage message = getItem(position);

		switch (message.getStatus()) {
			case OK:
				return message.isOwn() ? VIEWTYPE_OWN : VIEWTYPE_DEFAULT;
			default:
				return VIEWTYPE_MESSAGE;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Counts all four VIEWTYPE constants, which covers every value getItemViewType returns.
		return 4;
	}
	
	protected void setAuthorAndDate(DefaultViewHolder viewHolder, T message) {
		viewHolder.author.setText(getAuthorName(message));
		viewHolder.date.setText(formatDate(message.getDate()));
	}

	/*
	 * Autorname, bei Entwickler und Moderator mit Kennzeichnung
	 */
	protected Spanned getAuthorName(T message) {
		// The device id is compared against two fixed ids; a match appends the dev_tag or mod_tag
		// resource and parses the joined string as HTML, so that resource may hold markup, while
		// any other author gets the plain name wrapped as a Spanned.
		if( (message.getDeviceId()).equals("ZKNrppk%3D" ) ) { //Entwickler
			return Html.fromHtml(message.getUsername() + context.getResources().getString(R.string.dev_tag));
		}
		else if ( (message.getDeviceId()).equals("aaZkp5o%3D") ) { //Moderator
			return Html.fromHtml(message.getUsername() + context.getResources().getString(R.string.mod_tag));
		}
		else {
			return new SpannableString(message.getUsername());
		}	
	}
	
	/**
	 * Verifizierten Nutzer anzeigen
	 */
	protected void setVerified(DefaultViewHolder viewHolder, T message) {
		// INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift
		// between verified and other authors.
		if (message.isVerifiedDevice())
			viewHolder.verified.setVisibility(View.VISIBLE);
		else
			viewHolder.verified.setVisibility(View.INVISIBLE);
	}
	
	private static class DeletedViewHolder {
		public TextView message;
	}

	/**
	 * Child views of an OK message row, looked up once when the row is inflated.
	 */
	private static class DefaultViewHolder {
		public ImageView picture;
		public EmojiconTextView text;
		public TextView author;
		public TextView date;
		public View verified;
	}

}
