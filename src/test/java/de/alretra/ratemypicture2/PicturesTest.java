/*
 * Robolectric tests of adding a picture from the gallery or the camera, the profile form a new
 * user fills in first, the my-pictures list with its statistics, sorting, deleting, reported
 * pictures and comments, and the verification photo. Accounts are switched by clearing the default
 * shared preferences and signing in again. Data is prepared with webservice requests whose
 * listeners any and done put each answered request into replies, and send() sends all of its
 * requests and then waits until each of them is in that set. The gallery and the camera are
 * answered by writing a JPEG file and passing a result to the activity started for it. Helpers
 * read the fragment in the content container and the list rows that follow the header views.
 */
package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AbuseRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddCommentRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddRatingRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddVoteRequest;
import de.alretra.ratemypicture2.webservice.request.impl.EditProfileRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadMyPicturesRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadPicturesRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UploadPictureRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@SuppressWarnings({"rawtypes", "unchecked"})
public class PicturesTest extends AppTestCase {
	// Replaced on each as() call; requests, clicks and lookups all go through the current
	// activity.
	private MainActivity main;
	// Requests answered with success by either listener; send() waits until all of its requests
	// are here.
	private final Set<Object> replies = new HashSet<>();
	// Listener for requests with a full result; any error ends the test.
	private final WebserviceListener any = new WebserviceListener() {
		public void onWebserviceSuccess(BaseWebserviceRequest r) {
			replies.add(r);
		}

		public void onWebserviceError(BaseWebserviceRequest r, WebserviceListener.ErrorStatus s, Exception e) {
			throw new AssertionError(s);
		}
	};
	// Listener for status-only requests; only success is recorded, and the status itself is not
	// checked here.
	private final StatusListener done = new StatusListener(null) {
		public void onWebserviceSuccess(SimpleStatusRequest r) {
			replies.add(r);
		}

		public void onWebserviceError(SimpleStatusRequest r, WebserviceListener.ErrorStatus s, Exception e) {
			throw new AssertionError(s);
		}

		public void webserviceSuccess(SimpleStatusRequest.Status s) {
		}
	};

	/** FileProvider keeps the files folder of the first test in a static cache; each test has its own. */
	@Before
	public void forgetFileProviderRoots() throws Exception {
		// sCache is a private static map of FileProvider, reached by reflection and emptied.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map) cache.get(null)).clear();
	}

	@Test
	public void takeOrPickAPhotoShowsItResized() throws Exception {
		as("Anna");
		openAddPicture();
		click(R.id.addpicture_select_photo);
		// A gallery result naming a file that does not exist yields the bad-gallery toast and
		// leaves the introduction page shown.
		answer(new Intent().setData(Uri.fromFile(new File(main.getCacheDir(), "gone.jpg"))));
		// Only the prefix is compared, because the message is built with an argument.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.addpicture_bad_gallery, "")));
		assertPage(R.id.addpictures_viewflipper, R.id.addpicture_view_introduction);

		click(R.id.addpicture_select_photo);
		// A 600×1000 photo is shrunk so its longer side is 800: 1000 becomes 800, and 600 × 0.8 =
		// 480.
		pick(600, 1000);
		assertPage(R.id.addpictures_viewflipper, R.id.addpicture_view_upload);
		assertPreview(R.id.addpicture_preview, 480, 800);

		// Going back and in again makes the camera start on a new screen.
		main.onBackPressed();
		openAddPicture();
		click(R.id.addpicture_take_photo);
		// 1600×1200 at half scale gives 800×600, the same limit of 800 on the longer side.
		camera(1600, 1200);
		assertPreview(R.id.addpicture_preview, 800, 600);
	}

	@Test
	public void aNewUserSavesTheProfileFrameThenThePictureUploads() throws Exception {
		as("Ben");
		waitFor(() -> main.getClientInfo() != null);
		openAddPicture();
		click(R.id.addpicture_select_photo);
		pick(600, 800);
		// A user without a profile sees the profile form on the add-picture screen.
		assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.edit_profile_frame).getVisibility());
		// Each save() expects one error toast, checked in this order: gender first, then the
		// username's length, a blocked word, the location, and finally an overlong name.
		save("Ben", "", R.string.edit_profile_choose_gender);
		// Choosing male clears the gender error for the remaining saves.
		click(R.id.edit_profile_gender_male);
		save("Be", "", R.string.edit_profile_username_too_short);
		save("Bastard Ben", "", R.string.edit_profile_username_blocked);
		save("Ben", "B3rl1n", R.string.edit_profile_location_invalid);
		save("Benjamin Maximilian Berg", "", R.string.edit_profile_invalid);
		// A toast id of 0 means no error is expected: the profile is saved and the upload goes on.
		save("Ben", "Berlin", 0);
		waitFor(() -> page(R.id.addpictures_viewflipper) == R.id.addpicture_view_success);
		waitFor(() -> main.getClientInfo().getProfile().getGender() == Picture.Gender.MALE);
		assertEquals("Ben Berlin", main.getClientInfo().getProfile().getUsername() + " "
				+ main.getClientInfo().getProfile().getLocation());
		// The uploaded picture takes the gender saved in the form.
		assertEquals(Picture.Gender.MALE, myPictures("id").get(0).getGender());
	}

	@Test
	public void anUploadIsInMyPicturesAndOthersCanRateIt() throws Exception {
		account("Cleo", Picture.Gender.FEMALE);
		openAddPicture();
		// With a profile already saved, the form stays hidden.
		assertEquals(View.GONE, shown().getView().findViewById(R.id.edit_profile_frame).getVisibility());
		click(R.id.addpicture_select_photo);
		pick(600, 800);
		click(R.id.addpicture_submit);
		waitFor(() -> page(R.id.addpictures_viewflipper) == R.id.addpicture_view_success);
		click(R.id.addpicture_view_profile);
		click(R.id.my_profile_pictures_more);
		waitFor(() -> count() == 1);
		// The id of Cleo's only picture, used to find it as another user.
		String id = item(0).getId();

		account("Dan", Picture.Gender.MALE);
		// Dan asks for female pictures, and Cleo's must come first.
		LoadPicturesRequest load = new LoadPicturesRequest(main, any);
		load.setGender(Picture.Gender.FEMALE);
		load.setPictureCount(5);
		send(load);
		assertEquals(id, load.getResultPictures().get(0).getId());
		rate(id, 7);

		// over the stand-in's daily quota of 30 the upload is refused, and the app says so
		uploads(30, Picture.Gender.MALE);
		openAddPicture();
		click(R.id.addpicture_select_photo);
		pick(600, 800);
		click(R.id.addpicture_submit);
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.addpicture_upload_error)));
		assertPage(R.id.addpictures_viewflipper, R.id.addpicture_view_upload);
		// Resets the recorded toasts, so the next wait needs a new toast.
		ShadowToast.reset();
		// With the server stopped, the upload ends in the same error toast.
		server.stop();
		click(R.id.addpicture_submit);
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.addpicture_upload_error)));
	}

	@Test
	public void myPicturesShowTheStatisticsAndLoadOlderPages() {
		account("Ann", Picture.Gender.FEMALE);
		// The first of the 21 returned pictures; the remaining 20 make up the rest of the list.
		String mine = uploads(21, Picture.Gender.FEMALE).get(0).getId();
		account("Bea", Picture.Gender.FEMALE);
		// Bea's 20 pictures serve as opponents; Bea then rates Ann's picture 4 and Carl rates it
		// 11.
		List<Picture> duel = uploads(20, Picture.Gender.FEMALE);
		rate(mine, 4);
		account("Carl", Picture.Gender.MALE);
		rate(mine, 11);
		// Carl's two votes: Ann's picture wins the first and loses the second, so it has 2 votes
		// with 1 win, shown as 50 %.
		send(vote(mine, duel.get(0).getId()), vote(duel.get(1).getId(), mine));
		again("Ann");
		AddVoteRequest[] votes = new AddVoteRequest[180];
		// Ann votes on pairs of Bea's pictures in order (0,1), (0,2) … until k reaches 180: 19 +
		// 18 + … + 10 = 145 pairs for i up to 9, then 9, 8, 7, 6 and 5 more for i = 10 to 14.
		for (int i = 0, k = 0; k < 180; i++) {
			for (int j = i + 1; j < 20 && k < 180; j++) {
				votes[k++] = vote(duel.get(i).getId(), duel.get(j).getId());
			}
		}
		// All 180 votes are sent before the wait, so they may be answered in any order.
		send(votes);
		main.updateClientInfo();
		// The client info must count all 180 of Ann's votes before the list opens.
		waitFor(() -> main.getClientInfo().getProfile().getVersusCount() == 180);

		openMyPictures();
		// The first page shows 20 of the 21 pictures.
		waitFor(() -> count() == 20);
		View row = row(0);
		assertEquals(mine, item(0).getId());
		assertEquals(main.getString(R.string.ratings_average, 7f), text(row, R.id.mypictures_average));
		assertEquals(main.getString(R.string.ratings_average_men, 10f), text(row, R.id.mypictures_average_male));
		assertEquals(main.getString(R.string.ratings_average_women, 4f), text(row, R.id.mypictures_average_female));
		assertEquals(main.getString(R.string.rating_distribution, 2), text(row, R.id.mypictures_rating_distribution));
		assertEquals(Arrays.asList(0, 0, 0, 1, 0, 0, 0, 0, 0, 1), item(0).getRatingData());
		assertEquals("1", text(row, R.id.mypictures_favs));
		assertEquals("50 %", text(row, R.id.mypictures_versus_score));
		assertEquals(main.getString(R.string.my_pics_versus_count, 2), text(row, R.id.mypictures_versus_count));
		assertEquals(View.GONE, row.findViewById(R.id.mypictures_versus_more_votes).getVisibility());

		// Scrolling to the last row and running delayed work loads the older page with the 21st
		// picture.
		list().setSelection(list().getCount() - 1);
		later();
		waitFor(() -> count() == 21);
	}

	@Test
	public void sortingFollowsTheOrderOfTheStandIn() {
		account("Dora", Picture.Gender.MALE);
		List<Picture> p = uploads(3, Picture.Gender.MALE);
		account("Emil", Picture.Gender.FEMALE);
		// Emil rates the three pictures 11, 9 and 2 from the last listed to the first, and
		// comments on the middle one.
		rate(p.get(2).getId(), 11);
		rate(p.get(1).getId(), 9);
		rate(p.get(0).getId(), 2);
		comment(p.get(1).getId());
		again("Dora");
		openMyPictures();
		// Each row holds the position clicked in the sort dialog, then the indices into p of the
		// expected first, second and third pictures.
		int[][] orders = {{2, 2, 1, 0}, {3, 2, 0, 1}, {1, 1, 0, 2}, {0, 0, 1, 2}};
		for (int[] o : orders) {
			shown().onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(o[0]);
			waitFor(() -> ids().equals(Arrays.asList(p.get(o[1]).getId(), p.get(o[2]).getId(), p.get(o[3]).getId())));
		}
	}

	@Test
	public void deletingTheProfilePictureUpdatesTheClientInfo() {
		account("Finn", Picture.Gender.MALE);
		List<Picture> p = uploads(2, Picture.Gender.MALE);
		main.updateClientInfo();
		// The second picture in the returned list must be the profile picture before the delete.
		waitFor(() -> p.get(1).getId().equals(main.getClientInfo().getProfile().getProfilePictureId()));
		openMyPictures();
		waitFor(() -> count() == 2);
		// Long-pressing the second row (header count plus one) selects the profile picture and
		// starts the action mode.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, list().getHeaderViewsCount() + 1, 0);
		list().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
		// The delete entry is searched for in the window's view tree, where the action mode shows
		// it.
		find(main.getWindow().getDecorView(), R.id.menu_delete).performClick();
		waitFor(() -> main.getString(R.string.my_pictures_delete_successful).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(p.get(0).getId(), item(0).getId());
		assertEquals(1, count());
		// The remaining picture takes over as profile picture in the client info.
		waitFor(() -> p.get(0).getId().equals(main.getClientInfo().getProfile().getProfilePictureId()));
		assertEquals(1, myPictures("id").size());
	}

	@Test
	public void reportedPicturesAreBlockedAndLaterUploadsWaitForReview() {
		account("Gus", Picture.Gender.MALE);
		String id = uploads(1, Picture.Gender.MALE).get(0).getId();
		// Three different users report the same picture.
		for (String name : new String[] {"Hal", "Ida", "Jon"}) {
			as(name);
			AbuseRequest r = new AbuseRequest(main, done);
			r.setPictureId(id);
			r.setReason("nudity");
			send(r);
		}
		again("Gus");
		uploads(1, Picture.Gender.MALE);
		openMyPictures();
		waitFor(() -> count() == 2);
		// The new picture waits for a decision, so its row shows neither the comments button nor
		// the why-blocked button.
		assertEquals(Picture.Status.WAITING_FOR_REVIEW, item(0).getStatus());
		assertTrue(row(0).findViewById(R.id.mypictures_comments) == null && row(0).findViewById(R.id.mypictures_whyblocked) == null);
		// The reported picture's row offers why-blocked, which opens a dialog with that title.
		row(1).findViewById(R.id.mypictures_whyblocked).performClick();
		assertEquals(main.getString(R.string.whyblocked_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void openingTheCommentsMarksThemSeenAndThePictureOpensLarge() {
		account("Kai", Picture.Gender.MALE);
		// The first listed of Kai's two pictures is the one that gets Lea's comment.
		String id = uploads(2, Picture.Gender.MALE).get(0).getId();
		account("Lea", Picture.Gender.FEMALE);
		comment(id);
		again("Kai");
		openMyPictures();
		waitFor(() -> count() == 2);
		// Row 0 carries the unseen-comment icon; row 1 has the plain one.
		assertEquals(R.drawable.ic_button_comment, icon(1));
		assertEquals(R.drawable.ic_button_comment_unseen, icon(0));
		row(0).findViewById(R.id.mypictures_comments).performClick();
		idle();
		CommentsFragment fragment = (CommentsFragment) shown();
		assertEquals(id, fragment.getArguments().getString("picture_id"));
		// The comments screen loads Lea's one comment.
		waitFor(() -> fragment.getListAdapter().getCount() == 1);
		main.onBackPressed();
		// After going back, a refresh reloads the list so the seen state comes from the server.
		shown().onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> count() == 2);
		assertEquals(R.drawable.ic_button_comment, icon(0));

		// Tapping the picture starts the picture activity, with the picture id as an extra.
		row(0).findViewById(R.id.mypictures_picture).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PictureDialog.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("picture_id"));
	}

	@Test
	public void theVerificationShowsThePersonalCode() {
		as("Max");
		waitFor(() -> main.getClientInfo() != null);
		openVerification();
		// The code is read from the client info and must appear in the description as rendered
		// from HTML.
		int code = main.getClientInfo().getProfile().getVerificationCode();
		assertEquals(Html.fromHtml(main.getString(R.string.verification_description, code)).toString(),
				text(shown().getView(), R.id.verification_description));
	}

	@Test
	public void aVerificationPhotoCanBeRetakenAndSubmittedForReview() throws Exception {
		as("Nora");
		openVerification();
		click(R.id.verification_take_photo);
		camera(1600, 1200);
		assertPage(R.id.verification_viewflipper, R.id.verification_view_upload);
		// The verification preview allows a longer side of 1000, so 1600×1200 becomes 1000×750.
		assertPreview(R.id.verification_preview, 1000, 750);
		click(R.id.verification_take_photo2);
		// A camera answer with no file written yields the bad-gallery toast.
		answer(null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.addpicture_bad_gallery, "")));
		click(R.id.verification_take_photo2);
		camera(900, 1200);
		// A portrait photo of 900×1200 gives 750×1000.
		assertPreview(R.id.verification_preview, 750, 1000);
		click(R.id.verification_submit);
		waitFor(() -> page(R.id.verification_viewflipper) == R.id.verification_view_success);
		openMyProfile();
		waitFor(() -> main.getString(R.string.verification_status_pending).equals(text(shown().getView(), R.id.my_profile_verification_status)));
		// Once submitted, the verify button disappears from the profile.
		assertEquals(View.GONE, shown().getView().findViewById(R.id.my_profile_verify).getVisibility());
	}

	// ---------------------------------------------------------------- helpers

	/** Signs in as name, switching accounts the way the settings' "switch account" does. */
	private void as(String name) {
		// All default preferences are cleared before each sign-in; the lower-cased name forms the
		// email.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		main = signIn(name.toLowerCase() + "@example.org", name, R.id.login_google);
	}

	private void again(String name) {
		as(name);
		// Waits until the client info names this user, so data from the previous account is not
		// read.
		waitFor(() -> main.getClientInfo() != null && name.equals(main.getClientInfo().getProfile().getUsername()));
	}

	/** A new account with a profile (username name, gender g). */
	private void account(String name, Picture.Gender g) {
		as(name);
		EditProfileRequest r = new EditProfileRequest(main, any);
		r.setUsername(name);
		r.setGender(g);
		// An empty location is sent.
		r.setLocation("");
		send(r);
		// an older reply may land last: ask again until the new profile shows
		Object[] seen = {null};
		// seen holds the last client info object checked. A new update is requested only when a
		// different object has arrived, so while the info is null, which equals the initial null,
		// none is sent.
		waitFor(() -> {
			Object info = main.getClientInfo();
			if (info != null && name.equals(main.getClientInfo().getProfile().getUsername())) {
				return true;
			}
			if (info != seen[0]) {
				seen[0] = info;
				main.updateClientInfo();
			}
			return false;
		});
	}

	private void send(BaseWebserviceRequest... requests) {
		for (BaseWebserviceRequest r : requests) {
			// All requests go out before any wait, so they run side by side.
			r.send();
		}
		// The same request objects are looked up in replies.
		waitFor(() -> replies.containsAll(Arrays.asList(requests)));
	}

	/** Uploads n pictures and returns the first page of my pictures, newest first. */
	private List<Picture> uploads(int n, Picture.Gender g) {
		UploadPictureRequest[] r = new UploadPictureRequest[n];
		for (int i = 0; i < n; i++) {
			r[i] = new UploadPictureRequest(main, done);
			r[i].setSource(Picture.Source.GALLERY);
			r[i].setGender(g);
			// Every upload is a blank 8×8 bitmap encoded by the Picture helper.
			r[i].setPictureBase64(Picture.getPictureBase64(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		}
		send(r);
		return myPictures("id");
	}

	private List<Picture> myPictures(String order) {
		LoadMyPicturesRequest l = new LoadMyPicturesRequest(main, any);
		l.setOrder(order);
		send(l);
		return l.getResultPictures();
	}

	private void rate(String id, int rating) {
		AddRatingRequest r = new AddRatingRequest(main, any);
		r.setPictureId(id);
		r.setUserRating(rating);
		r.setGender(Picture.Gender.UNDEFINED);
		send(r);
		// The rating status is asserted here because any does not check it.
		assertEquals(SimpleStatusRequest.Status.SUCCESS, r.getResultStatus());
	}

	private void comment(String id) {
		AddCommentRequest r = new AddCommentRequest(main, any);
		r.setPictureId(id);
		r.setText("Nice");
		send(r);
	}

	private AddVoteRequest vote(String winner, String loser) {
		AddVoteRequest r = new AddVoteRequest(main, any);
		r.setWinnerPictureId(winner);
		r.setLoserPictureId(loser);
		// Votes are cast in the female category, matching Bea's pictures.
		r.setGender(Picture.Gender.FEMALE);
		return r;
	}

	private void click(int id) {
		shown().getView().findViewById(id).performClick();
		// Each click is followed by idle(), so the resulting screen is in place before the next
		// lookup.
		idle();
	}

	private Fragment shown() {
		// No looper time is run here; click() and the waits let pending work finish first.
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private void openMyProfile() {
		((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 5, 5);
		later();
	}

	private void openAddPicture() {
		openMyProfile();
		click(R.id.my_profile_pictures_add);
		assertTrue(shown() instanceof AddPictureFragment);
	}

	private void openMyPictures() {
		openMyProfile();
		click(R.id.my_profile_pictures_more);
		assertTrue(shown() instanceof MyPicturesFragment);
	}

	private void openVerification() {
		openMyProfile();
		// The verify button is used only once the profile shows the unverified status.
		waitFor(() -> main.getString(R.string.verification_status_unverified).equals(text(shown().getView(), R.id.my_profile_verification_status)));
		click(R.id.my_profile_verify);
		assertTrue(shown() instanceof VerificationFragment);
	}

	private void save(String username, String location, int toast) {
		((TextView) shown().getView().findViewById(R.id.edit_profile_username)).setText(username);
		((TextView) shown().getView().findViewById(R.id.edit_profile_location)).setText(location);
		// The form is saved through the add-picture submit button, which also starts the upload
		// once the form passes.
		click(R.id.addpicture_submit);
		if (toast != 0) {
			waitFor(() -> main.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	private static File photo(File file, int w, int h) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank bitmap of the given size, written as JPEG at quality 90; only its size
			// matters to the preview checks.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Answers the activity that the chooser started last. */
	private void answer(Intent data) {
		// Takes the pending result request off the activity's queue, so each call answers a new
		// one.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
		idle();
	}

	/** The gallery hands over a photo. */
	private void pick(int w, int h) throws IOException {
		// Written to the cache directory and handed over as a file Uri.
		answer(new Intent().setData(Uri.fromFile(photo(new File(main.getCacheDir(), "pick.jpg"), w, h))));
	}

	/** The camera writes a photo to the file that the chooser gave it. */
	private void camera(int w, int h) throws IOException {
		// peek leaves the camera request queued so answer() can still take it; the file goes into
		// the imagechooser folder of the files directory, named after the last segment of the
		// output Uri.
		Uri out = shadowOf(main).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		photo(new File(main.getFilesDir(), "imagechooser/" + out.getLastPathSegment()), w, h);
		answer(null);
	}

	private void assertPreview(int id, int w, int h) {
		Bitmap b = ((BitmapDrawable) ((ImageView) shown().getView().findViewById(id)).getDrawable()).getBitmap();
		// Width and height are compared as one string, so a mismatch shows both.
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
	}

	private int page(int flipper) {
		return ((ViewFlipper) shown().getView().findViewById(flipper)).getCurrentView().getId();
	}

	private void assertPage(int flipper, int id) {
		assertEquals(id, page(flipper));
	}

	private ListView list() {
		return shown().getView().findViewById(R.id.dynamic_list);
	}

	private int count() {
		// Counts data rows only: header and footer views are excluded.
		return list().getCount() - list().getHeaderViewsCount() - list().getFooterViewsCount();
	}

	private Picture item(int i) {
		// List positions include the headers, so item i sits after them.
		return (Picture) list().getItemAtPosition(list().getHeaderViewsCount() + i);
	}

	private List<String> ids() {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < count(); i++) {
			ids.add(item(i).getId());
		}
		return ids;
	}

	private View row(int i) {
		// A new row from the adapter, at the same header offset as item().
		return list().getAdapter().getView(list().getHeaderViewsCount() + i, null, list());
	}

	/** The comment button's icon of a row. */
	private int icon(int i) {
		TextView comments = row(i).findViewById(R.id.mypictures_comments);
		// Index 0 is the left drawable; its resource id tells seen comments from unseen ones.
		return shadowOf(comments.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	/** The action mode's menu entry with the given id. */
	private static View find(View v, int itemId) {
		// Depth-first search through the view tree; returns null when no action menu item has that
		// id.
		if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == itemId) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), itemId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
