/*
 * Screen for editing a chat's participants, loaded from the server through LoadChatRequest.
 * Changes are shown in the list before the server answers. Adding marks a participant UPDATING,
 * then either sets it to INVITED or removes it, depending on the reply. Deleting removes the row
 * at once and sends a REMOVED status. Every list change ends with
 * participantsAdapter.notifyDataSetChanged(), and callbacks check isAttached() before touching
 * views.
 */
package de.alretra.ratemypicture2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.alretra.ratemypicture2.container.Chat;
import de.alretra.ratemypicture2.container.ChatParticipant;
import de.alretra.ratemypicture2.utils.Constants;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddChatParticipantRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeChatParticipantStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadChatRequest;

import java.util.List;

public class EditChatFragment extends AbstractEditChatFragment {

	private Chat chat;
	private View loading;
	private View loadingFailed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing chat is only logged. updateChat and the requests later read chat.getId(), so
		// this argument is expected.
		chat = (Chat) getArguments().getSerializable(ChatMessagesFragment.EXTRA_CHAT);
		if (chat == null) {
			MyLog.w("Created ChatMessageFragment, but Chat extra is null");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_chat_fragment, container, false);
		initViews(view);
		loading = view.findViewById(R.id.edit_chat_loading);
		loading.setVisibility(View.GONE);
		loadingFailed = view.findViewById(R.id.edit_chat_loading_failed);
		// Tapping the failure view reloads the chat.
		loadingFailed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateChat();
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		searchInput.clearFocus();
		// Each new view reloads the chat from the server.
		updateChat();
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_edit_chat);
	}

	private void updateChat() {
		WebserviceListener<LoadChatRequest> listener = new WebserviceListener<LoadChatRequest>() {
			@Override
			public void onWebserviceSuccess(LoadChatRequest requestDone) {
				// The callback may arrive after the fragment has left its activity, so views are
				// only touched while attached.
				if (isAttached()) {
					Chat newChat = requestDone.getResultChat();
					// A successful request without a chat is treated as a failure: a toast is
					// shown and the retry view appears.
					if (newChat == null) {
						Toast.makeText(getActivity(), getResources().getString(R.string.connection_error),
								Toast.LENGTH_SHORT).show();
						loadingFailed.setVisibility(View.VISIBLE);
					} else {
						loading.setVisibility(View.GONE);
						chat = newChat;
						// The participant list is replaced by the freshly loaded one.
						setItems(newChat.getParticipants());
					}
				}
			}

			@Override
			public void onWebserviceError(LoadChatRequest requestDone, WebserviceListener.ErrorStatus status,
					Exception cause) {
				if (isAttached()) {
					loadingFailed.setVisibility(View.VISIBLE);
				}
			}
		};
		LoadChatRequest request = new LoadChatRequest(getActivity(), listener);
		request.setChatId(chat.getId());
		request.send();

		// The indicator is shown right after sending. The listener later hides it on success or
		// shows the retry view on error.
		loading.setVisibility(View.VISIBLE);
		loadingFailed.setVisibility(View.GONE);
	}

	/**
	 * Replaces the participant list on the UI thread. It is ignored when detached or when items is
	 * null.
	 */
	private void setItems(final List<ChatParticipant> items) {
		if (getActivity() != null && items != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					participants.clear();
					participants.addAll(items);
					participantsAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first means only this fragment's menu is shown.
		menu.clear();
		inflater.inflate(R.menu.chatoverview_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Refresh is consumed here, so the superclass handling does not run for it.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void participantAdded(ChatParticipant newParticipant) {
		// The participant appears at once with UPDATING status. The reply then moves it to INVITED
		// or removes it again.
		newParticipant.setStatus(ChatParticipant.Status.UPDATING);
		participants.add(newParticipant);
		participantsAdapter.notifyDataSetChanged();

		sendAddParticipantRequest(newParticipant);
	}

	private void sendAddParticipantRequest(final ChatParticipant participant) {
		AddChatParticipantRequest request = new AddChatParticipantRequest(getActivity(),
				new StatusListener(EditChatFragment.this) {
					@Override
					public void webserviceSuccess(SimpleStatusRequest.Status status) {
						// SUCCESS marks the participant INVITED. DEVICE_BLOCKED removes it and
						// shows the blocked message. Any other status removes it and shows a
						// connection error.
						switch (status) {
						case SUCCESS:
							updateParticipantStatus(participant.getDeviceId(), ChatParticipant.Status.INVITED);
							break;
						case DEVICE_BLOCKED:
							Toast.makeText(getActivity().getApplicationContext(),
									getResources().getString(R.string.add_chat_blocked), Toast.LENGTH_LONG).show();
							removeParticipantFromList(participant.getDeviceId());
							break;
						default:
							removeParticipantFromList(participant.getDeviceId());
							MyLog.w("Adding chat participant failed, status: " + status);
							Toast.makeText(getActivity(), getResources().getString(R.string.connection_error),
									Toast.LENGTH_SHORT).show();
							break;
						}
					}

					@Override
					public void onWebserviceError(SimpleStatusRequest requestDone,
							WebserviceListener.ErrorStatus status, Exception cause) {
						// Removed before the base StatusListener handles the error.
						removeParticipantFromList(participant.getDeviceId());
						super.onWebserviceError(requestDone, status, cause);
					}
				});
		request.setChatId(chat.getId());
		request.setDeviceId(participant.getDeviceId());
		request.send();
	}

	private void updateParticipantStatus(String deviceId, final ChatParticipant.Status status) {
		// A null id or a detached fragment ends the update silently.
		if (deviceId == null || !isAttached()) {
			return;
		}
		final ChatParticipant participant = findParticipantInList(deviceId);
		if (participant != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					participant.setStatus(status);
					participantsAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	private void removeParticipantFromList(String deviceId) {
		if (deviceId == null || !isAttached()) {
			return;
		}
		final ChatParticipant participant = findParticipantInList(deviceId);
		if (participant != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					participants.remove(participant);
					participantsAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Linear search returning the first participant with an equal device id, or null if none
	 * matches.
	 */
	private ChatParticipant findParticipantInList(String deviceId) {
		for (ChatParticipant participant : participants) {
			if (participant.getDeviceId().equals(deviceId)) {
				return participant;
			}
		}
		return null;
	}

	@Override
	protected void deleteParticipant(final ChatParticipant participant) {
		// Removal is allowed for one's own entry, or for anyone when this device owns the chat. A
		// non-owner deleting another participant only gets a toast.
		boolean isOwner = chat.isOwner(Constants.ownDeviceId);
		boolean allowed = participant.getDeviceId().equals(Constants.ownDeviceId) || isOwner;
		if (!allowed) {
			Toast.makeText(getActivity(), getResources().getString(R.string.delete_participant_not_allowed),
					Toast.LENGTH_SHORT).show();
		} else {
			// The row disappears before the request is sent. A non-success reply only logs and
			// shows a toast, and the row stays removed.
			participants.remove(participant);
			participantsAdapter.notifyDataSetChanged();

            ChangeChatParticipantStatusRequest request = new ChangeChatParticipantStatusRequest(getActivity(),
                    new StatusListener(this) {
                @Override
				public void webserviceSuccess(SimpleStatusRequest.Status reqStatus) {
                    if (reqStatus != SimpleStatusRequest.Status.SUCCESS) {
                        MyLog.w("Deleting chat participant failed, status: " + reqStatus);
                        Toast.makeText(getActivity(), getResources().getString(R.string.connection_error),
                                Toast.LENGTH_SHORT).show();
                    }
				}
			});
			request.setChatId(chat.getId());
			request.setDeviceId(participant.getDeviceId());
			// Deletion is sent as a status change to REMOVED.
			request.setStatus(ChatParticipant.Status.REMOVED);
			request.send();
		}
	}
}
