/*
 * Exercises what the app does with pushes and ads on Anna's device. Each push test lets anna()
 * create Bob's account and sign Anna in, has Bob act through sendAs, then reads Robolectric's
 * shadow of the system notification manager. Pushes become notifications only while MainActivity
 * is paused; with the main screen resumed, the test expects a refresh instead. notified() waits
 * for exactly one notification, so a test cancels all notifications before expecting the next one.
 * The last test checks the gender value in the banner's loaded ad request before and after a
 * preference change.
 */
package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddChatMessageRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddChatRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddCommentRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddRatingRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UploadPictureRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushAdsTest extends AppTestCase {
	/**
	 * Account handle returned by otherAccount and passed to sendAs so requests run as Bob; it is
	 * set only once anna() has run.
	 */
	private String bob;

	private NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(manager());
	}

	/** Bob signs in on this device before Anna; gives Anna's main screen once her client info is there. */
	private MainActivity anna() {
		// Bob's account must exist before Anna signs in, so his client info is the one cached
		// first and the refresh below is needed.
		bob = otherAccount("bob@example.org", "Bob");
		MainActivity main = signIn("anna@example.org", "Anna", R.id.login_google);
		// Bob's client info, cached on this device, shows first: wait for Anna's own
		refresh(main);
		return main;
	}

	/** Bob starts a chat with Anna; gives its id. */
	private String bobStartsAChat(MainActivity main) {
		// The cast reads the request built in the lambda back from sendAs, whose result chat
		// carries the id that Bob's later messages need.
		return ((AddChatRequest) sendAs(bob, () -> {
			AddChatRequest add = new AddChatRequest(main, listener);
			// Anna's profile id is the only participant given, so the chat goes to her device and
			// can raise a notification there.
			add.setParticipants(main.getClientInfo().getProfile().getId());
			return add;
		})).getResultChat().getId();
	}

	private void bobWrites(MainActivity main, String chat, String text) {
		sendAs(bob, () -> {
			AddChatMessageRequest message = new AddChatMessageRequest(main, listener);
			message.setChatId(chat);
			message.setText(text);
			return message;
		});
	}

	private Notification notified() {
		// The wait holds only at exactly one notification; a leftover one would make the count two
		// and the wait never ends, hence the cancelAll calls between expectations.
		waitFor(() -> notifications().size() == 1);
		return notifications().getAllNotifications().get(0);
	}

	/** Opens what a tap on the notification opens, on a running MainActivity. */
	private Fragment tap(MainActivity main, Notification notification) {
		// The shadow of the PendingIntent keeps the intent it wraps; handing it to onNewIntent
		// plays a tap that reaches the already running activity instead of launching a new one.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		main.onNewIntent(intent);
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	@Test
	public void aRenewedRegistrationIdReachesTheStandIn() {
		MainActivity main = anna();
		// the push service and the app forget the id: the stand-in asks for a new registration
		main.getSharedPreferences("gcm", 0).edit().clear().commit();
		main.getSharedPreferences("gcm_standin", 0).edit().clear().commit();
		// A pause and resume makes the activity see the cleared registration; the test then waits
		// until it holds a registration id again.
		main.onPause();
		main.onResume();
		waitFor(main::hasGcm);
		refresh(main);
		// Pausing before Bob acts is what turns his push into a notification rather than a screen
		// refresh.
		main.onPause();
		bobStartsAChat(main);
		assertEquals(main.getString(R.string.notification_chat_message_title), shadowOf(notified()).getContentTitle());
	}

	@Test
	public void aCommentAndARatingOnMyPictureNotifyAndOpenMyPictures() {
		MainActivity main = anna();
		// Collects each upload status into replies; the list is cleared just before send so the
		// wait below reacts only to this upload.
		UploadPictureRequest upload = new UploadPictureRequest(main, new StatusListener((BaseFragment) current(main)) {
			@Override
			public void webserviceSuccess(SimpleStatusRequest.Status status) {
				replies.add(status);
			}
		});
		upload.setSource(Picture.Source.GALLERY);
		upload.setGender(Picture.Gender.FEMALE);
		upload.setPictureBase64("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGNocHCAIwbiOACkQxAB/WCj8AAAAABJRU5ErkJggg==");
		replies.clear();
		upload.send();
		waitFor(() -> !replies.isEmpty());
		refresh(main);
		// After the refresh, Anna's profile picture id is the one Bob comments on and rates.
		String picture = main.getClientInfo().getProfile().getProfilePictureId();
		main.onPause();
		sendAs(bob, () -> {
			AddCommentRequest comment = new AddCommentRequest(main, listener);
			comment.setPictureId(picture);
			comment.setText("Nice one");
			return comment;
		});
		assertEquals(main.getString(R.string.notification_mypics_comment_title), shadowOf(notified()).getContentTitle());
		// Clears the comment notification so notified() sees only the one for the rating.
		manager().cancelAll();
		sendAs(bob, () -> {
			AddRatingRequest rating = new AddRatingRequest(main, listener);
			rating.setPictureId(picture);
			rating.setUserRating(7);
			rating.setGender(Picture.Gender.FEMALE);
			return rating;
		});
		Notification rating = notified();
		// The text is formatted with 1, the single rating Bob has given, and tapping the
		// notification must land on Anna's own pictures.
		assertEquals(main.getString(R.string.notification_mypics_rating_text, 1), shadowOf(rating).getContentText());
		assertTrue(tap(main, rating) instanceof MyPicturesFragment);
	}

	@Test
	public void aChatMessageNotifiesWithItsAuthorOnlyWhenTheSettingAllows() {
		MainActivity main = anna();
		main.onPause();
		String chat = bobStartsAChat(main);
		// Starting the chat already notifies; that notification is taken and cleared so the
		// message notification is the only one.
		notified();
		manager().cancelAll();
		bobWrites(main, chat, "It's me");
		Notification message = notified();
		assertEquals("It's me", shadowOf(message).getContentText());
		assertEquals(main.getString(R.string.notification_chat_message_author, "Bob"), shadowOf(message).getContentTitle());
		assertTrue(tap(main, message) instanceof ChatOverviewFragment);

		manager().cancelAll();
		// With the chat-message preference off, Bob's next message must leave no notification;
		// idle() is used since there is nothing to wait for.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putBoolean("prefs_notify_chat_message", false).commit();
		bobWrites(main, chat, "again");
		idle();
		assertEquals(0, notifications().size());
	}

	@Test
	public void theOpenMainScreenRefreshesInsteadOfNotifying() {
		MainActivity main = anna();
		bobStartsAChat(main);
		// A positive latest chat message date shows the resumed screen took in Bob's chat, while
		// the notification count stays zero.
		waitFor(() -> main.getClientInfo().getLatestChatMessageDate().getTime() > 0);
		assertEquals(0, notifications().size());
	}

	@Test
	public void openingTheAppClearsTheNotification() {
		MainActivity main = anna();
		main.onPause();
		bobStartsAChat(main);
		notified();
		// Resuming the app alone must clear the pending chat notification.
		main.onResume();
		assertEquals(0, notifications().size());
	}

	@Test
	public void theAdMobBannerReplacesTheFailedAmazonOneWithGenderTargeting() {
		// Signs in without Bob, so the banner's first request carries gender 0.
		MainActivity main = signIn("anna@example.org", "Anna", R.id.login_google);
		ViewGroup frame = main.findViewById(R.id.adView);
		AdView banner = (AdView) frame.getChildAt(0);
		assertEquals(0, banner.getLoadedRequest().getGender());

		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("prefs_gender_new", "MALE").commit();
		// A new activity is launched so the banner is built again and reads the gender preference
		// just stored; the asserted value then changes from 0 to 2.
		main = launch();
		assertEquals(2, ((AdView) ((ViewGroup) main.findViewById(R.id.adView)).getChildAt(0))
				.getLoadedRequest().getGender());
	}
}
