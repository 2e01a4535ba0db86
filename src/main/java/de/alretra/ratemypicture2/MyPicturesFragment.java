/*
 * Lists the user's own pictures with a header button that opens AddPictureFragment, a sort menu
 * and delete support. The chosen sort key is stored in order and attached to every
 * LoadMyPicturesRequest that createUpdateRequest builds. Picking a key in the sort dialog triggers
 * updateAllItems. Each loaded page also records its most recent comment date in the activity's
 * preferences under MyProfileFragment.MY_PICTURES_ID, the same key
 * MyProfileFragment.hasNewComments checks. Deleting the current profile picture makes MainActivity
 * refresh its client info. The list and sort key are kept across recreation through Reservoir.
 */
package de.alretra.ratemypicture2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.adapter.MyPicturesAdapter;
import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.utils.LatestItemTracker;
import de.alretra.ratemypicture2.utils.Reservoir;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.UpdateItemsListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.DeleteMyPictureRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadMyPicturesRequest;

import java.util.Date;
import java.util.List;

public class MyPicturesFragment extends DynamicUpdateDeleteListFragment<Picture> {

	/**
	 * Reservoir keys used by saveData and restoreData.
	 */
	private static final String STATE_ORDER = "order";
	private static final String STATE_MY_PICTURES = "my_pictures";

	private Button addPictures;
	/**
	 * Sort key sent with each load request: "id" by default, otherwise "com", "avg" or "heart" as
	 * chosen in showSortDialog.
	 */
	private String order = "id";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected DynamicListAdapter<Picture> createListAdapter() {
		ClientInfo info = getMainActivity().getClientInfo();
		// Defaults to 0 when MainActivity has no client info yet.
		int versusCount = 0;
		if (info != null) {
			versusCount = info.getProfile().getVersusCount();
		}
		return new MyPicturesAdapter(getActivity(), listItems, versusCount);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.my_pictures_fragment, container, false);
		setHeader(view.findViewById(R.id.my_pictures_header));
		
		addPictures = (Button) view.findViewById(R.id.my_pictures_add_pictures);
		addPictures.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click can arrive after the fragment has left its activity, so it is ignored
				// then.
				if (getActivity() == null) {
					return;
				}

				((MainActivity) getActivity()).navigateToDetailFragment(
						new AddPictureFragment());
			}
		});
		
		return view;
	}

	@Override
	protected void initEmptyView(TextView emptyMessage) {
		emptyMessage.setText(R.string.my_pictures_empty);
	}

	@Override
	protected void initLoadingView(TextView loadingMessage) {
		loadingMessage.setText(R.string.my_pictures_loading);
	}

	@Override
	void viewCreated(View view, Bundle savedInstanceState) {
		addEndlessHeaderScrollListener();
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_my_pictures);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.my_pictures_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_sort:
				showSortDialog();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void showSortDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.menu_sort);
		builder.setItems(R.array.my_pictures_sort, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Maps the dialog row to a sort key: row 1 gives "com", 2 gives "avg", 3 gives
				// "heart", and row 0 or any other value gives "id". For example, tapping the third
				// row (which is 2) sends "avg" with the next request.
				switch (which) {
					case 1:
						order = "com";
						break;
						
					case 2:
						order = "avg";
						break;
						
					case 3:
						order = "heart";
						break;
						
					default:
						order = "id";
						break;
				}
				// Calls updateAllItems after the key changes. The new key is read when
				// createUpdateRequest builds the next request.
				updateAllItems();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public ProgressiveListWebserviceRequest createUpdateRequest() {
		UpdateItemsListener<LoadMyPicturesRequest, Picture> listener =
				new UpdateItemsListener<LoadMyPicturesRequest, Picture>(this) {
			@Override
			public List<Picture> handleResult(LoadMyPicturesRequest request) {
				List<Picture> pictures = request.getResultPictures();

				// remember latest comment date of the loaded pictures
				setLastSeen(pictures);
				// setLastSeen removes every element from the list it is handed, so the return
				// value is fetched from the request again rather than reusing that local.
				return request.getResultPictures();
			}
		};
		LoadMyPicturesRequest request = new LoadMyPicturesRequest(getActivity(), listener);
		request.setOrder(order);
		return request;
	}

	/**
	 * Finds the latest getLatestCommentDate among the pictures by removing them from the front one
	 * at a time and keeping the largest. For example, dates at times 5, 9 and 7 store 9. It does
	 * nothing when detached or when the list is empty. The list is left empty afterwards.
	 */
	private void setLastSeen(List<Picture> pictures) {
		if (!isAttached() || pictures.size() == 0) {
			return;
		}
		
		// The first picture seeds the maximum, so the loop only compares the remaining ones.
		Date latestDate = pictures.remove(0).getLatestCommentDate();
		while (pictures.size() > 0) {
			Date pictureDate = pictures.remove(0).getLatestCommentDate();
			if (pictureDate.getTime() > latestDate.getTime()) {
				latestDate = pictureDate;
			}
		}
		// The date goes into the activity's private preferences under the my-pictures id that
		// MyProfileFragment uses for its new-comment check.
		LatestItemTracker.setLatestComment(getActivity().getPreferences(Context.MODE_PRIVATE), 
				MyProfileFragment.MY_PICTURES_ID, latestDate);
	}

	@Override
	protected void deleteItem(final Picture item) {
		// On success the listener shows a toast and then runs pictureDeleted for the same item.
		DeleteMyPictureRequest request = new DeleteMyPictureRequest(getActivity(),
				new StatusListener(this) {
					@Override
					public void webserviceSuccess(SimpleStatusRequest.Status status) {
						Toast.makeText(getActivity(), 
								R.string.my_pictures_delete_successful,
								Toast.LENGTH_SHORT).show();
						
						pictureDeleted(item);
					}
				});
		request.setPictureId(item.getId());
		request.send();
	}

	/**
	 * Only matters when the deleted picture was the profile picture. It bails out if detached or
	 * if MainActivity has no client info to compare with.
	 */
	private void pictureDeleted(Picture picture) {
		if (getActivity() == null) {
			return;
		}

		ClientInfo clientInfo = ((MainActivity) getActivity()).getClientInfo();
		if (clientInfo == null) {
			return;
		}
		
		String id = picture.getId();
		
		if (id.equals(clientInfo.getProfile().getProfilePictureId())) {
			// picture is current profile picture, update client info to get new profile picture
			((MainActivity) getActivity()).updateClientInfo();
		}
	}
	
	@Override
	protected void saveData() throws Exception {
		// Saves the whole item list together with the current sort key.
		Reservoir.put(STATE_MY_PICTURES, listItems);
		Reservoir.put(STATE_ORDER, order);
	}

	@Override
	protected void restoreData() throws Exception {
		List<Picture> pictures = Reservoir.getPictureList(STATE_MY_PICTURES);
		// The list is applied only when a stored one exists. The sort key is assigned from the
		// stored value either way.
		if (pictures != null) {
			setItems(pictures);
		}
		
		order = Reservoir.get(STATE_ORDER, String.class);
	}
}
