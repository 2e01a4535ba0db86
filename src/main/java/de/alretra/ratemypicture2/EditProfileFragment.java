/*
 * Edits the signed-in user's profile, either as a dialog or as an embedded screen, and picks the
 * layout and wiring from getShowsDialog(). onCreateView inflates the view, creates an
 * EditProfileManager once and lets it fill the view, and sends save clicks to it. The manager
 * reports back through a listener that toggles the loading state or finishes the edit. In embedded
 * mode the picture can be changed through a ProfilePictureDialog, whose result comes back in
 * onActivityResult under REQUEST_PROFILE_PIC_CHANGE. In dialog mode a successful save notifies the
 * target fragment and dismisses.
 */
package de.alretra.ratemypicture2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.utils.EditProfileManager;
import de.alretra.ratemypicture2.utils.LazyImageHelper;

public class EditProfileFragment extends DialogFragment {

	/**
	 * Created on the first onCreateView and kept until onDestroy clears it, so one manager and its
	 * listener serve every view built for this fragment instance.
	 */
	private EditProfileManager editProfileManager;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private View progress;
	private Button save;
	private ImageView profilePicture;

	/**
	 * Given to the picture dialog as its target request code and checked again in
	 * onActivityResult.
	 */
	private static final int REQUEST_PROFILE_PIC_CHANGE = 1;

	static EditProfileFragment newInstance() {
		return new EditProfileFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view;

		if (getShowsDialog()) {
			view = inflater.inflate(R.layout.edit_profile_dialog, container,
					false);
		} else {
			view = inflater.inflate(R.layout.edit_profile_fragment, container,
					false);
		}

		// Assumes the host is MainActivity. When clientInfo is null, the current picture is not
		// loaded.
		final ClientInfo clientInfo = ((MainActivity) getActivity())
				.getClientInfo();

		// Only the embedded layout shows the current picture, so profilePicture stays unset in
		// dialog mode.
		if (clientInfo != null && !getShowsDialog()) {
			// Profile picture
			profilePicture = (ImageView) view
					.findViewById(R.id.edit_profile_profile_pic);
			String profileImageUri = LazyImageHelper.getSmallImageUri(clientInfo.getProfile()
					.getProfilePictureId());
			imageLoader.displayImage(profileImageUri, profilePicture);
		}

		if (!getShowsDialog()) {
			// Change picture
			View changePicture = view
					.findViewById(R.id.edit_profile_change_pic);
			changePicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentManager fm = getFragmentManager();
					ProfilePictureDialog newFragment = ProfilePictureDialog
							.newInstance();

					// Registering this fragment as target lets the dialog deliver its result to
					// this fragment's onActivityResult with REQUEST_PROFILE_PIC_CHANGE.
					newFragment.setTargetFragment(EditProfileFragment.this,
							REQUEST_PROFILE_PIC_CHANGE);
					newFragment.show(fm, "profilepicturedialog");
				}
			});
		}

		// Reusing an existing manager means a later onCreateView keeps the clientInfo captured by
		// the first call.
		if (editProfileManager == null) {
			EditProfileManager.EditProfileListener listener = new EditProfileManager.EditProfileListener() {

				@Override
				public void onSaveSuccess(Profile profile) {
					// If the fragment was detached when the save completed, it only dismisses and
					// skips the client info refresh.
					if (getActivity() == null) {
						dismiss();
					} else {
						// update the client info data
						((MainActivity) getActivity()).updateClientInfo();

						// Dialog mode hands request code, resultCode 0 and null data straight to
						// the target fragment, so whoever shows the dialog must have set a target.
						if (getShowsDialog()) {
							getTargetFragment().onActivityResult(
									getTargetRequestCode(), 0, null);
							dismiss();
						} else {
							Toast.makeText(getActivity(),
									R.string.edit_profile_saved,
									Toast.LENGTH_SHORT).show();
							setLoading(false);
						}
					}
				}

				@Override
				public void onSaving() {
					setLoading(true);
				}

				@Override
				public void onSaveError() {
					setLoading(false);
				}
			};
			editProfileManager = new EditProfileManager(getActivity(),
					listener, clientInfo);
		}
		// Runs on every view creation so the manager binds to the freshly inflated fields.
		editProfileManager.createView(view);

		progress = view.findViewById(R.id.edit_profile_progress);
		save = (Button) view.findViewById(R.id.edit_profile_save);

		// Stays hidden until the manager reports onSaving.
		progress.setVisibility(View.GONE);

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editProfileManager.saveProfile();
			}
		});

		// Only the dialog layout is wired with a cancel button.
		if (getShowsDialog()) {
			View cancel = view.findViewById(R.id.edit_profile_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDialog().dismiss();
				}
			});
		}

		((TextView) view.findViewById(R.id.edit_profile_rules))
				.setMovementMethod(LinkMovementMethod.getInstance());

		return view;
	}

	/**
	 * While a save is running, the progress view shows and the save button is disabled with a
	 * saving label, so it cannot be pressed again. Relies on progress and save having been set in
	 * onCreateView.
	 */
	private void setLoading(boolean loading) {
		if (loading) {
			progress.setVisibility(View.VISIBLE);
			save.setEnabled(false);
			save.setText(R.string.saving);
		} else {
			progress.setVisibility(View.GONE);
			save.setEnabled(true);
			save.setText(R.string.save_changes);
		}
	}

	@Override
	public void onDestroy() {
		// Releases the manager, which holds the activity and the listener passed to its
		// constructor.
		editProfileManager = null;
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// When detached, nothing runs here, not even super.
		if (getActivity() != null) {
			Tracker t = getAnalyticsTracker();

			if (getShowsDialog()) {
				// Dialog mode is titled as a username chooser and logged as its own analytics
				// screen. Embedded mode asks MainActivity to refresh its title instead.
				getDialog().setTitle(
						getResources().getString(
								R.string.title_choose_username));
				t.setScreenName("Edit Profile (Dialog)");
				t.send(new HitBuilders.ScreenViewBuilder().build());
			} else {
				((MainActivity) getActivity()).updateTitle();
			}

			super.onViewCreated(view, savedInstanceState);
		}
	}

	protected String getTitle() {
		return getString(R.string.title_edit_profile);
	}

	private Tracker getAnalyticsTracker() {
		RmpApplication application = (RmpApplication) getActivity()
				.getApplication();
		return application.getAnalyticsTracker();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Other request codes go only to super.
		if (requestCode == REQUEST_PROFILE_PIC_CHANGE) {
			if (getActivity() == null) {
				return;
			}
			// A null or empty picture id leaves the shown picture and the client info unchanged.
			Bundle extras = data.getExtras();
			String pictureId = extras.getString(ProfilePictureDialog.EXTRA_PICTURE_ID);
			if (pictureId == null || pictureId.equals("")) {
				return;
			}
			String profileImageUri = LazyImageHelper.getSmallImageUri(pictureId);
			// Draws into the field set in onCreateView.
			imageLoader.displayImage(profileImageUri, profilePicture);

			// update the client info data
			((MainActivity) getActivity()).updateClientInfo();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
