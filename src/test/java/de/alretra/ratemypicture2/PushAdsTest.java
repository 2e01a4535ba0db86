package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.impl.AddCommentRequest;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushAdsTest extends AppTestCase {

	private NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(manager());
	}

	private void push(String... keysAndValues) {
		Bundle extras = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			extras.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		GoogleCloudMessaging.deliver(RuntimeEnvironment.getApplication(), extras);
		idle();
	}

	private Notification onlyNotification() {
		List<Notification> all = notifications().getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	/** Opens what a tap on the notification opens, on a running MainActivity. */
	private Fragment tap(MainActivity main, Notification notification) {
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		main.onNewIntent(intent);
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	@Test
	public void theRegistrationIdReachesTheStandIn() throws Exception {
		MainActivity main = signIn("anna@example.org", "Anna", R.id.login_google);
		String id = GoogleCloudMessaging.getInstance(main).register();
		waitFor(() -> server.knowsRegistrationId(id));
		assertTrue(main.hasGcm());

		// the push service and the app forget the id: the stand-in asks for a new registration
		main.getSharedPreferences("gcm", 0).edit().clear().commit();
		main.getSharedPreferences("gcm_standin", 0).edit().clear().commit();
		main.onPause();
		main.onResume();
		waitFor(main::hasGcm);
		String renewed = GoogleCloudMessaging.getInstance(main).register();
		assertNotEquals(id, renewed);
		waitFor(() -> server.knowsRegistrationId(renewed));
	}

	@Test
	public void myPicturesPushesPostNotificationsThatOpenMyPictures() {
		MainActivity main = signIn("anna@example.org", "Anna", R.id.login_google);
		main.onPause();
		push("type", "com_mypics");
		assertEquals(main.getString(R.string.notification_mypics_comment_title),
				shadowOf(onlyNotification()).getContentTitle());
		push("type", "mypics_rating", "rating_count", "3");
		Notification rating = onlyNotification();
		assertEquals(main.getString(R.string.notification_mypics_rating_text, 3), shadowOf(rating).getContentText());
		assertTrue(tap(main, rating) instanceof MyPicturesFragment);
	}

	@Test
	public void chatPushesNotifyOnlyWhenTheSettingAllows() {
		MainActivity main = signIn("anna@example.org", "Anna", R.id.login_google);
		main.onPause();
		push("type", "chatref", "chatId", "c1", "data_author", "Bob", "data_message", "It\\'s me");
		Notification chat = onlyNotification();
		assertEquals("It's me", shadowOf(chat).getContentText());
		assertTrue(tap(main, chat) instanceof ChatOverviewFragment);

		manager().cancelAll();
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putBoolean("prefs_notify_chat_message", false).commit();
		push("type", "chatref", "chatId", "c1", "data_author", "Bob", "data_message", "again");
		assertEquals(0, notifications().size());
	}

	@Test
	public void theOpenMainScreenRefreshesInsteadOfNotifying() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Bob's screen goes to the background
		signIn("bob@example.org", "Bob", R.id.login_google).onPause();
		String bob = prefs.getString("account_token_v1", "");
		prefs.edit().clear().commit();
		MainActivity main = signIn("anna@example.org", "Anna", R.id.login_google);
		String anna = prefs.getString("account_token_v1", "");
		waitFor(() -> main.getClientInfo() != null);
		push("type", "com_mypics");
		assertEquals(0, notifications().size());

		AtomicBoolean sent = new AtomicBoolean();
		prefs.edit().putString("account_token_v1", bob).commit();
		AddCommentRequest comment = new AddCommentRequest(main, new WebserviceListener<AddCommentRequest>() {
			@Override
			public void onWebserviceSuccess(AddCommentRequest request) {
				sent.set(true);
			}

			@Override
			public void onWebserviceError(AddCommentRequest request, ErrorStatus status, Exception e) {
			}
		});
		comment.setPictureId("ZKdqrJyf");
		comment.setText("Hello everyone");
		comment.send();
		prefs.edit().putString("account_token_v1", anna).commit();
		waitFor(sent::get);
		push("type", "comref", "pictureId", "ZKdqrJyf");
		waitFor(() -> main.getClientInfo().getLatestChatCommentDate().getTime() > 0);
	}

	@Test
	public void openingTheAppClearsTheNotification() {
		MainActivity main = signIn("anna@example.org", "Anna", R.id.login_google);
		main.onPause();
		push("type", "com_mypics");
		assertEquals(1, notifications().size());
		main.onResume();
		assertEquals(0, notifications().size());
	}

	@Test
	public void theAdMobBannerReplacesTheFailedAmazonOneWithGenderTargeting() {
		MainActivity main = signIn("anna@example.org", "Anna", R.id.login_google);
		ViewGroup frame = main.findViewById(R.id.adView);
		AdView banner = (AdView) frame.getChildAt(0);
		assertEquals(0, banner.getLoadedRequest().getGender());

		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("prefs_gender_new", "MALE").commit();
		main = launch();
		assertEquals(2, ((AdView) ((ViewGroup) main.findViewById(R.id.adView)).getChildAt(0))
				.getLoadedRequest().getGender());
	}
}
