/*
 * Fragment base that lets the user search for users and build a chat participant list from the
 * results. Searches start from the search button, the enter action, a 500 ms pause in typing, or
 * the input gaining focus, and each search sends a SearchUserRequest whose profiles fill the
 * results list. Tapping a result wraps the profile in a ChatParticipant and hands it to the
 * subclass through participantAdded, while deletes from the participants adapter go to
 * deleteParticipant. onCreate must run before initViews, because initViews attaches the adapters
 * that onCreate builds.
 */
package de.alretra.ratemypicture2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.alretra.ratemypicture2.adapter.ChatParticipantsAdapter;
import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.adapter.SmallUserSearchAdapter;
import de.alretra.ratemypicture2.container.ChatParticipant;
import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.impl.SearchUserRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractEditChatFragment extends BaseFragment {

	protected ImageButton searchButton;
	
	/**
	 * Backs searchAdapter; setSearchResults refills this same list in place and then notifies the
	 * adapter, so the adapter keeps seeing the current results.
	 */
	protected List<Profile> searchItems;
	
	protected ListView participantsList;
	
	protected DynamicListAdapter<Profile> searchAdapter;
	
	protected DynamicListAdapter<ChatParticipant> participantsAdapter;
	
	protected EditText searchInput;
	
	/**
	 * Backs participantsAdapter and is read by containsDevice and the 25-participant limit; this
	 * class never adds to it itself, since additions are handed to participantAdded.
	 */
	protected List<ChatParticipant> participants;
	
	protected ListView searchList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchItems = new ArrayList<Profile>();
		participants = new ArrayList<ChatParticipant>();
		searchAdapter = new SmallUserSearchAdapter(getActivity(), searchItems);
		
		ChatParticipantsAdapter.DeleteParticipantListener deleteListener = new ChatParticipantsAdapter.DeleteParticipantListener() {
			@Override
			public void onDelete(ChatParticipant participant) {
				deleteParticipant(participant);
			}
		};
		
		participantsAdapter = new ChatParticipantsAdapter(getActivity(), participants, deleteListener);
	}
	
	protected void initViews(View view){
		searchList = (ListView) view.findViewById(R.id.add_chat_username_list);
		participantsList = (ListView) view.findViewById(R.id.add_chat_participants);
		
		searchList.setAdapter(searchAdapter);
		participantsList.setAdapter(participantsAdapter);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				searchItemSelected(position);
			}
		});
		
		searchList = (ListView) view.findViewById(R.id.add_chat_username_list);
		// Results stay hidden until a search returns a non-empty list.
		searchList.setVisibility(View.GONE);
		
		searchInput = (EditText) view.findViewById(R.id.add_chat_username_input);
		
		searchButton = (ImageButton) view.findViewById(R.id.add_chat_username_search);
	
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String search = searchInput.getText().toString();
				sendSearchRequest(search);
			}
		});
		
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only an IME_NULL action on key-down searches, so the matching key-up does not
				// search a second time; returning true consumes every editor action.
				if(actionId == EditorInfo.IME_NULL  
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					performSearch();
				}
				return true;
				
			}
		});
		
		// Debounces the search while the user is typing
		searchInput.addTextChangedListener(new TextWatcher() {

			// Each edit cancels the pending timer and starts a new one, so a search fires only
			// after 500 ms without edits; for example, edits at 0, 200 and 400 ms give one search
			// at about 900 ms.
			private Timer timer = new Timer();
			private final long DELAY = 500;
			
			public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				timer.cancel();
				timer = new Timer();
				final Timer current = timer;
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the timer's background thread; performSearch moves the input
						// read and the request onto the UI thread.
						performSearch();
						// Each timer runs one search; cancelling it ends its thread.
						current.cancel();
					}
				}, DELAY);
			}
		});
		
		searchInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_UP){
					// On release of back, the ad is shown again; if results are open they are
					// hidden and the event is consumed, otherwise false lets back act normally.
					if(keyCode == KeyEvent.KEYCODE_BACK){
						getMainActivity().showAdView();
						if(searchList.getVisibility() == View.VISIBLE){
							searchList.setVisibility(View.GONE);
							return true;
						}
					}
				}
			    return false;
			}
		});
		
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Regaining focus while results are hidden searches again for the current text.
				if(hasFocus && searchList.getVisibility() == View.GONE){
					performSearch();
				}
			}
		});
	}
	
	private void performSearch() {
		// Does nothing once the input or activity is gone; otherwise it can be called from any
		// thread because the work is posted to the UI thread.
		if (searchInput != null && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					String search = searchInput.getText().toString();
					sendSearchRequest(search);
				}
			});
		}
	}
	
	private void searchItemSelected(int position){
		if(position >= 0 && searchItems != null && position < searchItems.size()){
			// Caps participants at 25; at the limit only a toast is shown and the results list
			// stays open.
			if(participants.size() >= 25){
				Toast.makeText(getActivity(), R.string.add_chat_participant_limit, Toast.LENGTH_LONG).show();
				return;
			}
			Profile profile = searchItems.get(position);
			// Duplicates are found by matching the profile id against each participant's device
			// id; a duplicate is only logged, but the list still closes and the input is cleared.
			if(!containsDevice(profile.getId())){
				ChatParticipant newParticipant = new ChatParticipant(profile); 
				participantAdded(newParticipant);
			} else {
				MyLog.d("Trying to add device to chat twice");
			}
			searchList.setVisibility(View.GONE);
			getMainActivity().showAdView();
			searchInput.setText("");
		}
	}
	
	protected abstract void deleteParticipant(ChatParticipant participant);
	protected abstract void participantAdded(ChatParticipant participant);
	
	private boolean containsDevice(String deviceId) {
		for (ChatParticipant participant : participants) {
			if (participant.getDeviceId() != null && participant.getDeviceId().equals(deviceId)) {
				return true;
			}
		}
		return false;
	}
	
	public void sendSearchRequest(String search) {
		// Empty text sends nothing; otherwise the button stays disabled until the request succeeds
		// or fails, and it is re-enabled only while the fragment is attached.
		if (!search.isEmpty()) {
			enableSearch(false);
			WebserviceListener<SearchUserRequest> listener = new WebserviceListener<SearchUserRequest>() {

				@Override
				public void onWebserviceSuccess(SearchUserRequest request) {
					if (isAttached()) {
						enableSearch(true);
						setSearchResults(request.getResultProfiles());
					}
				}

				@Override
				public void onWebserviceError(SearchUserRequest request, WebserviceListener.ErrorStatus status,
						Exception exception) {
					if (isAttached()) {
						enableSearch(true);
					}
				}
			};
			SearchUserRequest searchRequest = new SearchUserRequest(getActivity(), listener);
			searchRequest.setUsername(search);
			searchRequest.send();
		}
	}
	
	private void setSearchResults(final List<Profile> results) {
		// A null or empty result keeps the previous items and visibility unchanged.
		if (results != null && results.size() != 0 && isAttached()) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					searchItems.clear();
					searchItems.addAll(results);
					searchAdapter.notifyDataSetChanged();		
					searchList.setVisibility(View.VISIBLE);	
					getMainActivity().hideAdView();		
				}
			});
		}
	}
	
	private void enableSearch(boolean enable) {
		if (getActivity() != null) {
			// A disabled button is drawn at half opacity, so the user can tell a request is
			// pending.
			float alpha = enable ? 1.0f : 0.5f;
			searchButton.setEnabled(enable);
			searchButton.setAlpha(alpha);
		}
	}
}
