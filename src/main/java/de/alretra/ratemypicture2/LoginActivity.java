/*
 * Signs the user in with Google or Facebook through the Gitkit client and then exchanges the
 * Gitkit id token for the app's own account token. The activity registers itself as Gitkit's
 * UiManager, gets a RequestHandler through setRequestHandler, and each provider button forwards a
 * StartSignInRequest to that handler. On sign-in, sendGitkitLoginRequest posts the token and
 * display name to the server. A SUCCESS result stores the account token, clears the first-time
 * flag and opens MainActivity on its welcome page. A confirmed skip takes the same path without
 * storing a token. Every step also sends an Account/Login analytics event.
 */
package de.alretra.ratemypicture2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.identitytoolkit.GitkitClient;
import com.google.identitytoolkit.GitkitUser;
import com.google.identitytoolkit.IdProvider;
import com.google.identitytoolkit.IdToken;
import com.google.identitytoolkit.UiManager;

import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.GitkitLoginRequest;

public class LoginActivity extends Activity implements UiManager {

	/**
	 * Intent extra that, when false, hides the skip button. It defaults to true when absent.
	 */
	public static final String INTENT_EXTRA_SKIPABLE = "login_skipable";

	private GitkitClient client;
	/**
	 * Null until Gitkit calls setRequestHandler. Both provider buttons pass their requests to it.
	 */
	private RequestHandler requestHandler;
	private boolean skipable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		trackScreenName();

		// Builds the client and starts sign-in before the buttons are wired.
		initGitkitClient();

		if (getIntent() != null) {
			skipable = getIntent().getBooleanExtra(INTENT_EXTRA_SKIPABLE, true);
		}

		findViewById(R.id.login_google).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Logs an Account/Login event labelled with the provider before starting
						// sign-in.
						getAnalyticsTracker().send(
								new HitBuilders.EventBuilder()
										.setCategory("Account")
										.setAction("Login").setLabel("Google")
										.setValue(1).build());

						UiManager.StartSignInRequest request = new UiManager.StartSignInRequest();
						// The provider set here decides which Gitkit sign-in flow handles the
						// request.
						request.setIdProvider(IdProvider.GOOGLE);
						requestHandler.handle(request);
					}
				});

		findViewById(R.id.login_facebook).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						getAnalyticsTracker().send(
								new HitBuilders.EventBuilder()
										.setCategory("Account")
										.setAction("Login").setLabel("Facebook")
										.setValue(1).build());

						UiManager.StartSignInRequest request = new UiManager.StartSignInRequest();
						request.setIdProvider(IdProvider.FACEBOOK);
						requestHandler.handle(request);
					}
				});

		View skip = findViewById(R.id.login_skip);
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSkipDialog();
			}
		});
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		if (!skipable) {
			skip.setVisibility(View.INVISIBLE);
		}
		
		((TextView) findViewById(R.id.login_rules)).setText(Html
				.fromHtml(getResources().getString(R.string.login_rules)));
		((TextView) findViewById(R.id.login_rules))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Records a single "Login" screen view each time the activity is created.
	 */
	private void trackScreenName() {
		String screenName = "Login";
		MyLog.i("Setting screen name: " + screenName);
		Tracker t = getAnalyticsTracker();
		t.setScreenName(screenName);
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private Tracker getAnalyticsTracker() {
		RmpApplication application = (RmpApplication) getApplication();
		return application.getAnalyticsTracker();
	}

	/**
	 * Asks before skipping. The positive choice marks the first launch done and opens
	 * MainActivity's welcome page with no account token stored. The negative choice only closes
	 * the dialog.
	 */
	private void showSkipDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.login_skip_message).setTitle(
				R.string.login_skip_title);
		builder.setPositiveButton(R.string.login_skip_doskip,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						getAnalyticsTracker().send(
								new HitBuilders.EventBuilder()
										.setCategory("Account")
										.setAction("Login").setLabel("Skipped")
										.setValue(1).build());

						setNotFirstTime();
						Intent loginIntent = new Intent(LoginActivity.this,
								MainActivity.class);
						loginIntent.putExtra(MainActivity.INTENT_KEY_PAGE, MainActivity.INTENT_VALUE_PAGE_WELCOME);
						// Finishing first keeps the login screen off the back stack. Both paths
						// open MainActivity with the welcome page.
						finish();
						startActivity(loginIntent);
					}
				});
		builder.setNegativeButton(R.string.login_skip_dontskip,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void setRequestHandler(RequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}

	@Override
	public void showStartSignIn(GitkitUser.UserProfile userProfile) {
		// These UiManager callbacks only log, so no Gitkit-driven screens are shown. The
		// activity's own buttons start sign-in.
		MyLog.d("Gitkit: showStartSignIn");
	}

	@Override
	public void showPasswordSignIn(String s) {
		MyLog.d("Gitkit: showPasswordSignIn");
	}

	@Override
	public void showPasswordSignUp(String s) {
		MyLog.d("Gitkit: showPasswordSignUp");
	}

	@Override
	public void showPasswordAccountLinking(String s, IdProvider idProvider) {
		MyLog.d("Gitkit: showPasswordAccountLinking");
	}

	@Override
	public void showIdpAccountLinking(String s, IdProvider idProvider,
			IdProvider idProvider1) {
		MyLog.d("Gitkit: showIdpAccountLinking");
	}

	@Override
	public void handleError(ErrorCode errorCode, Object... objects) {
		MyLog.d("Gitkit handleError, " + errorCode);
	}

	@Override
	public void dismiss() {
		MyLog.d("Login: dismiss");
	}

	/**
	 * Registers the sign-in callbacks and this activity as UI manager, then starts sign-in at
	 * once. A successful Gitkit sign-in forwards the token string and display name to the server.
	 */
	private void initGitkitClient() {
		client = GitkitClient
				.newBuilder(this, new GitkitClient.SignInCallbacks() {
					@Override
					public void onSignIn(IdToken idToken, GitkitUser gitkitUser) {
						MyLog.d("onSignIn >> \n  mail="
								+ idToken.getEmail() + "\n  localId="
								+ idToken.getLocalId() + "\n  provId="
								+ idToken.getProviderId() + "\n  user: "
								+ gitkitUser.getDisplayName());

						sendGitkitLoginRequest(idToken.getTokenString(),
								gitkitUser.getDisplayName());
					}

					@Override
					public void onSignInFailed() {
						// Failure shows a toast and sends an event, and the user stays on this
						// screen.
						Toast.makeText(LoginActivity.this, "Sign in failed",
								Toast.LENGTH_LONG).show();
						getAnalyticsTracker()
								.send(new HitBuilders.EventBuilder()
										.setCategory("Account")
										.setAction("Login")
										.setLabel("Sign In Failed").setValue(1)
										.build());
					}
				}).setUiManager(this).build();

		client.startSignIn();
	}

	private void sendGitkitLoginRequest(String tokenString, String displayName) {
		// The server checks the Gitkit token and, on success, returns the account token this app
		// stores.
		GitkitLoginRequest request = new GitkitLoginRequest(this,
				new WebserviceListener<GitkitLoginRequest>() {
					@Override
					public void onWebserviceSuccess(GitkitLoginRequest request) {
						// Any status other than SUCCESS is only logged and tracked. No token is
						// stored and the screen stays open.
						if (request.getResultStatus() != SimpleStatusRequest.Status.SUCCESS) {
							MyLog.w("GitkitLogin-Request failed with status "
									+ request.getResultStatus());
							getAnalyticsTracker().send(
									new HitBuilders.EventBuilder()
											.setCategory("Account")
											.setAction("Login")
											.setLabel("Server Verification Failed")
											.setValue(1).build());
						} else {
							// the account login was successful
							getAnalyticsTracker().send(
									new HitBuilders.EventBuilder()
											.setCategory("Account")
											.setAction("Login")
											.setLabel("Success").setValue(1)
											.build());

							String accountToken = request
									.getResultAccountToken();
							MyLog.d("GitkitLogin-Request successful.");

							// The token and the first-time flag are written before MainActivity
							// starts.
							storeAccountToken(accountToken);
							setNotFirstTime();

							Intent loginIntent = new Intent(LoginActivity.this,
									MainActivity.class);
							loginIntent.putExtra(MainActivity.INTENT_KEY_PAGE, MainActivity.INTENT_VALUE_PAGE_WELCOME);
							finish();
							startActivity(loginIntent);
						}
					}

					@Override
					public void onWebserviceError(GitkitLoginRequest request,
							ErrorStatus status, Exception e) {
						// Transport errors are logged and shown; the user can sign in again.
						MyLog.w("GitkitLogin-Request, onWebserviceError Status "
								+ status);
						e.printStackTrace();
						Toast.makeText(LoginActivity.this, R.string.connection_error,
								Toast.LENGTH_LONG).show();
					}
				});
		request.setToken(tokenString);
		request.setDisplayName(displayName);
		request.send();
	}

	private void storeAccountToken(String accountToken) {
		// Stored under "account_token_v1" in the default shared preferences. commit writes
		// synchronously, before the activity finishes.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("account_token_v1", accountToken);
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The Gitkit client gets the first look at each result, and only results it does not
		// handle reach super.
		if (!client.handleActivityResult(requestCode, resultCode, intent)) {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Forwards each new intent to the Gitkit client.
		if (client.handleIntent(intent)) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void setNotFirstTime() {
		// Both a confirmed skip and a successful login set "first_time" to false in the default
		// shared preferences.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		settings.edit().putBoolean("first_time", false).commit();
	}

}
