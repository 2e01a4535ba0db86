/*
 * Looks up optional profile inputs in a given view, fills them from the ClientInfo profile and
 * saves them. createView must run before saveProfile, which otherwise only logs and returns. When
 * the layout has no gender group, saveProfile sends a ChangeUsernameRequest with the username
 * alone; otherwise it sends an EditProfileRequest with username, gender and location. The listener
 * hears onSaving before the request is sent, then onSaveSuccess with a Profile built from the
 * entered values, or onSaveError after a toast. handleResult maps server statuses to messages, and
 * handleError covers transport failures.
 */
package de.alretra.ratemypicture2.utils;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import de.alretra.ratemypicture2.MainActivity;
import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeUsernameRequest;
import de.alretra.ratemypicture2.webservice.request.impl.EditProfileRequest;

/**
 * Binds the profile inputs (username, gender, location) of a layout and saves them. Layouts with
 * only the username input (the username dialog) change just the username.
 */
public class EditProfileManager {

	private final Activity activity;
	private final EditProfileListener listener;
	/**
	 * May be null; createView then fills nothing and the username-only path falls back to an
	 * UNDEFINED gender.
	 */
	private final ClientInfo clientInfo;

	/**
	 * The three inputs stay null until createView, and stay null for inputs the layout does not
	 * contain.
	 */
	private EditText username;
	private RadioGroup gender;
	private EditText location;

	public EditProfileManager(Activity activity, EditProfileListener listener, ClientInfo clientInfo) {
		this.activity = activity;
		this.listener = listener;
		this.clientInfo = clientInfo;
	}

	/**
	 * Looks up the inputs inside root and fills them from the current profile. Inputs missing
	 * from the layout are left out.
	 */
	public void createView(View root) {
		username = (EditText) root.findViewById(R.id.edit_profile_username);
		gender = (RadioGroup) root.findViewById(R.id.edit_profile_gender);
		location = (EditText) root.findViewById(R.id.edit_profile_location);

		Profile profile = clientInfo == null ? null : clientInfo.getProfile();
		if (profile != null) {
			if (username != null && profile.getUsername() != null) {
				username.setText(profile.getUsername());
			}
			if (gender != null) {
				// A null or UNDEFINED gender leaves no button checked, so saveProfile asks the
				// user to choose one.
				if (profile.getGender() == Picture.Gender.MALE) {
					gender.check(R.id.edit_profile_gender_male);
				} else if (profile.getGender() == Picture.Gender.FEMALE) {
					gender.check(R.id.edit_profile_gender_female);
				}
			}
			if (location != null && profile.getLocation() != null) {
				location.setText(profile.getLocation());
			}
		}
	}

	public void saveProfile() {
		// Null means createView has not run or the layout has no username input.
		if (username == null) {
			MyLog.w("EditProfileManager: saveProfile without a view");
			return;
		}
		// the webservice checks the username (INPUT_TOO_SHORT, INPUT_BLOCKED)
		final String newUsername = username.getText().toString().trim();

		if (gender == null) {
			// only the username can be edited here
			final Picture.Gender currentGender = clientInfo == null || clientInfo.getProfile() == null
					|| clientInfo.getProfile().getGender() == null ? Picture.Gender.UNDEFINED
					: clientInfo.getProfile().getGender();
			// The Profile passed on success keeps the current gender, falling back to UNDEFINED,
			// since this request sends only the username.
			listener.onSaving();
			ChangeUsernameRequest request = new ChangeUsernameRequest(activity,
					new WebserviceListener<ChangeUsernameRequest>() {
						@Override
						public void onWebserviceSuccess(ChangeUsernameRequest request) {
							handleResult(request.getResultStatus(), new Profile(newUsername, currentGender));
						}

						@Override
						public void onWebserviceError(ChangeUsernameRequest request,
								WebserviceListener.ErrorStatus errorStatus, Exception exception) {
							handleError(errorStatus);
						}
					});
			request.setUsername(newUsername);
			request.send();
		} else {
			final Picture.Gender newGender;
			int checkedId = gender.getCheckedRadioButtonId();
			if (checkedId == R.id.edit_profile_gender_male) {
				newGender = Picture.Gender.MALE;
			} else if (checkedId == R.id.edit_profile_gender_female) {
				newGender = Picture.Gender.FEMALE;
			} else {
				showMessage(R.string.edit_profile_choose_gender);
				// Returns before onSaving, so the listener sees no save start or end.
				return;
			}
			// Without a location input an empty string is sent.
			String newLocation = location == null ? "" : location.getText().toString().trim();

			listener.onSaving();
			EditProfileRequest request = new EditProfileRequest(activity,
					new WebserviceListener<EditProfileRequest>() {
						@Override
						public void onWebserviceSuccess(EditProfileRequest request) {
							handleResult(request.getResultStatus(), new Profile(newUsername, newGender));
						}

						@Override
						public void onWebserviceError(EditProfileRequest request,
								WebserviceListener.ErrorStatus errorStatus, Exception exception) {
							handleError(errorStatus);
						}
					});
			request.setUsername(newUsername);
			request.setGender(newGender);
			request.setLocation(newLocation);
			request.send();
		}
	}

	private void handleResult(SimpleStatusRequest.Status status, Profile profile) {
		int message;
		// Only SUCCESS returns early; any other status shows a toast and ends in onSaveError, e.g.
		// INPUT_THROTTLED shows edit_profile_throttled, and statuses not listed fall to
		// edit_profile_error.
		switch (status) {
			case SUCCESS:
				listener.onSaveSuccess(profile);
				return;
			case INPUT_TOO_SHORT:
				message = R.string.edit_profile_username_too_short;
				break;
			case INPUT_BLOCKED:
				message = R.string.edit_profile_username_blocked;
				break;
			case LOCATION_INVALID:
				message = R.string.edit_profile_location_invalid;
				break;
			case INPUT_THROTTLED:
				message = R.string.edit_profile_throttled;
				break;
			case GENDER_CHANGE_FORBIDDEN:
				message = R.string.edit_profile_gender_change_forbidden;
				break;
			case INVALID_REQUEST:
				message = R.string.edit_profile_invalid;
				break;
			default:
				message = R.string.edit_profile_error;
				break;
		}
		showMessage(message);
		listener.onSaveError();
	}

	private void handleError(WebserviceListener.ErrorStatus errorStatus) {
		// LOGIN_REQUIRED from an activity that is not MainActivity gets the general connection
		// message.
		if (errorStatus == WebserviceListener.ErrorStatus.LOGIN_REQUIRED && activity instanceof MainActivity) {
			((MainActivity) activity).showLogin(false);
		} else if (errorStatus == WebserviceListener.ErrorStatus.CONNECTION_BLOCKED) {
			showMessage(R.string.connection_error_blocked);
		} else {
			showMessage(R.string.connection_error);
		}
		// Reached on every branch, also after the login screen was opened.
		listener.onSaveError();
	}

	private void showMessage(int message) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Callbacks for one save: onSaving when the request starts, then onSaveSuccess or onSaveError.
	 */
	public interface EditProfileListener {
		void onSaveSuccess(Profile profile);

		void onSaving();

		void onSaveError();
	}
}
