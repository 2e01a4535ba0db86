package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeUsernameRequest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.webservice.WebserviceServer;

/**
 * Shared helper for the job tests: the webservice stand-in on a free port of this machine, the app
 * started from its launcher activity, and a sign-in through the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected WebserviceServer server;

	@Before
	public void startServer() throws Exception {
		// the push service holds the permission that the chat receivers ask of the sender
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
		server = WebserviceServer.start(0);
		System.setProperty("rmp.webservice", server.getBaseUrl());
	}

	@After
	public void stopServer() throws InterruptedException {
		server.stop();
		System.clearProperty("rmp.webservice");
		// What the app's threads still hand to the main thread (replies, images) lands in this
		// test, not in the next one: wait until nothing more has come for 150 ms (5 s at most).
		for (int quiet = 0, round = 0; quiet < 3 && round < 100; round++) {
			Thread.sleep(50);
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			idle();
		}
	}

	/** A private field's value, e.g. the stand-in's state or a fragment's. */
	protected static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts MainActivity the way the launcher starts it. */
	protected MainActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		return start(MainActivity.class, intent);
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		// As on a device, an activity that finishes in onCreate is never resumed.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		T activity = controller.get();
		idle();
		return activity;
	}

	/** The activity that the given one started last, started in turn. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/**
	 * Signs in as the given identity from the first start: MainActivity sends the user to
	 * LoginActivity, whose button signs in with the chosen provider. Returns the MainActivity that
	 * the login opens.
	 */
	protected MainActivity signIn(String email, String name, int providerButton) {
		System.setProperty("gitkit.email", email);
		System.setProperty("gitkit.displayname", name);
		LoginActivity login = next(launch(), LoginActivity.class);
		login.findViewById(providerButton).performClick();
		waitFor(login::isFinishing);
		return next(login, MainActivity.class);
	}

	/**
	 * Signs in from a fresh start with a username, as another person's app does (on this device, so
	 * pushes for them arrive here too), and gives the account's token; the next sign-in starts fresh.
	 */
	protected String otherAccount(String email, String name) {
		MainActivity main = signIn(email, name, R.id.login_google);
		waitFor(main::hasGcm);
		main.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		String token = prefs.getString("account_token_v1", "");
		sendAs(token, () -> {
			ChangeUsernameRequest username = new ChangeUsernameRequest(main, listener);
			username.setUsername(name);
			return username;
		});
		prefs.edit().clear().commit();
		return token;
	}

	/** Sends a request made with that account's token, as its own app does; gives the reply. */
	protected Object sendAs(String token, Supplier<BaseWebserviceRequest> made) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		String own = prefs.getString("account_token_v1", "");
		prefs.edit().putString("account_token_v1", token).commit();
		BaseWebserviceRequest request = made.get();
		prefs.edit().putString("account_token_v1", own).commit();
		replies.clear();
		request.send();
		waitFor(() -> !replies.isEmpty());
		return replies.get(0);
	}

	/** Asks for the client info again and waits for the reply. */
	protected void refresh(MainActivity main) {
		Object before = main.getClientInfo();
		main.updateClientInfo();
		waitFor(() -> main.getClientInfo() != before);
	}

	/** The fragment that MainActivity shows. */
	protected Fragment current(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The action mode's menu view below v, found by its delete item. */
	protected ActionMenuView actionMenu(View v) {
		if (v instanceof ActionMenuView && ((ActionMenuView) v).getMenu().findItem(R.id.menu_delete) != null) {
			return (ActionMenuView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ActionMenuView found = actionMenu(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Each reply that listener gets: the request on success, else the error status. */
	protected final List<Object> replies = new ArrayList<>();
	@SuppressWarnings("rawtypes")
	protected final WebserviceListener listener = new WebserviceListener() {
		public void onWebserviceSuccess(BaseWebserviceRequest request) {
			replies.add(request);
		}

		public void onWebserviceError(BaseWebserviceRequest request, ErrorStatus status, Exception e) {
			replies.add(status);
		}
	};

	/** A listener that keeps the request once it succeeded; an error fails the test. */
	protected static class Reply<T extends BaseWebserviceRequest> implements WebserviceListener<T> {
		T done;

		@Override
		public void onWebserviceSuccess(T request) {
			done = request;
		}

		@Override
		public void onWebserviceError(T request, ErrorStatus status, Exception e) {
			throw new AssertionError(status);
		}
	}

	protected <T extends BaseWebserviceRequest> T await(Reply<T> reply) {
		waitFor(() -> reply.done != null);
		return reply.done;
	}

	/** Lets 300 ms pass on the main looper. */
	protected void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while requests run on their threads. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
