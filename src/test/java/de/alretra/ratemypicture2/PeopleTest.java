/*
 * Robolectric tests for finding, viewing and following other users, the what's-new feed, and the
 * own profile and statistics screens. Each test first builds its data by sending webservice
 * requests directly, switching accounts with login() so that user() leaves the last created
 * account active. It then logs back in as the main account and drives the screens by clicks, menu
 * items and fragment lookups. send(), ok() and any() share the pending counter: a listener raises
 * it when created and lowers it on success, and send() waits for it to reach zero. Pointing the
 * webservice property at an unknown path makes screens show their error rows until the property is
 * restored.
 */
package de.alretra.ratemypicture2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import de.alretra.ratemypicture2.adapter.UserSearchAdapter;
import de.alretra.ratemypicture2.adapter.WhatsNewAdapter;
import de.alretra.ratemypicture2.container.GenericItem;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.protobuf.RmpProtobuf;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PeopleTest extends AppTestCase {

	/**
	 * Clears the property that two tests set to "0" before they send a verification, so its value
	 * does not reach the tests that run after them.
	 */
	@After
	public void reviewAtItsUsualTime() {
		System.clearProperty("rmp.standin.review");
	}

	/**
	 * Set by me() or directly by a test; the helpers use it as the context of every request and as
	 * the host of every opened screen, so it must be set before any helper runs.
	 */
	private MainActivity main;
	/**
	 * Listeners created by ok() or any() that have not yet seen a success; a listener that is
	 * created but never sent keeps this above zero, and the next send() then waits on a condition
	 * that stays false.
	 */
	private int pending;

	@Test
	public void searchFindsUsersByNameAndOpensTheProfile() {
		me("Anna");
		// Bert0 is the only one of these users with a picture, and his id is kept to identify his
		// row later.
		String bert = user("Bert0", 1).getId();
		// Together with Bertha this makes 11 users whose names start with "bert", one more than
		// the 10 rows expected below, which is why the too-many-results hint must appear.
		for (int i = 1; i < 10; i++) {
			user("Bert" + i, 0);
		}
		user("Bertha", 0);
		login("Anna");
		main.findViewById(R.id.drawer_toolbar_search).performClick();
		UserSearchFragment search = (UserSearchFragment) top();
		View view = search.getView(), button = view.findViewById(R.id.usersearch_search);
		EditText input = (EditText) view.findViewById(R.id.usersearch_username_input);
		// With the input still empty, the search button starts no request.
		button.performClick();
		assertFalse(search.isLoading());
		// No click follows: changing the text alone is expected to start a search.
		input.setText("bert");
		waitFor(() -> search.getListItems().size() == 10);
		View hint = view.findViewById(R.id.usersearch_too_many_results);
		assertEquals(View.VISIBLE, hint.getVisibility());
		input.setText("berth");
		// The Enter key also starts a search; "berth" matches only Bertha, so one row comes back
		// and the hint is hidden.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(search.isLoading());
		waitFor(() -> search.getListItems().size() == 1);
		assertEquals(View.GONE, hint.getVisibility());
		// The previous result also had one row, so the wait below checks the id as well, to tell
		// Bert0's result from Bertha's.
		input.setText("bert0");
		button.performClick();
		assertTrue(search.isLoading());
		waitFor(() -> search.getListItems().size() == 1 && search.getListItems().get(0).getId().equals(bert));
		View row = row(search, 0);
		// Bert0 uploaded exactly one picture in user().
		assertEquals("1 pictures", text(row, R.id.usersearch_description));
		// The card frame inside the row is the tap target that opens the profile.
		row.findViewById(R.id.cards_frame).performClick();
		ProfileFragment profile = (ProfileFragment) top();
		assertEquals(bert, profile.getArguments().getString("device_id"));
		assertEquals("Bert0", profile.getTitle());
	}

	@Test
	public void searchRowsGreyUsersNotSeenFor21Days() {
		// Last-seen dates are in seconds, so the current time is divided by 1000 and a day is
		// 86400 seconds.
		long now = System.currentTimeMillis() / 1000;
		// One user was seen 22 days ago and has no pictures, the other was seen 20 days ago and
		// has 3, so they sit on either side of 21 days.
		List<Profile> list = Arrays.asList(profile(now - 22 * 86400, 0), profile(now - 20 * 86400, 3));
		UserSearchAdapter adapter = new UserSearchAdapter(launch(), list);
		View old = adapter.getView(0, null, null), recent = adapter.getView(1, null, null);
		assertEquals(0xFF616161, ((TextView) old.findViewById(R.id.usersearch_username)).getCurrentTextColor());
		assertEquals(0xFF212121, ((TextView) recent.findViewById(R.id.usersearch_username)).getCurrentTextColor());
		// A count of zero is worded as "No pictures" rather than as a number.
		assertEquals("No pictures", text(old, R.id.usersearch_description));
		assertEquals("3 pictures", text(recent, R.id.usersearch_description));
	}

	@Test
	public void profileShowsTheUserPicturesPagedAndTheDetails() {
		// Anna's device id, used below to find her one picture.
		String a = me("Anna");
		upload(1, Picture.Gender.FEMALE);
		// Bertha gets 11 pictures, one more than the first page of 10 that the profile loads.
		Profile b = user("Bertha", 11);
		// user() left Bertha logged in, so this rating, the verification and the comment below are
		// all hers.
		rate(pictures(a).get(0), 8);
		// Set before the verification is sent; the @After method clears it again.
		System.setProperty("rmp.standin.review", "0");
		send(verification());
		comment(b.getProfilePictureId(), "My new picture");
		login("Anna");
		ProfileFragment f = profile(b.getId(), "Bertha");
		// Of the 11 pictures, the first page holds 10 and loading older items brings in the 11th.
		assertEquals(10, f.getListItems().size());
		f.loadOlderItems();
		waitFor(() -> f.getListItems().size() == 11);
		View v = f.getView();
		assertEquals("From Berlin", text(v, R.id.profile_from));
		assertEquals("Last seen today", text(v, R.id.profile_lastseen));
		assertEquals(View.VISIBLE, v.findViewById(R.id.profile_verified_icon).getVisibility());
		// Tapping the bottom of the header unfolds the details and hides the show-more control.
		v.findViewById(R.id.profile_header_bottom).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.profile_details).getVisibility());
		assertEquals(View.INVISIBLE, v.findViewById(R.id.profile_show_more).getVisibility());
		assertEquals("11", text(v, R.id.profile_pictures_online));
		assertEquals("Men: -", text(v, R.id.profile_rating_men));
		// Bertha's only rating was an 8 on Anna's female picture, so the women line shows Avg. 8.0
		// and the men line a dash.
		assertEquals("Women: Avg. 8.0", text(v, R.id.profile_rating_women));
		assertEquals("How she rates others", text(v, R.id.profile_rating_others));
		assertEquals("0 people", text(v, R.id.profile_followed_by));
		assertEquals(1, ((GridView) v.findViewById(R.id.badges_list_badges)).getAdapter().getCount());
		// Folding the details back restores the show-more control.
		v.findViewById(R.id.profile_show_less).performClick();
		assertEquals(View.GONE, v.findViewById(R.id.profile_details).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.profile_show_more).getVisibility());
	}

	@Test
	public void followAndUnfollowFromTheProfile() {
		me("Anna");
		String b = user("Bertha", 0).getId();
		login("Anna");
		// The follow button is a TextView whose label switches between Follow and Unfollow.
		TextView follow = profile(b, "Bertha").getView().findViewById(R.id.profile_follow);
		follow.performClick();
		assertEquals("Unfollow", follow.getText().toString());
		toast("You are now following Bertha.");
		// The follower count is read from a newly opened profile of Bertha that is loaded after
		// the follow.
		View v = profile(b, "Bertha").getView();
		assertEquals("1 people", text(v, R.id.profile_followed_by));
		v.findViewById(R.id.profile_follow).performClick();
		assertEquals("Follow", text(v, R.id.profile_follow));
		toast("You no longer follow Bertha.");
		assertEquals("0 people", text(profile(b, "Bertha").getView(), R.id.profile_followed_by));
	}

	@Test
	public void blockFromTheProfileHidesTheUser() {
		me("Anna");
		String b = user("Bertha", 1).getId();
		login("Anna");
		// The block menu item asks for confirmation, which is accepted with the positive button.
		profile(b, "Bertha").onOptionsItemSelected(new RoboMenuItem(R.id.menu_block));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("User blocked");
		// Her profile now loads no pictures, although she uploaded one.
		assertTrue(profile(b, "Bertha").getListItems().isEmpty());
		main.findViewById(R.id.drawer_toolbar_search).performClick();
		UserSearchFragment search = (UserSearchFragment) top();
		((EditText) search.getView().findViewById(R.id.usersearch_username_input)).setText("Bertha");
		search.getView().findViewById(R.id.usersearch_search).performClick();
		// The search must finish before its empty result is checked.
		waitFor(() -> !search.isLoading());
		assertTrue(search.getListItems().isEmpty());
	}

	@Test
	public void chatFromTheProfileAsksForAUsernameFirst() {
		String a = me("Anna");
		// user() leaves Carl logged in last, so the block below is his.
		String b = user("Bertha", 0).getId(), c = user("Carl", 0).getId();
		// Carl blocks Anna, so her chat request to him is refused further down.
		AddBlockRequest block = new AddBlockRequest(main, ok());
		block.setDeviceId(a);
		send(block);
		login("Anna");
		// Anna has no username yet, so the chat button opens the username dialog and stays
		// disabled meanwhile.
		View chat = chat(b);
		assertFalse(chat.isEnabled());
		EditProfileFragment dialog = (EditProfileFragment) main.getSupportFragmentManager().findFragmentByTag("usernamedialog");
		((EditText) dialog.getView().findViewById(R.id.edit_profile_username)).setText("Anna");
		// Saving the username also creates the chat and opens its messages.
		dialog.getView().findViewById(R.id.edit_profile_save).performClick();
		toast("Chat created");
		assertTrue(top() instanceof ChatMessagesFragment);
		// Waits for the saved username to reach the activity before the next chat attempt.
		waitFor(main::hasUsername);
		View toCarl = chat(c);
		// Carl's block makes the chat request end in this toast, and the button is enabled again.
		toast("This user cannot be added.");
		assertTrue(toCarl.isEnabled());
		toCarl.performClick();
		// Cancelling the confirmation must also leave the button enabled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(toCarl.isEnabled());
		// Nineteen more chats with Bertha are requested as Anna after the one made through the
		// dialog; the next attempt then gets the too-many-chats toast.
		for (int i = 0; i < 19; i++) {
			AddChatRequest add = new AddChatRequest(main, ok());
			add.setParticipants(b);
			send(add);
		}
		chat(b);
		toast("You have too many chats.");
	}

	@Test
	public void whatsNewShowsTheFeedByTypeAndPagesByOffset() {
		String a = me("Anna");
		upload(1, Picture.Gender.FEMALE);
		// Anna's verification gives her feed a verification item.
		System.setProperty("rmp.standin.review", "0");
		send(verification());
		// Bertha, left logged in, then comments on Anna's picture and rates it.
		String b = user("Bertha", 20).getId();
		String mine = pictures(a).get(0);
		comment(mine, "Nice");
		rate(mine, 8);
		login("Anna");
		// Requests now go to an unknown path, so the first load of the what's-new screen ends in
		// its error row.
		System.setProperty("rmp.webservice", server.getBaseUrl() + "gone/");
		View failed = drawer(8).getView(), retry = failed.findViewById(R.id.dynamic_list_header_loading_error);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		// nothing loaded, so no page to continue from: the retry row stays and no spinner hides it
		retry.performClick();
		assertEquals(View.GONE, failed.findViewById(R.id.dynamic_list_header_loading).getVisibility());
		assertEquals(View.VISIBLE, retry.getVisibility());
		System.setProperty("rmp.webservice", server.getBaseUrl());
		// Following Bertha brings her 20 uploads into Anna's feed.
		follow(b);
		WhatsNewFragment f = (WhatsNewFragment) drawer(8);
		// At least 20 items come first; loading older items by offset brings the total to 25.
		waitFor(() -> f.getListItems().size() >= 20);
		f.loadOlderItems();
		waitFor(() -> f.getListItems().size() == 25);
		// Keyed by type, the map keeps the last row of each type, so 6 entries means the 25 items
		// span six types.
		Map<GenericItem.Type, View> rows = new HashMap<>();
		for (int i = 0; i < 25; i++) {
			rows.put(f.getListItems().get(i).getType(), row(f, i));
		}
		assertEquals(6, rows.size());
		// The picture of a follow-upload row starts the picture activity instead of opening a
		// fragment.
		rows.get(GenericItem.Type.FOLLOW_UPLOAD).findViewById(R.id.whatsnew_picture).performClick();
		assertEquals(PictureDialog.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The card of that row opens the uploader's profile.
		assertEquals(b, opens(rows.get(GenericItem.Type.FOLLOW_UPLOAD), ProfileFragment.class).getString("device_id"));
		assertTrue(opens(rows.get(GenericItem.Type.COMMENT), CommentsFragment.class).getBoolean("is_own"));
		opens(rows.get(GenericItem.Type.THEME), ThemeFragment.class);
		opens(rows.get(GenericItem.Type.TOPLIST), TopListFragment.class);
		assertEquals("Your picture is 1st in the toplist!", text(rows.get(GenericItem.Type.TOPLIST), R.id.whatsnew_title));
		assertEquals("Number 1 of the toplist", text(rows.get(GenericItem.Type.BADGE), R.id.whatsnew_body));
		assertEquals("Your profile is now verified.", text(rows.get(GenericItem.Type.VERIFICATION), R.id.whatsnew_title));
	}

	@Test
	public void whatsNewRowsFollowTheirValues() {
		MainActivity m = launch();
		List<RmpProtobuf.GenericItem> items = new ArrayList<>();
		// Toplist values 2, 7 and 20 give three wordings: a place, "top 10" and "top 25".
		for (int value : new int[] {2, 7, 20}) {
			items.add(item(RmpProtobuf.GenericItem.Type.TOPLIST).setValue(value).build());
		}
		// The badge row writes its text into the body; the other rows use the title.
		items.add(item(RmpProtobuf.GenericItem.Type.BADGE).setItemId(99).build());
		// A verification item titled denied reads as declined.
		items.add(item(RmpProtobuf.GenericItem.Type.VERIFICATION).setTitle("denied").build());
		// The protobuf items are turned into app items first, because the adapter takes
		// GenericItem objects.
		WhatsNewAdapter adapter = new WhatsNewAdapter(m, GenericItem.getGenericItemList(items));
		String[] texts = {"Your picture is 2nd in the toplist!", "Your picture is in the top 10!",
				"Your picture is in the top 25!", "You got a new badge.", "Your verification was declined."};
		// views[i] is the text view expected to hold texts[i].
		int[] views = {R.id.whatsnew_title, R.id.whatsnew_title, R.id.whatsnew_title, R.id.whatsnew_body, R.id.whatsnew_title};
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], text(adapter.getView(i, null, null), views[i]));
		}
	}

	@Test
	public void followingListOpensProfilesAndUnfollowsByLongPress() throws Exception {
		me("Anna");
		String b = user("Bertha", 1).getId();
		login("Anna");
		// The follow is set up by request, not through the profile screen.
		follow(b);
		// The followers menu item of the what's-new screen opens the list of followed users.
		drawer(8).onOptionsItemSelected(new RoboMenuItem(R.id.menu_followers));
		FollowingFragment f = (FollowingFragment) top();
		waitFor(() -> f.getListItems().size() == 1);
		View row = row(f, 0);
		assertEquals("Bertha", text(row, R.id.usersearch_username));
		// Tapping the row's picture opens that user's profile.
		assertEquals(b, opens(row.findViewById(R.id.usersearch_picture), ProfileFragment.class).getString("device_id"));
		ListView list = f.getList();
		// A long press selects the row and starts an action mode.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The action mode is kept in a private field, which is read by reflection so its delete
		// entry can be triggered.
		Field mode = DynamicUpdateDeleteListFragment.class.getDeclaredField("listItemActionMode");
		mode.setAccessible(true);
		((ActionMode) mode.get(f)).getMenu().performIdentifierAction(R.id.menu_delete, 0);
		// The row is gone right after the delete, and the toast follows.
		assertTrue(f.getListItems().isEmpty());
		toast("You no longer follow Bertha.");
		// Reloading from the server shows that the unfollow was stored.
		f.updateAllItems();
		waitFor(() -> !f.isLoading());
		assertTrue(f.getListItems().isEmpty());
	}

	@Test
	public void myProfileShowsItsCardsAndLeadsOn() {
		String a = me("Anna");
		upload(4, Picture.Gender.FEMALE);
		// Bertha, created next, rates Anna's four pictures with 3, 5, 7 and 11.
		user("Bertha", 0);
		List<String> mine = pictures(a);
		int[] values = {3, 5, 7, 11};
		for (int i = 0; i < 4; i++) {
			rate(mine.get(i), values[i]);
		}
		login("Anna");
		// The profile's first load goes to an unknown path and must show the loading-failed view.
		System.setProperty("rmp.webservice", server.getBaseUrl() + "offline/");
		View v = drawer(5).getView(), failed = v.findViewById(R.id.my_profile_loading_failed);
		waitFor(() -> failed.getVisibility() == View.VISIBLE);
		System.setProperty("rmp.webservice", server.getBaseUrl());
		// Tapping that view after the base URL is restored loads the profile.
		failed.performClick();
		waitFor(() -> v.findViewById(R.id.my_profile_pictures_pics).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, v.findViewById(R.id.my_profile_ratings_item_heart).getVisibility());
		View third = v.findViewById(R.id.my_profile_ratings_item3);
		assertEquals("5", text(third, R.id.my_profile_ratings_item_rating));
		assertEquals("Rate more pictures to get the activity bonus.", text(v, R.id.profile_activity_text));
		assertEquals("Your profile is not verified.", text(v, R.id.my_profile_verification_status));
		((GridView) v.findViewById(R.id.badges_list_badges)).performItemClick(null, 0, 0);
		assertEquals("Number 1 of the toplist", text(v, R.id.badges_list_desc));
		// ids and screens pair up by index: each button must open the screen at the same position,
		// and opens() goes back after each one.
		int[] ids = {R.id.my_profile_pictures_add, R.id.my_profile_pictures_more, R.id.my_profile_ratings_more,
				R.id.my_profile_stats, R.id.my_profile_comments, R.id.my_profile_edit, R.id.my_profile_verify};
		Class<?>[] screens = {AddPictureFragment.class, MyPicturesFragment.class, LatestRatingsFragment.class,
				MyStatsFragment.class, MyCommentsFragment.class, EditProfileFragment.class, VerificationFragment.class};
		for (int i = 0; i < ids.length; i++) {
			opens(v.findViewById(ids[i]), screens[i]);
		}
	}

	@Test
	public void myStatsAreComputedFromTheClientInfo() {
		me("Anna");
		String b = user("Bertha", 2).getId();
		login("Anna");
		// Logged in as Anna again; hers holds Bertha's two picture ids.
		List<String> hers = pictures(b);
		rate(hers.get(0), 7);
		// Ratings of 7 and 9 give an average of (7 + 9) / 2 = 8.0, with two female pictures rated.
		rate(hers.get(1), 9);
		follow(b);
		// The statistics are read from the client info, so it is refreshed and awaited until it
		// counts the new follow.
		main.updateClientInfo();
		waitFor(() -> main.getClientInfo().getProfile().getFollowingCount() == 1);
		drawer(5).getView().findViewById(R.id.my_profile_stats).performClick();
		View v = top().getView();
		// expected[i] is the text of the view ids[i].
		String[] expected = {"1 days", "2", "2 per day", "2", "0", "8.0", "8.0", "1.0", "You are honest.",
				"Your most frequent rating is 7, close to your average. You rarely give 6 or less.", "0", "1",
				"Only a few follows so far.", "0"};
		int[] ids = {R.id.my_stats_days, R.id.my_stats_pictures_rated, R.id.my_stats_pics_per_day,
				R.id.my_stats_female_pics, R.id.my_stats_male_pics, R.id.my_stats_average_rating,
				R.id.my_stats_female_average, R.id.my_stats_male_average, R.id.my_stats_average_rating_opinion,
				R.id.my_stats_rating_dist_text, R.id.my_stats_follower, R.id.my_stats_following,
				R.id.my_stats_following_text, R.id.my_stats_versus_count};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(expected[i], text(v, ids[i]));
		}
	}

	@Test
	public void myStatsWithoutClientInfoAskForIt() {
		// From the first start on, all requests go to an unknown path.
		System.setProperty("rmp.webservice", server.getBaseUrl() + "offline/");
		LoginActivity login = next(launch(), LoginActivity.class);
		// Skipping the login needs a confirmation.
		login.findViewById(R.id.login_skip).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		main = next(login, MainActivity.class);
		// the GCM registration asks for the client info once it is done: that request is to fail too
		waitFor(main::hasGcm);
		System.setProperty("rmp.webservice", server.getBaseUrl());
		// Opened while the client info is still absent.
		main.navigateToDetailFragment(new MyStatsFragment());
		// shown, even if a later toast covers it
		waitFor(() -> ShadowToast.showedToast("Statistics are not available yet."));
		waitFor(() -> main.getClientInfo() != null);
		// Once the client info has arrived, the screen is left and opened again, now with data.
		main.getSupportFragmentManager().popBackStackImmediate();
		main.navigateToDetailFragment(new MyStatsFragment());
		View v = top().getView();
		// A new account shows the empty-state texts.
		assertEquals("You have not rated yet.", text(v, R.id.my_stats_average_rating_opinion));
		assertEquals("No ratings yet.", text(v, R.id.my_stats_rating_dist_text));
		assertEquals("You follow nobody and nobody follows you.", text(v, R.id.my_stats_following_text));
	}

	// ---- helpers

	/** Signs in from the app's first start; returns the account's device id. */
	private String me(String name) {
		main = signIn(name + "@example.org", name, R.id.login_google);
		// The device id is only available once the first client info has arrived.
		waitFor(() -> main.getClientInfo() != null);
		return main.getClientInfo().getProfile().getId();
	}

	/** Signs in at the login screen (as Settings' "switch account" opens it); requests then run as that account. */
	private void login(String name) {
		// The account for the next sign-in is taken from these two properties.
		System.setProperty("gitkit.email", name + "@example.org");
		System.setProperty("gitkit.displayname", name);
		LoginActivity login = start(LoginActivity.class, new Intent(main, LoginActivity.class));
		login.findViewById(R.id.login_google).performClick();
		// main stays the same activity; only the login screen started from it finishes.
		waitFor(login::isFinishing);
	}

	/** Another account with a username, a location and pictures; requests run as it until the next login. */
	private Profile user(String name, int pictures) {
		login(name);
		EditProfileRequest edit = new EditProfileRequest(main, any());
		edit.setUsername(name);
		// Every account made here is female and from Berlin, and the profile texts asserted above
		// rely on this.
		edit.setGender(Picture.Gender.FEMALE);
		edit.setLocation("Berlin");
		send(edit);
		upload(pictures, Picture.Gender.FEMALE);
		// Reads the profile back, including the ids the tests use later.
		UpdateClientInfoRequest info = new UpdateClientInfoRequest(main, any());
		send(info);
		return info.getResultClientInfo().getProfile();
	}

	private void upload(int count, Picture.Gender gender) {
		// One request at a time: send() waits for each upload before the next is built.
		for (int i = 0; i < count; i++) {
			UploadPictureRequest upload = new UploadPictureRequest(main, ok());
			upload.setSource(Picture.Source.GALLERY);
			upload.setGender(gender);
			upload.setPictureBase64(jpeg());
			send(upload);
		}
	}

	private UploadVerificationRequest verification() {
		UploadVerificationRequest request = new UploadVerificationRequest(main, ok());
		request.setPictureBase64(jpeg());
		return request;
	}

	/**
	 * Loads the profile of the given device and lists its picture ids in the order the profile
	 * returns them.
	 */
	private List<String> pictures(String deviceId) {
		LoadProfileRequest request = new LoadProfileRequest(main, any());
		request.setDeviceId(deviceId);
		send(request);
		List<String> ids = new ArrayList<>();
		for (Picture picture : request.getResultProfile().getPictures()) {
			ids.add(picture.getId());
		}
		return ids;
	}

	private void rate(String pictureId, int value) {
		AddRatingRequest request = new AddRatingRequest(main, any());
		request.setPictureId(pictureId);
		request.setUserRating(value);
		// Each rating is sent for a single picture with no gender.
		request.setPictureCount(1);
		request.setGender(Picture.Gender.UNDEFINED);
		send(request);
	}

	private void comment(String pictureId, String text) {
		AddCommentRequest request = new AddCommentRequest(main, any());
		request.setPictureId(pictureId);
		request.setText(text);
		send(request);
	}

	private void follow(String deviceId) {
		AddFollowRequest request = new AddFollowRequest(main, ok());
		request.setDeviceId(deviceId);
		send(request);
	}

	private static String jpeg() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// An 8×8 black RGB image is encoded as JPEG and then as Base64 text for the upload
			// requests.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			// Image errors become unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	private void send(BaseWebserviceRequest request) {
		request.send();
		// The wait covers every listener created so far, not only this request's.
		waitFor(() -> pending == 0);
	}

	private StatusListener ok() {
		pending++;
		return new StatusListener(null) {
			@Override
			public void onWebserviceSuccess(SimpleStatusRequest request) {
				// Only success is handled, and the status must be SUCCESS.
				assertEquals(SimpleStatusRequest.Status.SUCCESS, request.getResultStatus());
				pending--;
			}

			@Override
			public void webserviceSuccess(SimpleStatusRequest.Status status) {
			}
		};
	}

	@SuppressWarnings("rawtypes")
	private WebserviceListener any() {
		pending++;
		return new WebserviceListener() {
			@Override
			public void onWebserviceSuccess(BaseWebserviceRequest request) {
				pending--;
			}

			@Override
			public void onWebserviceError(BaseWebserviceRequest request, ErrorStatus status, Exception e) {
				// Any error ends the test, with the error status as the message.
				fail(status.name());
			}
		};
	}

	private static Profile profile(long lastSeen, int pictures) {
		// The device id comes from the last-seen date, so two profiles with different dates also
		// differ in id.
		return new Profile(RmpProtobuf.Profile.newBuilder().setUsername("Bert").setDeviceId("d" + lastSeen)
				.setLastSeenDate(lastSeen).setPicCount(pictures).build());
	}

	private static RmpProtobuf.GenericItem.Builder item(RmpProtobuf.GenericItem.Type type) {
		// Callers add the type-specific value, item id or title before build().
		return RmpProtobuf.GenericItem.newBuilder().setType(type).setId(type.name()).setDate(1);
	}

	private ProfileFragment profile(String deviceId, String name) {
		ProfileFragment f = new ProfileFragment();
		Bundle arguments = new Bundle();
		arguments.putString("device_id", deviceId);
		arguments.putString("username", name);
		f.setArguments(arguments);
		main.navigateToDetailFragment(f);
		// Returned only once the view exists and the first load has ended, so callers can read its
		// list and texts.
		waitFor(() -> f.getView() != null && !f.isLoading());
		return f;
	}

	/** Taps the chat button of that profile and confirms. */
	private View chat(String deviceId) {
		// The username argument is left empty.
		View chat = profile(deviceId, "").getView().findViewById(R.id.profile_chat);
		chat.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return chat;
	}

	private Fragment drawer(int row) {
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		// Clicking a drawer row opens its screen; here row 5 leads to the own profile and row 8 to
		// the what's-new screen.
		drawer.performItemClick(null, row, 0);
		return top();
	}

	/** Taps the view, checks the screen it opens, goes back and returns the screen's arguments. */
	private Bundle opens(View view, Class<?> screen) {
		// Rows built on cards are tapped on their card frame; other views are tapped directly.
		View card = view.findViewById(R.id.cards_frame);
		(card != null ? card : view).performClick();
		Fragment f = top();
		assertEquals(screen, f.getClass());
		// Going back puts the calling screen on top again for the next check.
		main.getSupportFragmentManager().popBackStackImmediate();
		return f.getArguments();
	}

	private Fragment top() {
		// Runs the main looper for 300 ms of clock time, so pending fragment transactions are
		// committed before the content fragment is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static View row(DynamicUpdateListFragment<?> f, int position) {
		// A new row view from the adapter, with no view to recycle, so it shows the current item.
		return f.getListAdapter().getView(position, null, f.getList());
	}
}
