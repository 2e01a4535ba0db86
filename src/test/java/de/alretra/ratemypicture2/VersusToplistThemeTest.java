/*
 * Robolectric tests that drive MainActivity's versus, toplist and theme screens against the test
 * server, using the sign-in, launch, waiting and text helpers inherited from AppTestCase. Each
 * account is made with as(), and its uploads are blank bitmaps 10 pixels high whose widths differ,
 * so a picture is told apart on screen by its bitmap width or by its aspect ratio times 10.
 * Requests sent from the test go through send(), which waits until the shared replies list grows.
 * Screens are reached through the navigation drawer with open(), and later() moves the main
 * looper's clock forward for delayed UI steps.
 */
package de.alretra.ratemypicture2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ViewFlipper;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.*;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class VersusToplistThemeTest extends AppTestCase {
	/**
	 * Every outcome is appended here: the request itself on success, the ErrorStatus on failure,
	 * and the SimpleStatusRequest.Status from upload listeners. send() and upload() judge
	 * completion and success by this list.
	 */
	private final List<Object> replies = new ArrayList<>();
	/**
	 * Both callbacks append to replies, so a waiting send() ends on an error as well as on a
	 * success. Callers check the result themselves.
	 */
	private final WebserviceListener reply = new WebserviceListener() {
		public void onWebserviceSuccess(BaseWebserviceRequest r) {
			replies.add(r);
		}

		public void onWebserviceError(BaseWebserviceRequest r, ErrorStatus s, Exception e) {
			replies.add(s);
		}
	};

	/**
	 * Takes the list size before sending, so a reply left from an earlier call cannot end the
	 * wait. Returns the same request, so callers can read its results inline, as rate() does with
	 * getResultPictures().
	 */
	private <T extends BaseWebserviceRequest> T send(T r) {
		int n = replies.size();
		r.send();
		waitFor(() -> replies.size() > n);
		return r;
	}

	private MainActivity as(String name) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("first_time", true).commit();
		return signIn(name + "@example.org", name, R.id.login_google);
	}

	/** Uploads pictures width x 10 of the given widths. */
	private void upload(MainActivity a, Picture.Gender g, boolean themed, int... widths) {
		for (int w : widths) {
			// Looked up again for each width, because the StatusListener needs the fragment
			// currently in the content frame.
			BaseFragment f = (BaseFragment) a.getSupportFragmentManager().findFragmentById(R.id.content);
			UploadPictureRequest r = new UploadPictureRequest(a, new StatusListener(f) {
				public void webserviceSuccess(SimpleStatusRequest.Status s) {
					replies.add(s);
				}
			});
			r.setGender(g);
			r.setSource(Picture.Source.GALLERY);
			r.setThemed(themed);
			// Height is fixed at 10, so the aspect ratio is width / 10. A width of 30 gives 3.0,
			// which rate() and row() turn back into 30.
			r.setPictureBase64(Picture.getPictureBase64(Bitmap.createBitmap(w, 10, Bitmap.Config.ARGB_8888)));
			send(r);
			// The newest entry in replies must be this upload's SUCCESS status.
			assertEquals(SimpleStatusRequest.Status.SUCCESS, replies.get(replies.size() - 1));
		}
	}

	/**
	 * Runs the main looper's tasks that fall due within the next ms milliseconds of simulated
	 * time.
	 */
	private void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Clicks drawer entry row, using row as both position and id. In these tests 1 is versus, 2 is
	 * the toplist and 3 is the theme screen. It then lets 300 ms pass before checking the fragment
	 * shown in R.id.content.
	 */
	private <T> T open(MainActivity a, int row, Class<T> type) {
		ListView drawer = (ListView) a.findViewById(R.id.drawer_list);
		drawer.performItemClick(drawer.getChildAt(row), row, row);
		later(300);
		Object f = a.getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(type.isInstance(f));
		return type.cast(f);
	}

	private int width(View v) {
		// Assumes the view is an ImageView holding a BitmapDrawable. The returned width names the
		// uploaded picture.
		return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth();
	}

	private void vote(View v, int slot) {
		// Runs pending main-looper work after the click, so the vote's result is on screen before
		// the caller asserts.
		v.findViewById(slot).performClick();
		idle();
	}

	@Test
	public void versusShowsTwoPicturesAndVotesForTheChosenOne() {
		// Ann's three female pictures are 10, 20 and 30 wide, and Bob's male ones are 40 and 50.
		// Cid prefers FEMALE and starts on VERSUS, so launch() opens the versus screen.
		upload(as("ann"), Picture.Gender.FEMALE, false, 10, 20, 30);
		upload(as("bob"), Picture.Gender.MALE, false, 40, 50);
		PreferenceManager.getDefaultSharedPreferences(as("cid")).edit().putString("prefs_gender_new", "FEMALE")
				.putString("prefs_startpage", "VERSUS").commit();
		View v = ((VersusFragment) launch().getSupportFragmentManager().findFragmentById(R.id.content)).getView();
		waitFor(() -> v.findViewById(R.id.versus_loading).getVisibility() == View.GONE);
		int a = width(v.findViewById(R.id.versus_picture_1)), b = width(v.findViewById(R.id.versus_picture_2));
		// Two different widths, both at most 30, mean the pair is two of Ann's pictures and none
		// of Bob's.
		assertTrue(a != b && a <= 30 && b <= 30);
		vote(v, R.id.versus_picture_1);
		assertEquals("100 %", text(v, R.id.versus_result_1));
		assertEquals("0 %", text(v, R.id.versus_result_2));
		// Lets 1.2 s pass so the results hide and the next pair loads.
		later(1200);
		waitFor(() -> v.findViewById(R.id.versus_result_1).getVisibility() == View.GONE
				&& v.findViewById(R.id.versus_loading).getVisibility() == View.GONE);
		int c = width(v.findViewById(R.id.versus_picture_1)), d = width(v.findViewById(R.id.versus_picture_2));
		// the next pair holds the third picture and one of the first pair, with the stand-in's count of votes
		int old = c == a || c == b ? c : d;
		// Exactly one side repeats a picture from the first pair, and the other must be the
		// remaining one. Since 10 + 20 + 30 = 60, the new picture is 60 - a - b. For example, a =
		// 10 and b = 30 leave 20.
		assertTrue((c == old) != (d == old) && c + d - old == 60 - a - b);
		vote(v, c == old ? R.id.versus_picture_2 : R.id.versus_picture_1);
		assertEquals("100 %", text(v, c == old ? R.id.versus_result_2 : R.id.versus_result_1));
		// If the kept picture is a, it won the first vote and loses this one, so it has 1 of 2
		// votes, or "50 %". If it is b, it lost both times and shows "0 %".
		assertEquals(old == a ? "50 %" : "0 %", text(v, c == old ? R.id.versus_result_1 : R.id.versus_result_2));
	}

	@Test
	public void versusOffersAReloadAfterAFailedLoad() {
		upload(as("ann"), Picture.Gender.FEMALE, false, 10, 20);
		MainActivity main = as("cid");
		// Points the webservice at a path under the test server that the test expects to fail, so
		// the first load errors.
		System.setProperty("rmp.webservice", server.getBaseUrl() + "gone/");
		View v = open(main, 1, VersusFragment.class).getView(), reload = v.findViewById(R.id.versus_connection_error);
		waitFor(() -> reload.getVisibility() == View.VISIBLE);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.connection_error)));
		System.setProperty("rmp.webservice", server.getBaseUrl());
		reload.performClick();
		waitFor(() -> v.findViewById(R.id.versus_loading).getVisibility() == View.GONE);
		assertEquals(View.GONE, reload.getVisibility());
		// After the reload succeeds, both of Ann's pictures are shown: 10 + 20 = 30.
		assertEquals(30, width(v.findViewById(R.id.versus_picture_1)) + width(v.findViewById(R.id.versus_picture_2)));
	}

	/** Rates the pictures of that gender by their width: 10 a heart, else 11 - width / 5; comments on width 20. */
	private void rate(MainActivity a, Picture.Gender g) {
		LoadPicturesRequest l = new LoadPicturesRequest(a, reply);
		l.setGender(g);
		// Ten pictures are asked for, which is more than any test here uploads of one gender, so
		// every picture of that gender gets rated.
		l.setPictureCount(10);
		for (Picture p : send(l).getResultPictures()) {
			// Recovers the upload width from the aspect ratio, so a ratio of 2.0 gives 20.
			// Math.round absorbs float error.
			int w = Math.round(p.getAspectratio() * 10);
			AddRatingRequest r = new AddRatingRequest(a, reply);
			r.setPictureId(p.getId());
			// Width 10 gets 11, the heart value. Other widths get 11 - w / 5 with integer
			// division: 20 gives 7, 30 gives 5 and 40 gives 3.
			r.setUserRating(w == 10 ? 11 : 11 - w / 5);
			r.setGender(g);
			send(r);
			if (w == 20) {
				AddCommentRequest c = new AddCommentRequest(a, reply);
				c.setPictureId(p.getId());
				c.setText("nice");
				send(c);
			}
		}
	}

	private View row(TopListFragment f, int w, String avg, String favs, String comments) {
		// Waits for two entries with the expected picture first, which proves the list shows the
		// right gender and order. It then lets 100 ms pass so the first row is laid out before its
		// texts are read.
		waitFor(() -> f.getListItems().size() == 2 && Math.round(f.getListItems().get(0).getAspectratio() * 10) == w);
		later(100);
		View r = f.getList().getChildAt(0);
		assertEquals("1.", text(r, R.id.toplist_position));
		assertEquals("Avg. " + avg, text(r, R.id.toplist_average));
		assertEquals(favs, text(r, R.id.mypictures_favs));
		assertEquals(comments, text(r, R.id.toplist_comments));
		return r;
	}

	@Test
	public void toplistRanksEachGenderByAverageAndKeepsTheTab() {
		// Bob rates Ann's pictures: width 10 gets a heart, and width 20 gets 7 and one comment.
		// Cid rates Bob's pictures: 30 gets 5 and 40 gets 3.
		upload(as("ann"), Picture.Gender.FEMALE, false, 20, 10);
		MainActivity bob = as("bob");
		upload(bob, Picture.Gender.MALE, false, 30, 40);
		rate(bob, Picture.Gender.FEMALE);
		rate(as("cid"), Picture.Gender.MALE);
		// Built through a controller with a launcher intent, so that recreate() can rebuild the
		// same activity later in the test.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		MainActivity main = c.get();
		TopListFragment top = open(main, 2, TopListFragment.class);
		// The heart is shown as an average of 10.0 and one fav, which ranks width 10 above width
		// 20's 7.0.
		View r = row(top, 10, "10.0", "1", "0 comments");
		r.findViewById(R.id.toplist_picture).performClick();
		assertEquals(top.getListItems().get(0).getId(), shadowOf(main).getNextStartedActivity().getStringExtra("picture_id"));
		// The second row is built straight from the adapter rather than read from the list's
		// children.
		r = top.getListAdapter().getView(1, null, top.getList());
		assertEquals("2.", text(r, R.id.toplist_position));
		assertEquals("Avg. 7.0", text(r, R.id.toplist_average));
		assertEquals("1 comments", text(r, R.id.toplist_comments));
		r.findViewById(R.id.toplist_comments).performClick();
		idle();
		CommentsFragment comments = (CommentsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		assertEquals(top.getListItems().get(1).getId(), comments.getArguments().getString("picture_id"));
		main.onBackPressed();
		idle();
		// Switching to the men tab. row() waits until width 30, with an average of 5.0, leads over
		// width 40's 3.0.
		main.findViewById(R.id.toplist_btn_men).performClick();
		r = row(top, 30, "5.0", "0", "0 comments");
		r.findViewById(R.id.toplist_list_item_main).performClick();
		idle();
		ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		assertEquals(top.getListItems().get(0).getDeviceId(), profile.getArguments().getString("device_id"));
		main.onBackPressed();
		idle();
		// After the activity is rebuilt, the men tab must still be checked and must still show the
		// men's list.
		c.recreate();
		top = (TopListFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(((RadioButton) top.getView().findViewById(R.id.toplist_btn_men)).isChecked());
		row(top, 30, "5.0", "0", "0 comments");
	}

	@Test
	public void toplistHelpShowsOnceAndAgainFromTheMenu() {
		MainActivity main = as("cid");
		TopListFragment top = open(main, 2, TopListFragment.class);
		// Cid has no rated uploads, so once loading ends the empty text is shown, along with the
		// help box on this first visit.
		waitFor(() -> !top.isLoading());
		assertEquals("The toplist is empty.", text(top.getView(), android.R.id.empty));
		View help = top.getView().findViewById(R.id.toplist_help);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.findViewById(R.id.toplist_help_close).performClick();
		assertEquals(View.GONE, help.getVisibility());
		View again = open(main, 2, TopListFragment.class).getView().findViewById(R.id.toplist_help);
		// Once the help box has been closed, it stays hidden when the toplist is opened again.
		// Only the help menu item brings it back.
		assertEquals(View.GONE, again.getVisibility());
		main.getSupportFragmentManager().findFragmentById(R.id.content).onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
		assertEquals(View.VISIBLE, again.getVisibility());
	}

	private static final String[] THEMES = {"Sunset", "Hats", "Sports", "Pets", "Summer", "Glasses"};

	/**
	 * Counts days since the epoch, adds 3 and divides by 7 with flooring. Since 1970-01-01 was a
	 * Thursday, weeks roll over on Mondays at 00:00 UTC. Day 4 (a Monday) gives (4 + 3) / 7 = 1.
	 * Subtracting back and taking modulo 6 cycles through THEMES: week 1 is "Hats", and with back
	 * = 1 it is "Sunset". The test expects the screen's titles to follow the same cycle.
	 */
	private String theme(int back) {
		long week = Math.floorDiv(System.currentTimeMillis() / 86400000 + 3, 7) - back;
		return THEMES[(int) Math.floorMod(week, 6L)];
	}

	private ThemeFragment openTheme(MainActivity main) {
		ThemeFragment f = open(main, 3, ThemeFragment.class);
		// Waits until loading ends, whether it succeeded or failed.
		waitFor(() -> f.getView().findViewById(R.id.theme_loading).getVisibility() == View.GONE);
		return f;
	}

	@Test
	public void themeWeekShowsBothThemesAndRetriesAfterAFailure() {
		// Ann's two themed uploads fill two slots of this week. A third slot stays hidden, and
		// last week has no pictures.
		upload(as("ann"), Picture.Gender.FEMALE, true, 10, 20);
		MainActivity main = as("cid");
		System.setProperty("rmp.webservice", server.getBaseUrl() + "gone/");
		ThemeFragment f = open(main, 3, ThemeFragment.class);
		View v = f.getView(), failed = v.findViewById(R.id.theme_loading_failed);
		waitFor(() -> failed.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, v.findViewById(R.id.theme_loading).getVisibility());
		System.setProperty("rmp.webservice", server.getBaseUrl());
		failed.performClick();
		waitFor(() -> v.findViewById(R.id.theme_loading).getVisibility() == View.GONE);
		assertEquals(View.GONE, failed.getVisibility());
		assertEquals(theme(0), text(v, R.id.theme_this_week_title));
		assertEquals(theme(1), text(v, R.id.theme_last_week_title));
		assertEquals(View.VISIBLE, v.findViewById(R.id.theme_this_week_pics_2).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.theme_this_week_pics_3).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.theme_last_week_no_pics).getVisibility());
		v.findViewById(R.id.theme_this_week_pics_1).performClick();
		// Tapping a thumbnail starts PictureDialog as an activity rather than changing the
		// fragment.
		assertEquals(PictureDialog.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void themePicturesArePagedAsTheListScrolls() {
		int[] widths = new int[20];
		java.util.Arrays.fill(widths, 10);
		// 20 themed female pictures plus Bob's 2 male ones make 22. The first page holds 20.
		upload(as("ann"), Picture.Gender.FEMALE, true, widths);
		upload(as("bob"), Picture.Gender.MALE, true, 10, 10);
		MainActivity main = as("cid");
		openTheme(main).getView().findViewById(R.id.theme_this_week_title).performClick();
		idle();
		ThemePicturesFragment f = (ThemePicturesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		assertEquals(theme(0), main.getTitle().toString());
		waitFor(() -> f.getListItems().size() == 20);
		// Scrolling to the last row must load the next page, which brings the total to 22 and
		// leaves no more content.
		f.getList().setSelection(19);
		later(100);
		waitFor(() -> f.getListItems().size() == 22);
		assertFalse(f.hasMoreContent());
	}

	@Test
	public void takingPartInTheThemeUploadsAThemedPicture() throws Exception {
		MainActivity main = as("cid");
		EditProfileRequest e = new EditProfileRequest(main, reply);
		e.setUsername("cid");
		e.setGender(Picture.Gender.FEMALE);
		e.setLocation("");
		// The profile is set to FEMALE with an empty location. The test then waits until the
		// refreshed client info shows that gender before opening the theme screen.
		send(e);
		main.updateClientInfo();
		waitFor(() -> main.getClientInfo() != null && main.getClientInfo().getProfile().getGender() == Picture.Gender.FEMALE);
		View t = openTheme(main).getView();
		assertEquals(View.VISIBLE, t.findViewById(R.id.theme_this_week_no_pics).getVisibility());
		t.findViewById(R.id.theme_add_own).performClick();
		idle();
		assertEquals(main.getString(R.string.title_add_themed_pictures), main.getTitle().toString());
		View v = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
		assertEquals(View.VISIBLE, v.findViewById(R.id.addpicture_theme_box).getVisibility());
		v.findViewById(R.id.addpicture_select_photo).performClick();
		File file = File.createTempFile("pic", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Answers the intent started by the select-photo click with RESULT_OK and the JPEG's file
		// URI, as a picker would.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		v.findViewById(R.id.addpicture_submit).performClick();
		ViewFlipper flipper = (ViewFlipper) v.findViewById(R.id.addpictures_viewflipper);
		// The flipper turning to the success view marks the upload as finished.
		waitFor(() -> flipper.getCurrentView().getId() == R.id.addpicture_view_success);
		t = openTheme(main).getView();
		assertEquals(View.VISIBLE, t.findViewById(R.id.theme_this_week_pics_1).getVisibility());
		assertEquals(View.GONE, t.findViewById(R.id.theme_this_week_pics_2).getVisibility());
		t.findViewById(R.id.theme_this_week_pics_more).performClick();
		idle();
		ThemePicturesFragment f = (ThemePicturesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		waitFor(() -> f.getListItems().size() == 1);
		// The single themed picture listed is Cid's own upload.
		assertEquals("cid", f.getListItems().get(0).getUsername());
	}
}
