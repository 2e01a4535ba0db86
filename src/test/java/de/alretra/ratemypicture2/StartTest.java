package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestCase {

	@Test
	public void firstStartSendsANewUserToTheSkippableLogin() {
		MainActivity main = launch();
		LoginActivity login = next(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.login_skip).getVisibility());
	}

	@Test
	public void signInWithGoogleStoresTheTokenAndOpensWelcome() {
		MainActivity main = signIn("anna@example.org", "Anna", R.id.login_google);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("account_token_v1", "").length() > 0);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof WelcomeFragment);
	}
}
