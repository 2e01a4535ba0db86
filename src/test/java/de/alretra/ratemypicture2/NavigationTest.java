/*
 * Robolectric tests of navigation in MainActivity: opening the drawer by swipe and by the
 * notification dot, the screens behind drawer rows, header and footer, the start-page setting,
 * page extras on intents, and client info that carries over account switches and a restart. The
 * drawer animates only when computeScroll runs, so settle() advances the main looper in steps and
 * calls it each time. Requests are counted through the replies field, which the counter listener
 * and the upload's listener both increment, and send() waits until the count has grown by the
 * number of requests sent. assertScreen() and marked() check that a screen has become the content
 * fragment, has set the activity title and highlights its drawer row.
 */
package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.ImageView;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddChatRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddCommentRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddRatingRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeUsernameRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UploadPictureRequest;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class NavigationTest extends AppTestCase {

	@Test
	public void drawerOpensAndItsRowsHeaderAndFooterOpenTheirScreens() {
		// Bob's account is created first, so his client info is cached on the device when Anna
		// signs in.
		String bob = otherAccount("bob@example.org", "Bob");
		MainActivity main = signIn("anna@example.org", "Anna", R.id.login_google);
		// Bob's client info, cached on this device, shows first: wait for Anna's own
		refresh(main);
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		// A swipe from x=40 to x=240 at the same height drags the drawer open from the start edge.
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 300, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 300, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 240, 300, 0));
		settle(main);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		drawer.closeDrawers();
		settle(main);
		// Bob asks Anna into a chat: the push refreshes the client info, which shows the dot
		sendAs(bob, () -> {
			AddChatRequest chat = new AddChatRequest(main, listener);
			chat.setParticipants(main.getClientInfo().getProfile().getId());
			return chat;
		});
		waitFor(() -> main.findViewById(R.id.toolbar_notification).getVisibility() == View.VISIBLE);
		// Tapping the notification dot opens the drawer.
		main.findViewById(R.id.toolbar_notification).performClick();
		settle(main);
		assertTrue(drawer.isDrawerOpen(Gravity.START));

		ListView list = main.findViewById(R.id.drawer_list);
		// The index in this array is the drawer row; row 4 is null and skipped, and every other
		// row must open its screen and become the marked row.
		Class<?>[] screens = {RatingFragment.class, VersusFragment.class, TopListFragment.class, ThemeFragment.class, null,
				MyProfileFragment.class, ChatOverviewFragment.class, CommentsFragment.class, WhatsNewFragment.class};
		for (int row = 0; row < screens.length; row++) {
			if (screens[row] != null) {
				// Only the position matters to the click, so no row view is passed.
				list.performItemClick(null, row, row);
				assertScreen(main, screens[row]);
				assertTrue(marked(list, row));
			}
		}
		View header = main.findViewById(R.id.drawer_header);
		header.findViewById(R.id.drawer_toolbar_search).performClick();
		assertScreen(main, UserSearchFragment.class);
		header.findViewById(R.id.drawer_toolbar_settings).performClick();
		assertScreen(main, SettingsFragment.class);
		header.findViewById(R.id.drawer_header_background).performClick();
		assertScreen(main, EditProfileFragment.class);
		main.findViewById(R.id.drawer_feedback).performClick();
		// The feedback footer opens a CommentsFragment under the feedback title.
		assertEquals(main.getString(R.string.title_feedback), assertScreen(main, CommentsFragment.class));
		main.findViewById(R.id.drawer_about).performClick();
		assertScreen(main, AboutFragment.class);
		// The drawer is closed again after these clicks.
		assertFalse(drawer.isDrawerOpen(Gravity.START));

		// The first back press reopens the drawer instead of leaving, and only the second finishes
		// the activity.
		main.onBackPressed();
		settle(main);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void startPageSettingChoosesTheFrontPageAndMarksItsDrawerRow() {
		MainActivity main = signIn("anna@example.org", "Anna", R.id.login_google);
		// Pages, screens and drawer rows line up by index; for example, "VERSUS" must show
		// VersusFragment with row 1 marked.
		String[] pages = {"PROFILE", "COMMUNITY", "WHATSNEW", "VERSUS", "RATE"};
		Class<?>[] screens = {MyProfileFragment.class, CommentsFragment.class, WhatsNewFragment.class,
				VersusFragment.class, RatingFragment.class};
		int[] rows = {5, 7, 8, 1, 0};
		for (int i = 0; i < pages.length; i++) {
			main.findViewById(R.id.drawer_toolbar_settings).performClick();
			settle(main);
			((ListPreference) ((SettingsFragment) content(main)).findPreference("prefs_startpage")).setValue(pages[i]);
			// The new start page only applies to a fresh launch, so the activity is launched again
			// after each change.
			main = launch();
			assertTrue(screens[i].isInstance(content(main)));
			assertTrue(marked((ListView) main.findViewById(R.id.drawer_list), rows[i]));
		}
	}

	@Test
	public void pagesFromIntentsOpenMyPicturesChatsAndWelcome() {
		signIn("anna@example.org", "Anna", R.id.login_google);
		Class<?>[] screens = {MyPicturesFragment.class, ChatOverviewFragment.class, WelcomeFragment.class};
		MainActivity running = launch();
		// Page extras 1 to 3 are checked twice: once when they start a new activity, and once when
		// they reach the running activity through onNewIntent.
		for (int page = 1; page <= 3; page++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
					.putExtra(MainActivity.INTENT_KEY_PAGE, page).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			assertTrue(screens[page - 1].isInstance(content(start(MainActivity.class, intent))));
			running.onNewIntent(intent);
			settle(running);
			assertTrue(screens[page - 1].isInstance(content(running)));
		}
		// after the user moves on, a recreation keeps the screen and does not open the intent's page again
		ActivityController<MainActivity> notified = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.INTENT_KEY_PAGE, 2)).setup();
		notified.get().findViewById(R.id.drawer_toolbar_settings).performClick();
		settle(notified.get());
		notified.recreate();
		settle(notified.get());
		assertTrue(content(notified.get()) instanceof SettingsFragment);
	}

	@Test
	public void clientInfoFillsHeaderBadgesAndDotAndSurvivesARestart() {
		MainActivity anna = signIn("anna@example.org", "Anna", R.id.login_google);
		// The upload's listener counts its reply like the counter does, so send() can wait for it.
		UploadPictureRequest upload = new UploadPictureRequest(anna, new StatusListener((BaseFragment) content(anna)) {
			@Override
			public void webserviceSuccess(SimpleStatusRequest.Status status) {
				replies++;
			}
		});
		upload.setSource(Picture.Source.GALLERY);
		upload.setGender(Picture.Gender.FEMALE);
		upload.setPictureBase64("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGNocHCAIwbiOACkQxAB/WCj8AAAAABJRU5ErkJggg==");
		send(upload);
		// The upload becomes the profile picture, which the updated client info then carries.
		anna.updateClientInfo();
		waitFor(() -> !anna.getClientInfo().getProfile().getProfilePictureId().isEmpty());
		String pictureId = anna.getClientInfo().getProfile().getProfilePictureId();
		String annaId = anna.getClientInfo().getProfile().getId();

		MainActivity ben = switchAccount(anna, "ben@example.org", "Ben");
		// Ben comments on and rates Anna's picture, posts in the public chat by way of a fixed
		// picture id, and opens a chat with her.
		AddCommentRequest comment = new AddCommentRequest(ben, counter);
		comment.setPictureId(pictureId);
		comment.setText("Nice one");
		AddRatingRequest rating = new AddRatingRequest(ben, counter);
		rating.setPictureId(pictureId);
		rating.setUserRating(8);
		rating.setGender(Picture.Gender.FEMALE);
		AddCommentRequest publicChat = new AddCommentRequest(ben, counter);
		publicChat.setPictureId("ZKdqrJyf");
		publicChat.setText("Hello all");
		AddChatRequest chat = new AddChatRequest(ben, counter);
		chat.setParticipants(annaId);
		send(comment, rating, publicChat, chat);

		MainActivity main = switchAccount(ben, "anna@example.org", "Anna");
		// Back as Anna, the badges and the dot appear once her client info has arrived.
		waitFor(() -> badgesAndDotShown(main));
		ImageView picture = main.findViewById(R.id.drawer_header_profile);
		// The header picture is replaced once it no longer comes from the placeholder drawable.
		waitFor(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.drawer_profile);
		ChangeUsernameRequest name = new ChangeUsernameRequest(main, counter);
		name.setUsername("Anna_H");
		send(name);
		// Advances the main looper by five minutes so that delayed work queued on it runs before
		// the test waits for the new name.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		waitFor(() -> username(main).equals("Anna_H"));

		// With the server stopped, the relaunched activity must show the name, badges and dot from
		// stored client info alone.
		server.stop();
		MainActivity again = launch();
		assertEquals("Anna_H", username(again));
		assertTrue(badgesAndDotShown(again));
	}

	/**
	 * Counts successful replies from both listeners; an error reply does not count, so an error
	 * leaves the count short.
	 */
	private int replies;
	@SuppressWarnings("rawtypes")
	private final WebserviceListener counter = new WebserviceListener() {
		@Override
		public void onWebserviceSuccess(BaseWebserviceRequest result) {
			replies++;
		}

		@Override
		public void onWebserviceError(BaseWebserviceRequest result, ErrorStatus errorStatus, Exception exception) {
		}
	};

	/**
	 * The target count is fixed before sending, so replies that arrive while later requests are
	 * still being sent are counted too.
	 */
	private void send(BaseWebserviceRequest... requests) {
		int expected = replies + requests.length;
		for (BaseWebserviceRequest request : requests) {
			request.send();
		}
		waitFor(() -> replies == expected);
	}

	/** Signs in as another account, as Settings' "switch account" does. */
	private MainActivity switchAccount(MainActivity from, String email, String name) {
		// Sets the email and display name properties before showing the login screen, then presses
		// Google sign-in and returns the MainActivity started after login finishes.
		System.setProperty("gitkit.email", email);
		System.setProperty("gitkit.displayname", name);
		from.showLogin(false);
		LoginActivity login = next(from, LoginActivity.class);
		login.findViewById(R.id.login_google).performClick();
		waitFor(login::isFinishing);
		return next(login, MainActivity.class);
	}

	private static String username(MainActivity main) {
		return ((TextView) main.findViewById(R.id.drawer_header_username)).getText().toString();
	}

	/** Comment and rating badges on My profile, comment badges on Chats and Public chat, and the dot. */
	private static boolean badgesAndDotShown(MainActivity main) {
		// Returns false at the first missing badge; the dot is checked only when all four badges
		// are visible.
		ListView list = main.findViewById(R.id.drawer_list);
		int[][] badges = {{5, R.id.draweritem_notify_comment}, {5, R.id.draweritem_notify_rating},
				{6, R.id.draweritem_notify_comment}, {7, R.id.draweritem_notify_comment}};
		for (int[] badge : badges) {
			if (list.getAdapter().getView(badge[0], null, list).findViewById(badge[1]).getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return main.findViewById(R.id.toolbar_notification).getVisibility() == View.VISIBLE;
	}

	/** Lets a second pass; the drawer slides in computeScroll, which only drawing calls here. */
	private void settle(MainActivity main) {
		// Ten steps of 100 ms give the drawer one second of looper time, with computeScroll called
		// after each step.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			main.findViewById(R.id.drawer_layout).computeScroll();
		}
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** Waits for the screen and returns the title it gave the activity. */
	private String assertScreen(MainActivity main, Class<?> screen) {
		settle(main);
		waitFor(() -> screen.isInstance(content(main)));
		Fragment f = content(main);
		// Takes the title from BaseFragment, SettingsFragment or EditProfileFragment; a screen of
		// any other type fails on the cast.
		String title = f instanceof BaseFragment ? ((BaseFragment) f).getTitle()
				: f instanceof SettingsFragment ? ((SettingsFragment) f).getTitle() : ((EditProfileFragment) f).getTitle();
		assertEquals(title, main.getTitle().toString());
		return title;
	}

	/** The row is checked in the list and drawn in the highlight colour. */
	private static boolean marked(ListView list, int row) {
		TextView title = list.getAdapter().getView(row, null, list).findViewById(R.id.draweritem_title);
		// Both the list's checked position and the title's highlight colour must match.
		return list.getCheckedItemPosition() == row
				&& title.getCurrentTextColor() == list.getResources().getColor(R.color.rmp_color);
	}
}
