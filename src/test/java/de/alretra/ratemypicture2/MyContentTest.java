/*
 * Robolectric tests of the signed-in user's own-content screens, run against the webservice that
 * AppTestCase provides. Each test first builds server state by sending requests straight from
 * helper methods, such as upload, comment, rate and name, which wait for the reply through Reply
 * and await. It then signs in as the account under test with as(), opens screens through drawer
 * rows or profile links, and checks the views that the adapters build. Clearing the default shared
 * preferences in as() keeps one account's stored state from showing up under the next account.
 */
package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.alretra.ratemypicture2.container.Comment;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.views.CheckableImageView;
import de.alretra.ratemypicture2.webservice.ErrorStatusHandler;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddCommentRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddRatingRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeSettingsRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeUsernameRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadCommentsRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadPicturesRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadProfilePicturesRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UploadPictureRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MyContentTest extends AppTestCase {

	@Test
	public void latestRatingsShowRaterRatingHeartAndOpenTheRater() throws Exception {
		// Anna uploads two pictures so that Ben has two to rate.
		MainActivity main = as("anna");
		upload(main);
		upload(main);
		main = as("ben");
		// Ben's profile id is kept so that the arguments of the rater screen opened at the end can
		// be checked against it.
		String ben = main.getClientInfo().getProfile().getId();
		name(main, "ben");
		List<Picture> pics = pictures(main);
		rate(main, pics.get(0), 7);
		// Ben changes his settings between the two ratings, so the rating of 7 is sent before the
		// change and the rating of 11 after it.
		Reply<ChangeSettingsRequest> off = new Reply<>();
		ChangeSettingsRequest settings = new ChangeSettingsRequest(main, off);
		settings.setGenderLimitation("BOTH");
		settings.send();
		await(off);
		rate(main, pics.get(1), 11);
		main = as("anna");
		// Anna sees the rating badge on drawer row 5 before she opens that screen.
		assertEquals(View.VISIBLE, drawerRow(main, 5).findViewById(R.id.draweritem_notify_rating).getVisibility());
		MyProfileFragment profile = (MyProfileFragment) open(main, 5);
		// Waits until the "more" link is shown on the profile screen before clicking it.
		waitFor(() -> profile.getView().findViewById(R.id.my_profile_ratings_more).isShown());
		profile.getView().findViewById(R.id.my_profile_ratings_more).performClick();
		idle();
		LatestRatingsFragment latest = (LatestRatingsFragment) current(main);
		// Row 0 holds the later rating of 11, which shows Ben's name and a heart instead of a
		// number, and row 1 holds the earlier rating of 7.
		waitFor(() -> latest.getListItems().size() == 2);
		ListView list = latest.getList();
		View heart = latest.getListAdapter().getView(0, null, list);
		View seven = latest.getListAdapter().getView(1, null, list);
		assertEquals("ben", text(heart, R.id.ratings_username));
		assertEquals(View.VISIBLE, heart.findViewById(R.id.ratings_heart).getVisibility());
		assertEquals(View.GONE, heart.findViewById(R.id.ratings_rating).getVisibility());
		assertEquals("7", text(seven, R.id.ratings_rating));
		// rated with the default, anonymous, before ben turned it off
		assertEquals("", text(seven, R.id.ratings_username));
		assertEquals(View.GONE, seven.findViewById(R.id.ratings_heart).getVisibility());
		assertFalse(text(seven, R.id.ratings_date).isEmpty());
		// The URI that the image loader has assigned to the row's picture names the first rated
		// picture.
		assertTrue(loading(seven, R.id.ratings_picture).contains(pics.get(0).getId()));
		// Once the ratings list has been opened, the refreshed client info no longer shows the
		// rating badge.
		refresh(main);
		assertEquals(View.GONE, drawerRow(main, 5).findViewById(R.id.draweritem_notify_rating).getVisibility());
		// The header count is added so that adapter row 0, the heart row, is the one clicked; it
		// opens Ben's profile with his device id and username as arguments.
		list.performItemClick(heart, list.getHeaderViewsCount(), 0);
		idle();
		assertEquals(ben, current(main).getArguments().getString("device_id"));
		assertEquals("ben", current(main).getArguments().getString("username"));
	}

	@Test
	public void myCommentsShowTextCountsAndPictureAndOpenTheThread() throws Exception {
		MainActivity main = as("anna");
		upload(main);
		String pic = myPictures(main).get(0).getId();
		// Anna comments twice on her own picture and Ben comments once, giving the thread three
		// comments.
		comment(main, pic, "one");
		comment(main, pic, "two");
		comment(as("ben"), pic, "nice");
		main = as("anna");
		// Row 0 is Anna's latest comment, "two", with one earlier comment of hers and one later
		// comment, Ben's, counted around it.
		MyCommentsFragment mine = myComments(main);
		View row = mine.getListAdapter().getView(0, null, mine.getList());
		assertEquals("two", text(row, R.id.comments_list_text));
		assertEquals(main.getString(R.string.my_comments_previous_comments, 1), text(row, R.id.my_comments_previous_comments));
		assertEquals(main.getString(R.string.my_comments_subsequent, 1), text(row, R.id.my_comments_subsequent));
		assertTrue(loading(row, R.id.mypictures_picture).contains(pic));
		// Tapping the picture starts PictureDialog for that picture rather than opening a
		// fragment.
		row.findViewById(R.id.mypictures_picture).performClick();
		Intent large = shadowOf(main).getNextStartedActivity();
		assertEquals(PictureDialog.class.getName(), large.getComponent().getClassName());
		assertEquals(pic, large.getStringExtra("picture_id"));
		// Tapping the card opens the whole thread, in which Ben's comment comes third.
		row.findViewById(R.id.cards_frame).performClick();
		idle();
		CommentsFragment thread = (CommentsFragment) current(main);
		waitFor(() -> thread.getListItems().size() == 3);
		assertEquals("nice", thread.getListItems().get(2).getText());
	}

	@Test
	public void deletingMyCommentRemovesItFromTheThread() throws Exception {
		MainActivity main = as("anna");
		upload(main);
		String pic = myPictures(main).get(0).getId();
		comment(main, pic, "oops");
		MyCommentsFragment mine = myComments(main);
		ListView list = mine.getList();
		// A long click on the first adapter row, offset by the header count, starts the selection,
		// and the ACTION_UP event that follows ends the touch.
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
		// Deletes through the action menu found on the decor view.
		actionMenu(main.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.menu_delete, 0);
		// The row leaves the list before the toast for the server's answer is awaited.
		assertTrue(mine.getListItems().isEmpty());
		waitFor(() -> main.getString(R.string.comment_deleted).equals(ShadowToast.getTextOfLatestToast()));
		// Reloading the thread shows that the comment is still there, now with status DELETED and
		// empty text.
		Reply<LoadCommentsRequest> reply = new Reply<>();
		LoadCommentsRequest r = new LoadCommentsRequest(main, reply);
		r.setPictureId(pic);
		r.send();
		Comment gone = await(reply).getResultComments().get(0);
		assertEquals(Comment.Status.DELETED, gone.getStatus());
		assertEquals("", gone.getText());
	}

	@Test
	public void editProfileFromTheDrawerHeaderSavesAndShowsTheNewName() {
		MainActivity main = as("anna");
		// Tapping the drawer header background opens the edit-profile form.
		main.findViewById(R.id.drawer_header_background).performClick();
		later();
		View form = current(main).getView();
		type(form, R.id.edit_profile_username, "Anna B");
		form.findViewById(R.id.edit_profile_gender_female).performClick();
		type(form, R.id.edit_profile_location, "Berlin");
		assertEquals(main.getString(R.string.edit_profile_saved), save(form));
		// The new name reaches the drawer header only after the save has gone through, so the test
		// waits for it.
		waitFor(() -> "Anna B".equals(text(main.findViewById(R.id.drawer_header), R.id.drawer_header_username)));
		assertEquals("Berlin", main.getClientInfo().getProfile().getLocation());
		assertEquals(Picture.Gender.FEMALE, main.getClientInfo().getProfile().getGender());
	}

	@Test
	public void editProfileRejectionsGetTheirMessages() {
		// Ben takes the name "ben" first, so "Ben", which differs only in case, is expected to be
		// rejected.
		name(as("ben"), "ben");
		MainActivity main = as("anna");
		open(main, 5).getView().findViewById(R.id.my_profile_edit).performClick();
		idle();
		View form = current(main).getView();
		type(form, R.id.edit_profile_username, "anna");
		// Saving without a gender gives the choose-gender message even though the username is
		// valid.
		assertEquals(main.getString(R.string.edit_profile_choose_gender), save(form));
		form.findViewById(R.id.edit_profile_gender_female).performClick();
		// Each row holds a username, a location and the name of the string resource for the
		// expected toast; for example, "an" with an empty location expects
		// edit_profile_username_too_short.
		String[][] cases = {{"an", "", "edit_profile_username_too_short"}, {"shithead", "", "edit_profile_username_blocked"},
				{"Ben", "", "edit_profile_username_blocked"}, {"anna", "Room 101", "edit_profile_location_invalid"},
				{"anna", "Rome", "edit_profile_saved"}};
		for (String[] c : cases) {
			type(form, R.id.edit_profile_username, c[0]);
			type(form, R.id.edit_profile_location, c[1]);
			// The resource is looked up by name, and the username serves as the assertion message
			// so that a failure names its case.
			assertEquals(c[0], main.getString(main.getResources().getIdentifier(c[2], "string", main.getPackageName())), save(form));
		}
		// Once the female save has succeeded, switching to male is refused.
		form.findViewById(R.id.edit_profile_gender_male).performClick();
		assertEquals(main.getString(R.string.edit_profile_gender_change_forbidden), save(form));
	}

	@Test
	public void chosenProfilePictureIsSavedAndCancelChangesNothing() throws Exception {
		MainActivity main = as("anna");
		upload(main);
		upload(main);
		List<Picture> mine = myPictures(main);
		refresh(main);
		// After two uploads the profile picture is the picture at index 1 of the own-pictures
		// list.
		assertEquals(mine.get(1).getId(), main.getClientInfo().getProfile().getProfilePictureId());
		open(main, 5).getView().findViewById(R.id.my_profile_edit).performClick();
		idle();
		EditProfileFragment edit = (EditProfileFragment) current(main);
		GridView grid = pictureGrid(main, edit);
		View save = ((View) grid.getParent().getParent()).findViewById(R.id.profile_picture_save);
		// Save stays disabled until a picture has been picked.
		assertFalse(save.isEnabled());
		CheckableImageView first = (CheckableImageView) grid.getChildAt(0).findViewById(R.id.list_item_picture);
		CheckableImageView second = (CheckableImageView) grid.getChildAt(1).findViewById(R.id.list_item_picture);
		// Clicking the first picture after the second unchecks the second, so only one can be
		// chosen.
		second.performClick();
		first.performClick();
		assertTrue(first.isChecked());
		assertFalse(second.isChecked());
		save.performClick();
		// Saving sends the choice, and the dialog is gone once the profile shows the new id.
		waitFor(() -> mine.get(0).getId().equals(main.getClientInfo().getProfile().getProfilePictureId()));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("profilepicturedialog"));
		// The dialog is opened again, the second picture is picked and then cancelled, and the
		// refreshed profile still holds the first picture.
		grid = pictureGrid(main, edit);
		grid.getChildAt(1).findViewById(R.id.list_item_picture).performClick();
		((View) grid.getParent().getParent()).findViewById(R.id.profile_picture_cancel).performClick();
		idle();
		assertNull(main.getSupportFragmentManager().findFragmentByTag("profilepicturedialog"));
		refresh(main);
		assertEquals(mine.get(0).getId(), main.getClientInfo().getProfile().getProfilePictureId());
	}

	@Test
	public void usernamePromptBeforeTheFirstCommentThenTheCommentIsSent() {
		MainActivity main = as("anna");
		// Drawer row 7 opens the public chat as a CommentsFragment.
		CommentsFragment chat = (CommentsFragment) open(main, 7);
		waitFor(() -> !chat.isLoading());
		type(chat.getView(), R.id.message_write_text, "hello all");
		// Anna has no username yet, so pressing send shows the username dialog instead of posting.
		chat.getView().findViewById(R.id.message_write_send).performClick();
		idle();
		DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("usernamedialog");
		assertTrue(prompt.getShowsDialog());
		type(prompt.getView(), R.id.edit_profile_username, "anna");
		// Saving a name both closes the dialog and sends the message that was held back, which
		// then shows under the new name.
		prompt.getView().findViewById(R.id.edit_profile_save).performClick();
		waitFor(() -> chat.getListItems().size() == 1);
		assertEquals("hello all", chat.getListItems().get(0).getText());
		assertEquals("anna", chat.getListItems().get(0).getUsername());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("usernamedialog"));
	}

	// ---- helpers

	private MainActivity as(String name) {
		// Clearing the stored preferences keeps the previous account's state from carrying over
		// into this sign-in.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		MainActivity main = signIn(name + "@example.org", name, R.id.login_google);
		// the client info cached for the previous account shows until this one's arrives
		refresh(main);
		return main;
	}

	/**
	 * Builds a fresh row from the adapter rather than reading the one on screen, so it reflects
	 * the adapter's state at the time of the call.
	 */
	private View drawerRow(MainActivity main, int row) {
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		return drawer.getAdapter().getView(row, null, drawer);
	}

	/**
	 * Clicks a drawer row, lets pending work run, and returns whichever fragment is then current.
	 */
	private Fragment open(MainActivity main, int row) {
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		drawer.performItemClick(drawerRow(main, row), row, row);
		later();
		return current(main);
	}

	/**
	 * Opens My comments through the profile screen's link and returns once the list has finished
	 * loading.
	 */
	private MyCommentsFragment myComments(MainActivity main) {
		MyProfileFragment profile = (MyProfileFragment) open(main, 5);
		profile.getView().findViewById(R.id.my_profile_comments).performClick();
		idle();
		MyCommentsFragment mine = (MyCommentsFragment) current(main);
		waitFor(() -> !mine.isLoading());
		return mine;
	}

	/**
	 * Sets the text directly on the view, with no key events.
	 */
	private static void type(View form, int id, String text) {
		((TextView) form.findViewById(id)).setText(text);
	}

	/** Clicks save and returns the toast it ends with. */
	private String save(View form) {
		// The toasts are reset so that the latest toast can only come from this click.
		ShadowToast.reset();
		View save = form.findViewById(R.id.edit_profile_save);
		save.performClick();
		// The wait relies on the save button becoming enabled again once the request has ended.
		waitFor(save::isEnabled);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Opens the profile-picture dialog and waits until its grid has two children, matching the two
	 * uploads in the test that uses it.
	 */
	private GridView pictureGrid(MainActivity main, EditProfileFragment edit) {
		edit.getView().findViewById(R.id.edit_profile_change_pic).performClick();
		idle();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("profilepicturedialog");
		GridView grid = (GridView) dialog.getView().findViewById(R.id.profile_picture_list);
		waitFor(() -> grid.getChildCount() == 2);
		return grid;
	}

	/**
	 * Returns the URI that the image loader currently has queued or shown for that image view.
	 */
	private static String loading(View row, int id) {
		return ImageLoader.getInstance().getLoadingUriForView((ImageView) row.findViewById(id));
	}

	/**
	 * Changes the username through the webservice and fails unless the status is SUCCESS.
	 */
	private void name(Activity a, String name) {
		Reply<ChangeUsernameRequest> reply = new Reply<>();
		ChangeUsernameRequest r = new ChangeUsernameRequest(a, reply);
		r.setUsername(name);
		r.send();
		assertEquals(SimpleStatusRequest.Status.SUCCESS, await(reply).getResultStatus());
	}

	/**
	 * Posts a comment on the given picture and fails unless the status is SUCCESS.
	 */
	private void comment(Activity a, String pic, String text) {
		Reply<AddCommentRequest> reply = new Reply<>();
		AddCommentRequest r = new AddCommentRequest(a, reply);
		r.setPictureId(pic);
		r.setText(text);
		r.send();
		assertEquals(SimpleStatusRequest.Status.SUCCESS, await(reply).getResultStatus());
	}

	private void upload(Activity a) throws Exception {
		// An 8 by 8 image is encoded as JPEG and then as Base64 to serve as the upload.
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		// A one-element array lets the listener, an inner class, hand the status back to this
		// method.
		final SimpleStatusRequest.Status[] status = {null};
		UploadPictureRequest r = new UploadPictureRequest(a, new StatusListener(new ErrorStatusHandler() {
			public void onWebserviceError(WebserviceListener.ErrorStatus s) {
				// Any webservice error throws, so a failed upload fails the test.
				throw new AssertionError(s);
			}

			public boolean isAttached() {
				return true;
			}
		}) {
			public void webserviceSuccess(SimpleStatusRequest.Status s) {
				status[0] = s;
			}
		});
		r.setSource(Picture.Source.GALLERY);
		r.setGender(Picture.Gender.FEMALE);
		r.setPictureBase64(Base64.getEncoder().encodeToString(out.toByteArray()));
		r.send();
		// Waits until the listener has recorded a status, then requires it to be SUCCESS.
		waitFor(() -> status[0] != null);
		assertEquals(SimpleStatusRequest.Status.SUCCESS, status[0]);
	}

	/**
	 * Loads the signed-in user's own pictures.
	 */
	private List<Picture> myPictures(Activity a) {
		Reply<LoadProfilePicturesRequest> reply = new Reply<>();
		new LoadProfilePicturesRequest(a, reply).send();
		return await(reply).getResultPictures();
	}

	/**
	 * Loads up to 10 pictures of any gender to rate.
	 */
	private List<Picture> pictures(Activity a) {
		Reply<LoadPicturesRequest> reply = new Reply<>();
		LoadPicturesRequest r = new LoadPicturesRequest(a, reply);
		r.setGender(Picture.Gender.UNDEFINED);
		r.setPictureCount(10);
		r.send();
		return await(reply).getResultPictures();
	}

	/**
	 * Sends a rating and waits for the reply without checking its status.
	 */
	private void rate(Activity a, Picture p, int value) {
		Reply<AddRatingRequest> reply = new Reply<>();
		AddRatingRequest r = new AddRatingRequest(a, reply);
		r.setPictureId(p.getId());
		r.setUserRating(value);
		r.setGender(Picture.Gender.UNDEFINED);
		r.send();
		await(reply);
	}
}
