/*
 * Shows the user's chats in four row kinds chosen per chat by getItemViewType: invitations with
 * join, decline and block buttons, joined chats with their last message, a placeholder while a
 * status change is in flight, and a notice for chats the user declined, blocked, left or was
 * removed from. Choosing a button sends a ChangeChatParticipantStatusRequest and marks the chat
 * updating; the response callbacks find the chat again by id, clear the flag and redraw. Unread
 * state comes from the activity's private preferences through LatestItemTracker. One status
 * listener is shared by all invitation rows, which tell their chat apart by a tag on the button
 * group.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.Chat;
import de.alretra.ratemypicture2.container.ChatMessage;
import de.alretra.ratemypicture2.container.ChatParticipant;
import de.alretra.ratemypicture2.utils.LatestItemTracker;
import de.alretra.ratemypicture2.webservice.ErrorStatusHandler;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeChatParticipantStatusRequest;

import java.util.Date;
import java.util.List;

public class ChatAdapter extends DynamicSelectableListAdapter<Chat> {
	/**
	 * View type ids; getViewTypeCount returns 4, so they must stay within 0 to 3.
	 */
	private static final int VIEWTYPE_INVITED = 0;
	private static final int VIEWTYPE_ACCEPTED = 1;
	private static final int VIEWTYPE_UPDATING = 2;
	private static final int VIEWTYPE_MESSAGE = 3;

	private SharedPreferences sharedPref;
	/**
	 * Created on the first invitation row that is bound and then reused for every later one.
	 */
	private RadioGroup.OnCheckedChangeListener invitedButtonListener;
	
	public ChatAdapter(Activity context, List<Chat> items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItemViewType only returns the four constants, so the trailing null is not reached.
		if (getItemViewType(position) == VIEWTYPE_INVITED)
			return getInvitedView(position, convertView, parent);
		else if (getItemViewType(position) == VIEWTYPE_ACCEPTED)
			return getAcceptedView(position, convertView, parent);
		else if (getItemViewType(position) == VIEWTYPE_UPDATING)
			return getUpdatingView(position, convertView, parent);
		else if (getItemViewType(position) == VIEWTYPE_MESSAGE)
			return getMessageView(position, convertView, parent);
		return null;
	}
	
	private View getInvitedView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		InvitedViewHolder viewHolder;
		
		if (v == null) {
			v = inflater.inflate(R.layout.chat_list_item_invited, parent, false);

			viewHolder = new InvitedViewHolder();
			viewHolder.picture = (ImageView) v.findViewById(R.id.chat_item_picture);
			viewHolder.title = (TextView) v.findViewById(R.id.chat_item_title);
			viewHolder.description = (TextView) v.findViewById(R.id.chat_item_desc);
			viewHolder.buttons = (RadioGroup) v.findViewById(R.id.chat_item_buttons);

			v.setTag(viewHolder);
		} else {
			viewHolder = (InvitedViewHolder) v.getTag();
			// A reused invitation row gets its button group made visible again before binding.
			viewHolder.buttons.setVisibility(View.VISIBLE);
		}
		
		final Chat chat = items.get(position);
		updateDrawableState(v, chat);
		
		// The invited title template receives the chat's created title as its format argument.
		String title = String.format(context.getResources().getString(R.string.chat_invited_title), chat.getCreatedTitle());

		viewHolder.title.setText(title);
		viewHolder.description.setText(chat.getParticipantNames());
		
		setPicture(viewHolder.picture, chat);

		// The chat id is stored on the button group so the shared listener can tell which chat a
		// choice belongs to.
		viewHolder.buttons.setTag(R.id.chat_id, chat.getId());
		initInvitedButtons(viewHolder);
		
		return v;
	}
	
	private View getAcceptedView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		AcceptedViewHolder viewHolder;
		
		if (v == null) {
			v = inflater.inflate(R.layout.chat_list_item_accepted, parent, false);

			viewHolder = new AcceptedViewHolder();
			viewHolder.picture = (ImageView) v.findViewById(R.id.chat_item_picture);
			viewHolder.title = (TextView) v.findViewById(R.id.chat_item_title);
			viewHolder.description = (TextView) v.findViewById(R.id.chat_item_desc);
			viewHolder.date = (TextView) v.findViewById(R.id.chat_item_date);

			v.setTag(viewHolder);
		} else
			viewHolder = (AcceptedViewHolder) v.getTag();

		final Chat chat = items.get(position);
		updateDrawableState(v, chat);
		
		// With a last message, the description depends on its type: membership events fill a
		// format string with the user's name, images show a fixed label, and any other type shows
		// "name: text".
		if (chat.getLastMessage() != null) {
			ChatMessage msg = chat.getLastMessage();
			viewHolder.date.setText(formatDate(msg.getDate()));
			
			String desc;
			switch (msg.getType()) {
				case USER_JOINED:
					desc = String.format(getString(R.string.chat_user_joined), msg.getUsername());
					break;
				case USER_LEFT:
					desc = String.format(getString(R.string.chat_user_left), msg.getUsername());
					break;
				case USER_INVITED:
					desc = String.format(getString(R.string.chat_user_invited), msg.getUsername());
					break;
				case USER_REMOVED:
					desc = String.format(getString(R.string.chat_user_removed), msg.getUsername());
					break;
				case IMAGE:
					desc = msg.getUsername() + ": [Image]";
					break;
				default:
					desc = msg.getUsername() + ": " + msg.getText();
					break;
				}

			viewHolder.description.setText(desc);
		} else {
			// Without a last message both fields get a single space, so a recycled row does not
			// keep another chat's date and text.
			viewHolder.date.setText(" ");
			viewHolder.description.setText(" ");
		}
		
		// Bold marks chats whose last message date hasNewMessages reports as new; both branches
		// set the typeface because a reused row may still be bold.
		if (chat.getLastMessage() != null && hasNewMessages(chat.getId(), chat.getLastMessage().getDate())) {
			viewHolder.date.setTypeface(null, Typeface.BOLD);
			viewHolder.description.setTypeface(null, Typeface.BOLD);
		} else {
			viewHolder.date.setTypeface(null, Typeface.NORMAL);
			viewHolder.description.setTypeface(null, Typeface.NORMAL);
		}

		viewHolder.title.setText(chat.getCreatedTitle());

		setPicture(viewHolder.picture, chat);
		
		return v;
	}
	
	private View getUpdatingView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		UpdatingViewHolder viewHolder;
		
		if (v == null) {
			v = inflater.inflate(R.layout.chat_list_item_updating, parent, false);
			viewHolder = new UpdatingViewHolder();
			viewHolder.picture = (ImageView) v.findViewById(R.id.chat_item_picture);
			
			v.setTag(viewHolder);
		} else
			viewHolder = (UpdatingViewHolder) v.getTag();

		final Chat chat = items.get(position);
		updateDrawableState(v, chat);
		
		setPicture(viewHolder.picture, chat);
		
		return v;
	}
	
	private View getMessageView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		MessageViewHolder viewHolder;
		
		if (v == null) {
			v = inflater.inflate(R.layout.chat_list_item_message, parent, false);

			viewHolder = new MessageViewHolder();
			viewHolder.text = (TextView) v.findViewById(R.id.chat_item_message);

			v.setTag(viewHolder);
		} else
			viewHolder = (MessageViewHolder) v.getTag();

		final Chat chat = items.get(position);
		
		// DECLINED and BLOCKED have their own notice; LEFT, REMOVED and any other status reaching
		// this row show the left notice.
		switch (chat.getParticipantStatus()) {
			case DECLINED:
				viewHolder.text.setText(R.string.chat_message_declined);
				break;
			case BLOCKED:
				viewHolder.text.setText(R.string.chat_message_blocked);
				break;
			default:
				viewHolder.text.setText(R.string.chat_message_left);
		}
		
		return v;
	}
	
	private void setPicture(ImageView picture, Chat chat) {
		// More than two participants get the group icon; with two the other participant's picture
		// is shown, with one that participant's, and with none setPictureById receives null.
		if (chat.getParticipants().size() > 2)
			picture.setImageResource(R.drawable.group_profile);
		else if (chat.getParticipants().size() == 2)
			setPictureById(picture, chat.getOtherParticipant().getProfilePicture());
		else if (chat.getParticipants().size() == 1)
			setPictureById(picture, chat.getParticipants().get(0).getProfilePicture());
		else
			setPictureById(picture, null);
	}
	
	@Override
	public int getItemViewType(int position) {
		Chat chat = getItem(position);
		
		// An updating chat shows the placeholder whatever its status, so the buttons are replaced
		// while a request is pending.
		if (chat.isUpdating())
			return VIEWTYPE_UPDATING;
		else {
			switch (chat.getParticipantStatus()) {
				case DECLINED:
				case BLOCKED:
				case LEFT:
				case REMOVED:
					return VIEWTYPE_MESSAGE;
				case INVITED:
					return VIEWTYPE_INVITED;
				// Statuses not listed, such as ACCEPTED, get the full chat row.
				default:
					return VIEWTYPE_ACCEPTED;
			}
		}
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	private void initInvitedButtons(final InvitedViewHolder viewHolder) {
		if (invitedButtonListener == null) {
			invitedButtonListener = new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// clearCheck reports -1 to the listener a reused row still holds from its last
					// bind; this test skips that call so clearing never sends a request.
					if (checkedId >= 1) {
						ChatParticipant.Status status = null;
						switch (checkedId) {
							case R.id.chat_item_button_join:
								status = ChatParticipant.Status.ACCEPTED;
								break;
							case R.id.chat_item_button_decline:
								status = ChatParticipant.Status.DECLINED;
								break;
							case R.id.chat_item_button_block:
								status = ChatParticipant.Status.BLOCKED;
								break;
						}
						
						String chatId = (String) group.getTag(R.id.chat_id);
						setInvitedStatus(chatId, status);
					}
				}
				
			};
		}
		
		// Clearing first resets a recycled row's previous selection; the shared listener then
		// stays attached for the next choice.
		viewHolder.buttons.clearCheck();
		viewHolder.buttons.setOnCheckedChangeListener(invitedButtonListener);
	}
	
	/**
	 * The request is sent first, then the chat is marked updating so its row switches to the
	 * updating view. The callbacks look the chat up again by id when the response arrives. Any answer
	 * clears updating and only SUCCESS applies the new status; an error also shows a toast.
	 */
	private void setInvitedStatus(final String chatId, final ChatParticipant.Status status) {
		ErrorStatusHandler errorStatusHandler = new ErrorStatusHandler() {
			
			@Override
			public boolean isAttached() {
				return context != null;
			}
			
			@Override
			public void onWebserviceError(WebserviceListener.ErrorStatus status) {
				if (isAttached()) {
					findItem(chatId).setUpdating(false);
					notifyDataSetChanged();
					
					if (status == WebserviceListener.ErrorStatus.CONNECTION_BLOCKED) 
						Toast.makeText(context, R.string.connection_error_blocked, Toast.LENGTH_LONG).show();
					else 
						Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
				}
			}
		};
		
		StatusListener listener = new StatusListener(errorStatusHandler) {

			@Override
			public void webserviceSuccess(SimpleStatusRequest.Status reqStatus) {
				// The row leaves its updating view whatever the answer; only SUCCESS changes the status.
				Chat chat = findItem(chatId);
				chat.setUpdating(false);
				if (reqStatus == SimpleStatusRequest.Status.SUCCESS) {
					chat.setParticipantStatus(status);
				}
				notifyDataSetChanged();
			}
		};
		
		// The callbacks look the chat up by id rather than by position, since the list may change
		// while the request runs.
		ChangeChatParticipantStatusRequest request = new ChangeChatParticipantStatusRequest(context, listener);
		
		request.setChatId(chatId);
		request.setStatus(status);
		request.send();
		
		findItem(chatId).setUpdating(true);
		notifyDataSetChanged();
	}
	
	/**
	 * Linear search returning the first chat with an equal id, or null when none matches.
	 */
	private Chat findItem(String chatId) {
		for (Chat item : items) {
			if (item.getId().equals(chatId))
				return item;
		}
		
		return null;
	}
	
	/**
	 * Untersucht, ob neue Nachrichten unter einem Chat exisitieren
	 * 
	 * @param chatId
	 * @param latestMessageDate
	 * @return true - Es sind neue Nachrichten vorhanden.
	 * 		   false - Es sind keine neuen Nachrichten vorhanden.
	 */
	private boolean hasNewMessages(String chatId, Date latestMessageDate) {
		// Preferences are fetched once, on the first call, from the host activity's private store
		// and kept for later rows.
		if (sharedPref == null)
			sharedPref = context.getPreferences(Context.MODE_PRIVATE);

		return LatestItemTracker.hasNewChatMessages(sharedPref, chatId, latestMessageDate);
	}
	
	/**
	 * Fields shared by invitation and joined rows, whose holders extend it.
	 */
	private static class BaseViewHolder {
		public ImageView picture;
		public TextView title;
		public TextView description;
	}
	
	private static class MessageViewHolder {
		public TextView text;
	}
	
	private static class UpdatingViewHolder {
		public ImageView picture;
	}
	
	private static class AcceptedViewHolder extends BaseViewHolder {
		public TextView date;
	}
	
	private static class InvitedViewHolder extends BaseViewHolder {
		private RadioGroup buttons;
	}
}
