/*
 * Robolectric tests that drive the main activity's navigation drawer and check which fragment
 * lands in the content container and what title the activity shows. The first test signs in once
 * and clicks each listed drawer row by position. It then clicks each toolbar, header and footer
 * view by id, checking every click through assertShown. The second test stores each start page
 * value in the default shared preferences, launches a new activity and checks both the opening
 * fragment and the checked drawer row.
 */
package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ScreensTest extends AppTestCase {
	private MainActivity main;

	@Test
	public void everyDrawerEntryOpensItsScreenWithItsTitle() {
		main = signIn("anna@example.org", "Anna", R.id.login_google);
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		// Each row holds a drawer position, the expected fragment class and the expected title
		// resource; position 4 is not in the table and is never clicked.
		Object[][] rows = {{0, RatingFragment.class, R.string.title_rate},
				{1, VersusFragment.class, R.string.title_versus},
				{2, TopListFragment.class, R.string.title_toplist_long},
				{3, ThemeFragment.class, R.string.title_theme},
				{5, MyProfileFragment.class, R.string.title_my_profile},
				{6, ChatOverviewFragment.class, R.string.title_chats},
				{7, CommentsFragment.class, R.string.title_public_chat},
				{8, WhatsNewFragment.class, R.string.title_whats_new}};
		for (Object[] row : rows) {
			int position = (Integer) row[0];
			// performItemClick needs a row view, so the adapter builds one for that position; the
			// position also serves as the item id.
			drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
			assertShown((Class<?>) row[1], (Integer) row[2]);
		}
		// Each entry pairs a view id to click with the title expected afterwards; it is read
		// together with screens by the same index i.
		int[][] clicks = {{R.id.drawer_toolbar_search, R.string.title_usersearch},
				{R.id.drawer_toolbar_settings, R.string.title_settings},
				{R.id.drawer_header_background, R.string.title_edit_profile},
				{R.id.drawer_feedback, R.string.title_feedback},
				{R.id.drawer_about, R.string.title_about}};
		// screens[i] is the fragment expected after clicking clicks[i][0]; the feedback entry
		// expects the same comments fragment as drawer row 7, but with the feedback title.
		Class<?>[] screens = {UserSearchFragment.class, SettingsFragment.class, EditProfileFragment.class,
				CommentsFragment.class, AboutFragment.class};
		for (int i = 0; i < clicks.length; i++) {
			main.findViewById(clicks[i][0]).performClick();
			assertShown(screens[i], clicks[i][1]);
		}
	}

	@Test
	public void aStartPageOpensWithItsDrawerRowChecked() {
		signIn("anna@example.org", "Anna", R.id.login_google);
		String[] pages = {"PROFILE", "COMMUNITY", "WHATSNEW"};
		Class<?>[] screens = {MyProfileFragment.class, CommentsFragment.class, WhatsNewFragment.class};
		// These are the drawer positions the first test maps to the same fragments, so the PROFILE
		// page opens the profile fragment and must leave row 5 checked.
		int[] rows = {5, 7, 8};
		for (int i = 0; i < pages.length; i++) {
			// commit() writes synchronously, so the value is stored before launch reads it.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("prefs_startpage", pages[i]).commit();
			main = launch();
			assertEquals(screens[i], main.getSupportFragmentManager().findFragmentById(R.id.content).getClass());
			assertEquals(rows[i], ((ListView) main.findViewById(R.id.drawer_list)).getCheckedItemPosition());
		}
	}

	private void assertShown(Class<?> type, int title) {
		// The fragment transaction and title change are not checked until the main looper has run
		// 300 ms of virtual time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content);
		assertEquals(type, fragment.getClass());
		assertEquals(main.getString(title), main.getTitle().toString());
	}
}
