/*
 * Robolectric tests of the start flow. A launch without a stored token hands over to the login
 * activity, and signing in stores an account token and opens the welcome screen. Skipping asks for
 * confirmation first, the rules text renders its links, and a token the webservice rejects sends
 * the user back to a login that cannot be skipped. The tests move between activities through the
 * inherited next helper and read the default shared preferences, where account_token_v1 holds the
 * token and first_time is read with a default of true.
 */
package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestCase {

	@Test
	public void firstStartSendsANewUserToTheSkippableLogin() {
		// With empty preferences the main activity finishes and starts the login, whose skip
		// button is visible on a first start.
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

	@Test
	public void signInWithFacebookStoresATokenTheWebserviceKnows() {
		MainActivity main = signIn("ben@example.org", "Ben", R.id.login_facebook);
		assertTrue(prefs().getString("account_token_v1", "").length() > 0);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof WelcomeFragment);
		// Waiting for client info and then finding the activity still open shows the webservice
		// accepted the stored token.
		waitFor(() -> main.getClientInfo() != null);
		assertFalse(main.isFinishing());
	}

	@Test
	public void skipAsksFirstCancelStaysAndConfirmOpensWelcome() {
		LoginActivity login = next(launch(), LoginActivity.class);
		login.findViewById(R.id.login_skip).performClick();
		// Cancelling keeps the login open, and first_time still reads true, whether it is unset or
		// stored as true.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(login.isFinishing());
		assertTrue(prefs().getBoolean("first_time", true));
		login.findViewById(R.id.login_skip).performClick();
		// Confirming skip finishes into the main activity on the welcome screen, stores first_time
		// as false and saves no token.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		MainActivity main = next(login, MainActivity.class);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof WelcomeFragment);
		assertFalse(prefs().getBoolean("first_time", true));
		assertEquals("", prefs().getString("account_token_v1", ""));
	}

	@Test
	public void loginRulesShowAsHtmlWithWorkingLinks() {
		LoginActivity login = next(launch(), LoginActivity.class);
		TextView rules = login.findViewById(R.id.login_rules);
		// The rules text is HTML turned into spans, so the checks expect two URLSpans, no raw
		// anchor tag and LinkMovementMethod so that taps reach the spans.
		URLSpan[] links = ((Spanned) rules.getText()).getSpans(0, rules.length(), URLSpan.class);
		assertEquals(2, links.length);
		assertFalse(rules.getText().toString().contains("<a"));
		assertTrue(rules.getMovementMethod() instanceof LinkMovementMethod);
		// Clicking the second span must start a VIEW intent for that span's URL.
		links[1].onClick(rules);
		Intent link = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(links[1].getURL(), link.getDataString());
	}

	@Test
	public void anExpiredTokenSendsTheUserBackToLoginNotSkippable() {
		signIn("anna@example.org", "Anna", R.id.login_google);
		// Overwriting the token after a real sign-in leaves one the webservice rejects, so the
		// next launch finishes the main activity asynchronously and the login hides skip.
		prefs().edit().putString("account_token_v1", "expired").commit();
		MainActivity main = launch();
		waitFor(main::isFinishing);
		LoginActivity login = next(main, LoginActivity.class);
		assertEquals(View.INVISIBLE, login.findViewById(R.id.login_skip).getVisibility());
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
