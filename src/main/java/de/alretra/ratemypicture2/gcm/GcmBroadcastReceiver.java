/*
 * Turns GCM data messages into system notifications: onMessage chooses a builder method by the
 * "type" extra, and each builder makes an intent that opens MainActivity on a given page, wraps it
 * in a PendingIntent and posts the notification. All three post under NOTIFICATION_ID, so a new
 * notification replaces whichever one is showing, and cancelNotification removes it by id. Chat
 * notifications are sent only when the default preferences allow them, while error, deleted and
 * unknown-type messages produce nothing.
 */
package de.alretra.ratemypicture2.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import de.alretra.ratemypicture2.MainActivity;
import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.utils.Tools;

/**
 * Receiver for broadcast messages from GCM. A notification will be displayed
 * according to the message which received.
 * 
 */
public class GcmBroadcastReceiver extends BaseBroadcastReceiver {
	/**
	 * all notifications share this ID, so that a new notification replaces the
	 * previous one
	 */
	public static final int NOTIFICATION_ID = 100024;
	/**
	 * Looked up again at the start of each send method, so it holds whatever the most recent send
	 * stored.
	 */
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	/* errors and deleted are not handled separately yet */
	@Override
	protected void onError() {
	}

	@Override
	protected void onDeleted() {
	}

	@Override
	protected void onMessage(Context context, Bundle extras) {
		/**
		 * based on different type of type, we'll display a corresponding
		 * notification
		 */

		MyLog.d("notification received!");

		String type = extras.getString("type");
		// The base class has already returned for a null type, so this switch on a String cannot
		// fail on null.
		switch (type) {
		case TYPE_NEW_COMMENT_MY_PICS:
			// Comment notifications for the user's pictures are sent without any preference check,
			// unlike chat notifications.
			sendMyPicturesCommentNotification(context);
			break;
		case TYPE_CHAT_REFRESH:
			if (isChatNotificationsEnabled(context)){
				sendChatMessageNotification(context, extras);
			}
			break;
		case TYPE_MY_PICS_RATING:
			sendPictureRatingNotification(context, extras);
			break;
		default:
			break;
		}
	}

	private boolean isChatNotificationsEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The chat preference defaults to true, so chat notifications appear until the user turns
		// them off.
		return prefs.getBoolean("prefs_notify_chat_message", true);
	}

	
	private void sendChatMessageNotification(Context context, Bundle extras) {
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The page extra tells MainActivity which view to open.
		Intent startRmpWithChats = new Intent(context, MainActivity.class);
		startRmpWithChats.putExtra(MainActivity.INTENT_KEY_PAGE, MainActivity.INTENT_VALUE_PAGE_CHATS);
		// SINGLE_TOP lets a MainActivity that is already on top receive the intent instead of a
		// new instance being started.
		startRmpWithChats.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// All three send methods use request code 0 for the same component, so FLAG_CANCEL_CURRENT
		// cancels any earlier PendingIntent and the new one carries the current page extra.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				startRmpWithChats, PendingIntent.FLAG_CANCEL_CURRENT);
		String message = extras.getString(EXTRA_MESSAGE);
		String author = extras.getString(EXTRA_AUTHOR);
		// Both values go through Tools.stripSlashes before they are checked and shown.
		message = Tools.stripSlashes(message);
		author = Tools.stripSlashes(author);
		// A missing message falls back to a generic text; for example, a bundle with only
		// data_author set gets the author title and the default text.
		String msgstr = (message != null) ? message : context.getResources()
				.getString(R.string.notification_chat_message_text);
		String title;
		if (author != null) {
			// The author name fills the placeholder in the format resource, which gives a title
			// naming the sender.
			title = String.format(context.getResources().getString(
					R.string.notification_chat_message_author), author);
		} else {
			title = context.getResources().getString(
					R.string.notification_chat_message_title);
		}
		// BigTextStyle shows the full message when the notification is expanded, and setAutoCancel
		// removes the notification once it is tapped.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setContentTitle(title)
				.setSmallIcon(R.drawable.ic_action_chat)
				.setStyle(
						new NotificationCompat.BigTextStyle().bigText(msgstr))
				.setContentText(msgstr)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_launcher)).setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	private void sendMyPicturesCommentNotification(Context context) {
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent startRmpWithMyPics = new Intent(context, MainActivity.class);
		startRmpWithMyPics.putExtra(MainActivity.INTENT_KEY_PAGE, MainActivity.INTENT_VALUE_PAGE_MYPICS);
		startRmpWithMyPics.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				startRmpWithMyPics, PendingIntent.FLAG_CANCEL_CURRENT);

		// This notification uses only fixed resource texts; none of the message extras are read.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setContentTitle(
						context.getResources().getString(
								R.string.notification_mypics_comment_title))
				.setSmallIcon(R.drawable.ic_action_comment)
				.setStyle(
						new NotificationCompat.BigTextStyle().bigText(context
								.getResources().getString(
										R.string.notification_mypics_comment_text)))
				.setContentText(
						context.getResources().getString(
								R.string.notification_mypics_comment_text))
				.setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	private void sendPictureRatingNotification(Context context, Bundle extras) {
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent startRmpWithMyPics = new Intent(context, MainActivity.class);
		startRmpWithMyPics.putExtra(MainActivity.INTENT_KEY_PAGE, MainActivity.INTENT_VALUE_PAGE_MYPICS);
		startRmpWithMyPics.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				startRmpWithMyPics, PendingIntent.FLAG_CANCEL_CURRENT);

		// The rating count arrives as a string extra and a missing key gives "0"; for example, "3"
		// is parsed to 3 and filled into the rating text. Text that is not a number makes parseInt
		// throw NumberFormatException.
		int ratingCount = Integer.parseInt(extras.getString(EXTRA_RATING_COUNT,
				"0"));
		String content = String.format(
				context.getResources().getString(
						R.string.notification_mypics_rating_text), ratingCount);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setContentTitle(
						context.getResources().getString(
								R.string.notification_mypics_rating))
				.setSmallIcon(R.drawable.ic_stat_star)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
				.setContentText(content).setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Static, so callers can clear a notification without a receiver instance; passing
	 * NOTIFICATION_ID removes the one the send methods post.
	 */
	public static void cancelNotification(Context ctx, int notifyId) {
		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager != null) {
			mNotificationManager.cancel(notifyId);
		}
	}

}
