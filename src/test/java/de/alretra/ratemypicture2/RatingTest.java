/*
 * Drives the rating screen end to end against the test server held in server, reading that
 * object's internal collections by reflection through field(). bobUploads creates Bob's account
 * and pictures, then signs the device in as Anna; open() starts MainActivity from the launcher and
 * keeps its controller so counter() can pause, store preferences and resume. Bob's pictures are
 * told apart only by width: upload i is 40 + i pixels wide, so index() recovers i from the bitmap
 * on screen. Most helpers read views of main, so each test must call open or openAndWait first.
 */
package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.views.RmpRatingBar;
import de.alretra.ratemypicture2.views.TouchImageView;
import de.alretra.ratemypicture2.webservice.ErrorStatusHandler;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.EditProfileRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UploadPictureRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RatingTest extends AppTestCase {
	/**
	 * Activity under test, replaced on each open(); helpers such as v, shown and fragment read
	 * from it.
	 */
	private MainActivity main;
	/**
	 * Controller of the activity started by open(), used to pause, resume or destroy it as the
	 * Android lifecycle would.
	 */
	private ActivityController<MainActivity> front;

	/**
	 * Always reports itself attached; any webservice error routed here fails the test with the
	 * status text.
	 */
	private final ErrorStatusHandler attached = new ErrorStatusHandler() {
		@Override
		public void onWebserviceError(WebserviceListener.ErrorStatus status) {
			fail(status.toString());
		}

		@Override
		public boolean isAttached() {
			return true;
		}
	};

	/**
	 * Bob signs in, takes the name Bobby and uploads a picture per letter of genders (F or M); the i-th
	 * is 40 + i pixels wide. Then Anna signs in.
	 */
	private void bobUploads(String genders) {
		MainActivity bob = signIn("bob@example.org", "Bob", R.id.login_google);
		// A one-element array so the anonymous listeners can raise the count: one for the profile
		// edit, then one per successful upload.
		final int[] done = {0};
		EditProfileRequest profile = new EditProfileRequest(bob, new WebserviceListener<EditProfileRequest>() {
			@Override
			public void onWebserviceSuccess(EditProfileRequest request) {
				done[0]++;
			}

			@Override
			public void onWebserviceError(EditProfileRequest request, ErrorStatus status, Exception e) {
				fail(status.toString());
			}
		});
		profile.setUsername("Bobby");
		profile.setGender(Picture.Gender.MALE);
		profile.setLocation("");
		profile.send();
		waitFor(() -> done[0] == 1);
		for (int i = 0; i < genders.length(); i++) {
			UploadPictureRequest request = new UploadPictureRequest(bob, new StatusListener(attached) {
				@Override
				public void webserviceSuccess(SimpleStatusRequest.Status status) {
					assertEquals(SimpleStatusRequest.Status.SUCCESS, status);
					done[0]++;
				}
			});
			request.setSource(Picture.Source.GALLERY);
			request.setGender(genders.charAt(i) == 'F' ? Picture.Gender.FEMALE : Picture.Gender.MALE);
			// The width 40 + i is what index() later turns back into i; the height is the same for
			// every upload.
			request.setPictureBase64(Picture.getPictureBase64(Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888)));
			request.send();
			// Successes expected after upload i: the profile edit plus i + 1 uploads, so i = 0
			// waits for 2 and i = 4 for 6.
			final int sent = i + 2;
			waitFor(() -> done[0] == sent);
		}
		// Sets the account that the Google login click below signs in with, so the device switches
		// from Bob to Anna.
		System.setProperty("gitkit.email", "anna@example.org");
		System.setProperty("gitkit.displayname", "Anna");
		bob.showLogin(false);
		LoginActivity login = next(bob, LoginActivity.class);
		login.findViewById(R.id.login_google).performClick();
		// The login activity finishes once sign-in completes; tests rely on Anna being signed in
		// when this returns.
		waitFor(login::isFinishing);
	}

	/** Starts the app from the launcher (its front page), keeping the controller for pause and resume. */
	private void open() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		// setup() runs create, start and resume in order, so the fragment has begun loading when
		// idle() runs pending tasks.
		front = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = front.get();
		idle();
	}

	private void openAndWait() {
		open();
		// Loading is asynchronous; the picture view has no drawable until the first picture
		// arrives.
		waitFor(() -> shown() != null);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Pauses the app, stores the rating counter and the app-rating flag as the app keeps them, resumes. */
	private void counter(int count, boolean done) {
		front.pause();
		// The values are written while the activity is paused, so the resume reads the new count
		// and flag.
		prefs().edit().putInt("overall_rating_count", count).putBoolean("app_rating_done", done).commit();
		front.resume();
		idle();
	}

	private RatingFragment fragment() {
		return (RatingFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private View v(int id) {
		return main.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	private boolean visible(int id) {
		return v(id).getVisibility() == View.VISIBLE;
	}

	private Bitmap shown() {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) v(R.id.rating_picture)).getDrawable();
		// Null while no picture has loaded or after a load failed, as the connection-error test
		// asserts.
		return d == null ? null : d.getBitmap();
	}

	/** Which of Bob's uploads is shown (by its width). */
	private int index() {
		// For example a 43-pixel-wide bitmap is upload 3.
		return shown().getWidth() - 40;
	}

	private void rate(int score) {
		RmpRatingBar bar = (RmpRatingBar) v(R.id.rating_ratingbar);
		// The bar is split into 11 equal slots, ten stars then the heart; score s lands 60% into
		// slot s. On a 550-pixel bar, score 7 gives 6.6 * 550 / 11 = 330, inside the seventh slot
		// from 300 to 350; score 11 hits the heart and 12 falls past the right edge.
		float x = (score - 0.4f) * bar.getWidth() / 11f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
	}

	private void rateAndWait(int score) {
		final Bitmap before = shown();
		rate(score);
		// Compares bitmap references, so the wait ends only when a different picture replaces the
		// rated one, not while the old one is still shown.
		waitFor(() -> shown() != before && shown() != null);
	}

	/** Bob's i-th upload in the stand-in. */
	private Object pic(int i) throws Exception {
		// The server keeps pictures in upload order, so index i here matches index() on screen.
		return ((List<?>) field(server, "pictures")).get(i);
	}

	private Object user(String displayName) throws Exception {
		// Devices are matched by display name; null when no device has that name.
		for (Object u : ((Map<?, ?>) field(server, "devices")).values()) {
			if (displayName.equals(field(u, "displayName"))) {
				return u;
			}
		}
		return null;
	}

	@Test
	public void seeTheNextPictureAndKeepItAcrossARestart() throws Exception {
		bobUploads("FFFFF");
		openAndWait();
		assertTrue(fragment() instanceof RatingFragment);
		int first = index();
		// The result line is formatted with zero points and zero ratings, since no one has rated
		// the shown picture yet.
		assertEquals(main.getString(R.string.ratings_result, 0f, 0), text(R.id.rating_results));
		assertEquals("Bobby (5 pictures)", text(R.id.rating_username));
		// one shown and a queue of three: four of the five handed out
		waitFor(() -> served() == 4);
		// A full teardown then a fresh launch must show the same picture as before.
		front.pause().stop().destroy();
		openAndWait();
		assertEquals(first, index());
	}

	@Test
	public void rateOneToTenShowsTheVerdictThenTheNextPicture() throws Exception {
		bobUploads("FFFF");
		openAndWait();
		int first = index();
		rate(7);
		assertTrue(visible(R.id.rating_status));
		// A rating of 7 shows the number, the good verdict and its colour; the verdict hides once
		// the next picture is in.
		assertEquals("7", text(R.id.rating_status_number));
		assertEquals(main.getString(R.string.rating_status_good), text(R.id.rating_status_text));
		assertEquals(color(R.color.rating_status_good), ((TextView) v(R.id.rating_status_number)).getCurrentTextColor());
		waitFor(() -> shown() != null && index() != first);
		assertFalse(visible(R.id.rating_status));
		// The server records one rating worth 7 points on the picture that was rated.
		assertEquals(1, field(pic(first), "ratingCount"));
		assertEquals(7, field(pic(first), "ratingPoints"));
		// A rating of 2 switches the verdict text and colour to the bad ones.
		rate(2);
		assertEquals(main.getString(R.string.rating_status_bad), text(R.id.rating_status_text));
		assertEquals(color(R.color.rating_status_bad), ((TextView) v(R.id.rating_status_number)).getCurrentTextColor());
	}

	@Test
	public void heartsComeFromALimitedSupply() throws Exception {
		bobUploads("FFFF");
		openAndWait();
		// Anna starts with three hearts, read from the heart slot of the bar.
		assertEquals("3", hearts());
		int first = index();
		// a scrolling parent that takes the gesture over leaves no star enlarged and rates nothing
		RmpRatingBar bar = (RmpRatingBar) v(R.id.rating_ratingbar);
		// 4.6 slots sits inside the fifth star; a press enlarges it to 1.3 and the cancel returns
		// it to 1 without rating.
		float onFifth = 4.6f * bar.getWidth() / 11f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, onFifth, 5, 0));
		later();
		assertEquals(1.3f, bar.getChildAt(4).getScaleX(), 0.01f);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, onFifth, 5, 0));
		later();
		assertEquals(1f, bar.getChildAt(4).getScaleX(), 0.01f);
		assertEquals(first, index());
		// Score 11 hits the heart slot: the number reads 10+, the love-it verdict shows and the
		// counter drops from 3 to 2.
		rate(11);
		assertEquals("10+", text(R.id.rating_status_number));
		assertEquals(main.getString(R.string.rating_status_love_it), text(R.id.rating_status_text));
		assertEquals(main.getString(R.string.rating_status_hearts_remaining, 3), text(R.id.rating_status_hearts_remaining));
		assertEquals("2", hearts());
		waitFor(() -> shown() != null && index() != first);
		rateAndWait(11);
		// a finger lifted past the bar's right edge still gives the heart
		rateAndWait(12);
		// After the third heart the counter reaches 0, and a further heart shows the no-hearts
		// verdict instead.
		waitFor(() -> "0".equals(hearts()));
		rate(11);
		assertEquals(main.getString(R.string.rating_status_no_hearts), text(R.id.rating_status_text));
		// The first picture holds one heart and the server counts three hearts used by Anna in
		// all.
		assertEquals(1, field(pic(first), "favs"));
		assertEquals(3, field(user("Anna"), "heartsUsed"));
	}

	@Test
	public void swipeLeftSkipsToTheNextPicture() throws Exception {
		bobUploads("FF");
		openAndWait();
		int first = index();
		View picture = v(R.id.rating_picture);
		// A 200-pixel move to the left within 40 ms, from x 250 to 50, is the swipe that skips the
		// picture.
		picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 100, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 50, 100, 0));
		assertEquals(main.getString(R.string.skipping_picture), text(R.id.rating_status_text));
		waitFor(() -> shown() != null && index() != first);
		// A skipped picture is added to Anna's seen set in the server so it is not served again.
		assertTrue(((Collection<?>) field(user("Anna"), "seen")).contains(field(pic(first), "id")));
	}

	@Test
	public void chooseTheGenderToRate() throws Exception {
		// Uploads 0 and 5 are male, 1 to 4 female; before any gender is chosen the gender page
		// shows over upload 5.
		bobUploads("MFFFFM");
		openAndWait();
		assertTrue(visible(R.id.rating_gender_page));
		assertEquals(5, index());
		// Choosing female stores FEMALE, hides the page and brings upload 4; choosing male later
		// brings upload 0.
		v(R.id.rating_gender_female).performClick();
		assertEquals("FEMALE", prefs().getString("prefs_gender_new", ""));
		assertFalse(visible(R.id.rating_gender_page));
		waitFor(() -> shown() != null);
		assertEquals(4, index());
		fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_gender));
		assertTrue(visible(R.id.rating_gender_page));
		v(R.id.rating_gender_male).performClick();
		assertEquals("MALE", prefs().getString("prefs_gender_new", ""));
		waitFor(() -> shown() != null && index() == 0);
		// "Both" keeps the picture on screen
		fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_gender));
		v(R.id.rating_gender_both).performClick();
		idle();
		assertEquals(0, index());
	}

	@Test
	public void reportThePictureWithDetails() throws Exception {
		bobUploads("FFF");
		openAndWait();
		int first = index();
		fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_abuse));
		// The fifth reason opens a second dialog whose text field takes the details.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(details).getView()).setText("spam");
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> main.getString(R.string.abuse_added).equals(ShadowToast.getTextOfLatestToast()));
		// After the report is accepted, the screen skips to another picture and the server lists
		// Anna among the reporters.
		assertEquals(main.getString(R.string.skipping_picture), text(R.id.rating_status_text));
		waitFor(() -> shown() != null && index() != first);
		assertTrue(((Collection<?>) field(pic(first), "reporters")).contains(field(user("Anna"), "deviceId")));
	}

	@Test
	public void writeAnInlineComment() throws Exception {
		bobUploads("FF");
		openAndWait();
		int first = index();
		fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_comment));
		assertTrue(visible(R.id.rating_comment_frame));
		EditText field = (EditText) v(R.id.message_write_text);
		field.setText("x");
		v(R.id.message_write_send).performClick();
		// A one-character text is refused with the too-short toast before any request.
		assertEquals(main.getString(R.string.message_too_short), ShadowToast.getTextOfLatestToast());
		field.setText("Nice ");
		// The cursor sits after the five typed characters, where the emoji from the popup is
		// inserted.
		field.setSelection(5);
		v(R.id.message_write_emoji).performClick();
		// The popup's first row offers emoji and its second row colours; the fourth colour is
		// stored as 3 in prefs_selected_color.
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) ((ViewGroup) popup.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
		((ViewGroup) ((ViewGroup) popup.getChildAt(1)).getChildAt(0)).getChildAt(3).performClick();
		assertEquals(3, prefs().getInt("prefs_selected_color", 0));
		// Null keeps the text already in the field and sends it.
		comment(null, R.string.add_comment_success);
		assertFalse(visible(R.id.rating_comment_frame));
		// Only one comment exists in the server, so the first value is the one just sent, with its
		// text, colour and thread.
		Object sent = ((Map<?, ?>) field(server, "cmtById")).values().iterator().next();
		assertEquals("Nice \uD83D\uDE00", field(sent, "text"));
		assertEquals(3, field(sent, "color"));
		assertEquals(field(pic(first), "id"), field(sent, "thread"));
		fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_comment));
		// Words on the blocked list and whitespace-only text are refused, and the comment frame
		// stays open each time.
		comment("you bastard", R.string.add_message_badwords);
		assertTrue(visible(R.id.rating_comment_frame));
		comment("  ", R.string.add_message_error);
		assertTrue(visible(R.id.rating_comment_frame));
	}

	private void comment(String text, int toast) {
		if (text != null) {
			((EditText) v(R.id.message_write_text)).setText(text);
		}
		// Clearing earlier toasts keeps an identical older toast from ending the wait below.
		ShadowToast.reset();
		v(R.id.message_write_send).performClick();
		waitFor(() -> main.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void openAllCommentsAndTheAuthorsProfile() throws Exception {
		bobUploads("FF");
		openAndWait();
		int first = index();
		fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_comment));
		comment("Lovely light", R.string.add_comment_success);
		fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_comment));
		// From the open comment frame this opens all comments for the shown picture, which must
		// list the one just written.
		v(R.id.rating_more_comments).performClick();
		idle();
		Fragment comments = top();
		assertTrue(comments instanceof CommentsFragment);
		assertEquals(field(pic(first), "id"), comments.getArguments().getString("picture_id"));
		waitFor(() -> shows(comments.getView(), "Lovely light"));
		main.getSupportFragmentManager().popBackStack();
		idle();
		fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile));
		idle();
		assertProfileOfBob(top());
		main.getSupportFragmentManager().popBackStack();
		idle();
		// Tapping the info bar opens Bob's profile as the profile menu item does.
		v(R.id.rating_infobar).performClick();
		idle();
		assertProfileOfBob(top());
	}

	private Fragment top() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private void assertProfileOfBob(Fragment profile) throws Exception {
		assertTrue(profile instanceof ProfileFragment);
		assertEquals(field(user("Bob"), "deviceId"), profile.getArguments().getString("device_id"));
		assertEquals("Bobby", profile.getArguments().getString("username"));
	}

	/**
	 * Depth-first search through the view tree for a TextView whose text equals the given text
	 * exactly.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void retryAfterAConnectionError() throws Exception {
		bobUploads("FF");
		// The server is stopped before open, so the first load fails and shows the
		// connection-error view with no picture.
		server.stop();
		open();
		waitFor(() -> visible(R.id.rating_connection_error));
		assertNull(shown());
		server.restart();
		// Once the server is back, tapping the error view retries the load and hides the view.
		v(R.id.rating_connection_error).performClick();
		waitFor(() -> shown() != null);
		assertFalse(visible(R.id.rating_connection_error));
	}

	@Test
	public void lowRatingsNoticeAndDialogAndHelpOverlays() throws Exception {
		bobUploads("FFFFFF");
		openAndWait();
		assertTrue(visible(R.id.rating_rating_help));
		// The rating help hides on a tap; the hearts help and profile help then show one after the
		// other on the next ratings.
		v(R.id.rating_rating_help).performClick();
		assertFalse(visible(R.id.rating_rating_help));
		// With the stored count at 9, four ratings of 1 leave the low-rating notice hidden and no
		// dialog; the fifth 1 shows both.
		counter(9, false);
		rateAndWait(1);
		assertTrue(visible(R.id.rating_hearts_help));
		rateAndWait(1);
		assertFalse(visible(R.id.rating_hearts_help));
		assertTrue(visible(R.id.rating_profile_help));
		rateAndWait(1);
		rateAndWait(1);
		assertFalse(visible(R.id.rating_bad_rating_notify));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		rate(1);
		assertTrue(visible(R.id.rating_bad_rating_notify));
		assertEquals(main.getString(R.string.dialog_bad_rating_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void appRatingPromptAt500And2000Ratings() throws Exception {
		bobUploads("FFFF");
		openAndWait();
		// With 499 stored ratings, the next rating shows the app-rating prompt.
		counter(499, false);
		rate(6);
		idle();
		DialogFragment prompt = appRating();
		((RatingBar) prompt.getDialog().findViewById(R.id.app_rating_rating)).setRating(5);
		assertEquals(R.id.app_rating_page_google_play, page(prompt));
		waitFor(() -> appRatings().contains(5));
		prompt.getDialog().findViewById(R.id.app_rating_google_play).performClick();
		assertEquals("market://details?id=de.alretra.ratemypicture2",
				shadowOf(main).getNextStartedActivity().getData().toString());
		// Opening the store sets the done flag and closes the prompt.
		assertTrue(prefs().getBoolean("app_rating_done", false));
		idle();
		assertNull(appRating());
		waitFor(() -> !visible(R.id.rating_status));
		// With the done flag set, the rating that reaches 2000 brings no prompt; with it cleared,
		// the same rating does.
		counter(1999, true);
		rateAndWait(6);
		assertNull(appRating());
		counter(1999, false);
		rate(6);
		idle();
		prompt = appRating();
		((RatingBar) prompt.getDialog().findViewById(R.id.app_rating_rating)).setRating(2);
		// Two stars flip to the feedback page, whose button opens a screen for a fixed picture id
		// and also sets the done flag.
		assertEquals(R.id.app_rating_page_feedback, page(prompt));
		prompt.getDialog().findViewById(R.id.app_rating_feedback).performClick();
		idle();
		assertEquals("ZKVsppag", top().getArguments().getString("picture_id"));
		assertTrue(prefs().getBoolean("app_rating_done", false));
	}

	private DialogFragment appRating() {
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("appratingdialog");
	}

	private static int page(DialogFragment prompt) {
		return ((ViewFlipper) prompt.getDialog().findViewById(R.id.app_rating_view_flipper)).getCurrentView().getId();
	}

	private List<?> appRatings() {
		try {
			// Reflection errors are rethrown unchecked so this can be called inside a waitFor
			// condition.
			return (List<?>) field(server, "appRatings");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private int color(int id) {
		return main.getResources().getColor(id);
	}

	private String hearts() {
		// Child 10 is the heart slot; its second child holds the count of hearts left.
		ViewGroup heart = (ViewGroup) ((ViewGroup) v(R.id.rating_ratingbar)).getChildAt(10);
		return ((TextView) heart.getChildAt(1)).getText().toString();
	}

	/** Opens Bob's profile from the rating screen, then his newest picture there in the viewer. */
	private PictureDialog viewer() throws Exception {
		openAndWait();
		fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile));
		idle();
		ListView list = (ListView) top().getView().findViewById(R.id.dynamic_list);
		// The list fills asynchronously; with two uploads the picture opened must be Bob's second,
		// pic(1).
		waitFor(() -> list.findViewById(R.id.profile_picture) != null);
		list.findViewById(R.id.profile_picture).performClick();
		PictureDialog dialog = next(main, PictureDialog.class);
		assertEquals(field(pic(1), "id"), dialog.getIntent().getStringExtra(PictureDialog.EXTRA_PICTURE_ID));
		// The report button shows once the picture has loaded, so tests wait on it before touching
		// the viewer.
		waitFor(() -> dialog.findViewById(R.id.picture_dialog_report).getVisibility() == View.VISIBLE);
		return dialog;
	}

	@Test
	public void pictureViewerZoomsPansAndClosesOnATap() throws Exception {
		bobUploads("FF");
		PictureDialog dialog = viewer();
		TouchImageView image = (TouchImageView) dialog.findViewById(R.id.picturedialog_picture);
		assertTrue(image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
		float fitted = matrix(image, Matrix.MSCALE_X);
		// A second pointer going down, with pointer index 1 in the action's index bits.
		int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		touch(image, MotionEvent.ACTION_DOWN, 60, 60);
		// The fingers spread from about 312 pixels apart, (60,60) to (260,300), to about 533,
		// (10,10) to (310,450), a factor near 1.7, so the scale must end above 1.3 times the
		// fitted one.
		touch(image, second, 60, 60, 260, 300);
		touch(image, MotionEvent.ACTION_MOVE, 40, 40, 280, 340);
		touch(image, MotionEvent.ACTION_MOVE, 10, 10, 310, 450);
		// Swapping POINTER_DOWN for POINTER_UP keeps the index bits, so this lifts pointer 1.
		touch(image, second - MotionEvent.ACTION_POINTER_DOWN + MotionEvent.ACTION_POINTER_UP, 10, 10, 310, 450);
		touch(image, MotionEvent.ACTION_UP, 10, 10);
		assertTrue(matrix(image, Matrix.MSCALE_X) > fitted * 1.3f);
		float x = matrix(image, Matrix.MTRANS_X);
		touch(image, MotionEvent.ACTION_DOWN, 160, 240);
		touch(image, MotionEvent.ACTION_MOVE, 140, 240);
		touch(image, MotionEvent.ACTION_MOVE, 120, 240);
		touch(image, MotionEvent.ACTION_UP, 120, 240);
		// A 40-pixel drag to the left moves the zoomed image's x translation by -40, within 1
		// pixel.
		assertEquals(x - 40, matrix(image, Matrix.MTRANS_X), 1);
		assertFalse(dialog.isFinishing());
		// A tap without movement closes the viewer.
		touch(image, MotionEvent.ACTION_DOWN, 160, 240);
		touch(image, MotionEvent.ACTION_UP, 160, 240);
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void reportAPictureFromTheViewer() throws Exception {
		bobUploads("FF");
		PictureDialog dialog = viewer();
		dialog.findViewById(R.id.picture_dialog_report).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> main.getString(R.string.abuse_added).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(((Collection<?>) field(pic(1), "reporters")).contains(field(user("Anna"), "deviceId")));
	}

	private static float matrix(ImageView image, int index) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[index];
	}

	private static void touch(View view, int action, float... xy) {
		// Each x, y pair in xy becomes one finger with id equal to its position, pressure 1 and
		// size 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private int served() {
		try {
			// Counts the pictures the server has handed to Anna, as shown or queued.
			return ((Map<?, ?>) field(user("Anna"), "served")).size();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
