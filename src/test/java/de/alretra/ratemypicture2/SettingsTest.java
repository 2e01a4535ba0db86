/*
 * Robolectric tests of the settings screen against the webservice. Each test signs in through as,
 * which first clears the default shared preferences, then opens settings from the drawer toolbar
 * and taps preference rows found by their titles. Server-side choices are checked by sending
 * webservice requests and waiting on their replies. Local choices are checked through the screens,
 * notification manager and analytics that read them, and the account entries through the
 * activities they start. The helpers find a preference by title, tap its row and pick an entry
 * from the list dialog it opens. They also wrap requests so a test blocks until a status arrives
 * and fails on any webservice error.
 */
package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import de.alretra.ratemypicture2.container.Block;
import de.alretra.ratemypicture2.container.Comment;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.gcm.GcmBroadcastReceiver;
import de.alretra.ratemypicture2.webservice.ErrorStatusHandler;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddBlockRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddCommentRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddRatingRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeUsernameRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadBlocksRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadCommentsRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadLatestRatingsRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadPicturesRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadProfileRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UploadPictureRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestCase {

	@Test
	public void serverSettingsAreSentTogetherAndANamedRatingShowsTheRater() throws Exception {
		MainActivity main = as("anna");
		upload(main, Picture.Gender.FEMALE);
		main = as("ben");
		name(main, "ben");
		upload(main, Picture.Gender.MALE);
		SettingsFragment settings = settings(main);
		// This tap turns anonymous ratings off, since the rollback test shows the stored value is
		// true before a tap; that is why the rating sent later is reported with the rater's
		// username.
		click(settings, R.string.pref_anonymous_ratings_title);
		click(settings, R.string.pref_gender_limitation_title);
		choose(R.string.pref_gender_male);
		// The list preference's summary must show the entry just chosen.
		assertEquals(main.getString(R.string.pref_gender_male), summary(settings, R.string.pref_gender_limitation_title));
		main = as("anna");
		// Ben's picture is for men now
		assertTrue(pictures(main).isEmpty());
		main = as("ben");
		Reply<AddRatingRequest> rated = new Reply<>();
		AddRatingRequest rate = new AddRatingRequest(main, rated);
		// The rating goes to the first picture the second user is served.
		rate.setPictureId(pictures(main).get(0).getId());
		rate.setUserRating(8);
		rate.setGender(Picture.Gender.UNDEFINED);
		rate.send();
		await(rated);
		main = as("anna");
		Reply<LoadLatestRatingsRequest> latest = new Reply<>();
		new LoadLatestRatingsRequest(main, latest).send();
		// The newest rating must carry the rater's username, because it was sent after anonymous
		// ratings were turned off.
		assertEquals("ben", await(latest).getResultRatings().get(0).getUsername());
	}

	@Test
	public void analyticsOptOutReachesGoogleAnalytics() {
		SettingsFragment settings = settings(as("anna"));
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
		assertFalse(analytics.getAppOptOut());
		// Each tap toggles the app-wide opt-out flag of the analytics singleton, so two taps bring
		// back the starting value.
		click(settings, R.string.pref_ga_send_usage_title);
		assertTrue(analytics.getAppOptOut());
		click(settings, R.string.pref_ga_send_usage_title);
		assertFalse(analytics.getAppOptOut());
	}

	@Test
	public void localSettingsAreReadByTheScreensThatUseThem() {
		MainActivity main = as("anna");
		SettingsFragment settings = settings(main);
		click(settings, R.string.pref_gender_title);
		choose(R.string.pref_gender_female);
		assertEquals(main.getString(R.string.pref_gender_female), summary(settings, R.string.pref_gender_title));
		click(settings, R.string.pref_startpage_title);
		choose(R.string.title_my_profile);
		click(settings, R.string.pref_hide_images_title);
		// Reading with a default of true makes the check fail both when the key is missing and
		// when the tap did not switch it off.
		assertFalse(prefs().getBoolean("prefs_hide_images", true));
		Context app = RuntimeEnvironment.getApplication();
		// A push of type chatref must post one notification while chat notifications are on; after
		// the chat preference is tapped, the same push must post none.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "chatref").putExtra("data_message", "hi");
		new GcmBroadcastReceiver().onReceive(app, push);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		// Cancelling here makes the second count start from zero.
		notifications.cancelAll();
		click(settings, R.string.pref_notify_chat_message_title);
		new GcmBroadcastReceiver().onReceive(app, push);
		assertEquals(0, shadowOf(notifications).size());
		// A new launch reads the start page chosen above, and drawer row 0 opens the rating
		// screen, whose female button reflects the gender picked first.
		main = launch();
		assertTrue(current(main) instanceof MyProfileFragment);
		RatingFragment rating = (RatingFragment) open(main, 0);
		assertTrue(((android.widget.RadioButton) rating.getView().findViewById(R.id.rating_gender_female)).isChecked());
	}

	@Test
	public void switchAccountClearsThePreferencesAndShowsTheLoginNotSkippable() {
		MainActivity main = as("anna");
		click(settings(main), R.string.pref_switch_account);
		// Switching account empties the token and resets first_time, so the next start goes to a
		// login whose skip button is hidden.
		assertEquals("", prefs().getString("account_token_v1", ""));
		assertTrue(prefs().getBoolean("first_time", true));
		LoginActivity login = next(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.login_skip).getVisibility());
	}

	@Test
	public void editProfileAndBlockedUsersOpenFromTheirEntries() {
		MainActivity main = as("anna");
		click(settings(main), R.string.title_edit_profile);
		assertTrue(current(main) instanceof EditProfileFragment);
		click(settings(main), R.string.title_blocked_users);
		assertTrue(current(main) instanceof BlockedUsersFragment);
	}

	@Test
	public void blockedUsersAreListedUnblockedByLongPressAndOpenTheProfile() {
		MainActivity main = as("ben");
		name(main, "ben");
		// The profile id is the device id that AddBlockRequest and the block list use.
		String ben = main.getClientInfo().getProfile().getId();
		main = as("carl");
		name(main, "carl");
		String carl = main.getClientInfo().getProfile().getId();
		main = as("anna");
		block(main, ben);
		block(main, carl);
		click(settings(main), R.string.title_blocked_users);
		BlockedUsersFragment blocked = (BlockedUsersFragment) current(main);
		// The list fills asynchronously, so the test waits for both entries; the user blocked
		// second is listed at row 0.
		waitFor(() -> blocked.getListItems().size() == 2);
		ListView list = blocked.getList();
		assertEquals("carl", text(blocked.getListAdapter().getView(0, null, list), R.id.blocked_user_username));
		// A long press on the first data row, after any header views, starts the selection. The
		// ACTION_UP touch and idle finish the gesture before the delete action of the menu found
		// in the decor view is invoked.
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
		actionMenu(main.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.menu_delete, 0);
		waitFor(() -> blocked.getString(R.string.remove_block_success).equals(ShadowToast.getTextOfLatestToast()));
		// The block list is loaded straight from the webservice to confirm that only the first
		// blocked user remains.
		Reply<LoadBlocksRequest> reply = new Reply<>();
		new LoadBlocksRequest(main, reply).send();
		List<Block> left = await(reply).getResultBlocks();
		assertEquals(1, left.size());
		assertEquals(ben, left.get(0).getDeviceId());
		// A fresh row view is built for the remaining user; tapping its picture opens that user's
		// profile with the device id in the fragment arguments.
		View row = blocked.getListAdapter().getView(0, null, list);
		assertEquals("ben", text(row, R.id.blocked_user_username));
		row.findViewById(R.id.blocked_user_picture).performClick();
		idle();
		assertTrue(current(main) instanceof ProfileFragment);
		assertEquals(ben, current(main).getArguments().getString("device_id"));
	}

	@Test
	public void deleteAccountAfterAgreeingRestartsAtTheLoginAndTheAccountIsGone() {
		MainActivity main = as("anna");
		String anna = main.getClientInfo().getProfile().getId();
		Reply<AddCommentRequest> said = new Reply<>();
		AddCommentRequest comment = new AddCommentRequest(main, said);
		// A comment is posted before deletion so its status can be checked afterwards; the comment
		// must succeed, so the webservice has to know this picture id.
		comment.setPictureId("ZKdqrJyf");
		comment.setText("bye all");
		comment.send();
		await(said);
		click(settings(main), R.string.pref_delete_account);
		View form = current(main).getView();
		View delete = form.findViewById(R.id.delete_account_button);
		// The delete button stays disabled until the agree box is ticked.
		assertFalse(delete.isEnabled());
		form.findViewById(R.id.delete_account_agree).performClick();
		assertTrue(delete.isEnabled());
		((TextView) form.findViewById(R.id.delete_account_reason)).setText("too busy");
		form.findViewById(R.id.delete_account_comments).performClick();
		delete.performClick();
		// On success the activity finishes, shows a toast, clears the token and schedules an
		// alarm. The test reads that alarm's saved intent, checks that it targets MainActivity and
		// starts it by hand.
		waitFor(main::isFinishing);
		assertEquals(main.getString(R.string.delete_account_success), ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString("account_token_v1", ""));
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		LoginActivity login = next(start(MainActivity.class, restart), LoginActivity.class);
		// After deletion the login is skippable again, as on a first start.
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_skip).getVisibility());
		Reply<LoadProfileRequest> profile = new Reply<>();
		LoadProfileRequest ask = new LoadProfileRequest(login, profile);
		ask.setDeviceId(anna);
		ask.send();
		// The deleted profile can no longer be loaded, and the first comment on that picture comes
		// back marked DELETED rather than missing.
		assertEquals(SimpleStatusRequest.Status.INVALID_REQUEST, await(profile).getResultStatus());
		Reply<LoadCommentsRequest> thread = new Reply<>();
		LoadCommentsRequest load = new LoadCommentsRequest(login, thread);
		load.setPictureId("ZKdqrJyf");
		load.send();
		assertEquals(Comment.Status.DELETED, await(thread).getResultComments().get(0).getStatus());
	}

	@Test
	public void onWebserviceErrorsSettingsRollBackAndTheDeleteButtonComesBack() {
		MainActivity main = as("anna");
		SettingsFragment settings = settings(main);
		click(settings, R.string.pref_gender_limitation_title);
		choose(R.string.pref_gender_male);
		// The synced gender limitation must read MALE, confirming the server took that change,
		// before the server is stopped.
		waitFor(() -> "MALE".equals(field(settings, "syncedGenderLimitation")));
		server.stop();
		// This change cannot reach the stopped server, so it is rolled back with an error toast.
		click(settings, R.string.pref_anonymous_ratings_title);
		waitFor(() -> main.getString(R.string.settings_error).equals(ShadowToast.getTextOfLatestToast()));
		// only the changed value goes back; the others keep what the server accepted
		assertTrue(prefs().getBoolean("prefs_anonymous_ratings", false));
		assertTrue(prefs().getBoolean("prefs_notify_mypicscomment", false));
		assertEquals("MALE", prefs().getString("prefs_gender_limitation", ""));
		click(settings, R.string.pref_delete_account);
		View form = current(main).getView();
		View delete = form.findViewById(R.id.delete_account_button);
		form.findViewById(R.id.delete_account_agree).performClick();
		// With the server down, the button is disabled while the request runs and enabled again
		// after it fails with a connection error toast; the activity stays open.
		delete.performClick();
		assertFalse(delete.isEnabled());
		waitFor(delete::isEnabled);
		assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	// ---- helpers

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private MainActivity as(String name) {
		// Clearing first drops the previous user's token, so signIn starts again from the login as
		// the given user; waiting for client info makes getClientInfo().getProfile() usable for
		// callers.
		prefs().edit().clear().commit();
		MainActivity main = signIn(name + "@example.org", name, R.id.login_google);
		waitFor(() -> main.getClientInfo() != null);
		return main;
	}

	/**
	 * Clicks a drawer row by position, lets pending work run through later and returns the
	 * fragment then shown.
	 */
	private Fragment open(MainActivity main, int row) {
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
		later();
		return current(main);
	}

	private SettingsFragment settings(MainActivity main) {
		main.findViewById(R.id.drawer_toolbar_settings).performClick();
		later();
		return (SettingsFragment) current(main);
	}

	/**
	 * Searches the settings list adapter for a Preference whose title text equals the resource
	 * string; the first match wins, and a missing title fails the test with that string.
	 */
	private Preference preference(SettingsFragment settings, int title) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && settings.getString(title).equals(String.valueOf(((Preference) item).getTitle()))) {
				return (Preference) item;
			}
		}
		throw new AssertionError(settings.getString(title));
	}

	/** Taps the preference's row in the settings list. */
	private void click(SettingsFragment settings, int title) {
		// Rows are compared by identity, so only the row holding that very preference is clicked;
		// idle then runs what the click queued, such as a dialog or a request.
		ListView list = settings.getListView();
		Preference preference = preference(settings, title);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		idle();
	}

	private String summary(SettingsFragment settings, int title) {
		return String.valueOf(preference(settings, title).getSummary());
	}

	/** Picks an entry of the list dialog a ListPreference opened. */
	private void choose(int entry) {
		// Entries are matched by their display text against the resource string, and the item
		// click is sent without a row view.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (RuntimeEnvironment.getApplication().getString(entry).equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	private void block(MainActivity main, String deviceId) {
		// A one-element array lets the listener write a result that the waitFor lambda can read,
		// since lambdas can only capture effectively final locals.
		SimpleStatusRequest.Status[] done = {null};
		AddBlockRequest r = new AddBlockRequest(main, status(done));
		r.setDeviceId(deviceId);
		r.send();
		waitFor(() -> done[0] != null);
	}

	private void name(MainActivity main, String name) {
		Reply<ChangeUsernameRequest> reply = new Reply<>();
		ChangeUsernameRequest r = new ChangeUsernameRequest(main, reply);
		r.setUsername(name);
		r.send();
		await(reply);
	}

	/**
	 * Loads up to ten pictures with gender UNDEFINED and blocks until the reply arrives.
	 */
	private List<Picture> pictures(MainActivity main) {
		Reply<LoadPicturesRequest> reply = new Reply<>();
		LoadPicturesRequest r = new LoadPicturesRequest(main, reply);
		r.setGender(Picture.Gender.UNDEFINED);
		r.setPictureCount(10);
		r.send();
		return await(reply).getResultPictures();
	}

	private void upload(MainActivity main, Picture.Gender gender) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new BufferedImage is all zero, so this encodes an 8 by 8 black JPEG that is sent as
		// Base64 with the gallery source.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
		SimpleStatusRequest.Status[] status = {null};
		UploadPictureRequest r = new UploadPictureRequest(main, status(status));
		r.setSource(Picture.Source.GALLERY);
		r.setGender(gender);
		r.setPictureBase64(Base64.getEncoder().encodeToString(out.toByteArray()));
		r.send();
		waitFor(() -> status[0] != null);
	}

	/**
	 * Builds a listener that stores the success status in into[0] and turns any webservice error
	 * into an AssertionError; its handler's isAttached always answers true.
	 */
	private static StatusListener status(SimpleStatusRequest.Status[] into) {
		return new StatusListener(new ErrorStatusHandler() {
			public void onWebserviceError(WebserviceListener.ErrorStatus s) {
				throw new AssertionError(s);
			}

			public boolean isAttached() {
				return true;
			}
		}) {
			public void webserviceSuccess(SimpleStatusRequest.Status s) {
				into[0] = s;
			}
		};
	}
}
