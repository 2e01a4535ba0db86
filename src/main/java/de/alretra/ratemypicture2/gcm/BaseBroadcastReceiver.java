/*
 * Receives GCM broadcast intents, classifies each one by its GCM message type and passes it to one
 * of three subclass hooks: send errors go to onError, deleted-message notices go to onDeleted, and
 * data messages go to onMessage. Intents with no extras or an empty extras bundle are ignored, and
 * so are message types other than these three.
 */
package de.alretra.ratemypicture2.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.alretra.ratemypicture2.utils.MyLog;

/**
 * Base class for receiver of broadcast messages from GCM 
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Values of the "type" extra in a data message, which subclasses use to choose the action.
	 */
	public static final String TYPE_COMMENT_REFRESH = "comref";
	public static final String TYPE_CHAT_REFRESH = "chatref";
	public static final String TYPE_MY_PICS_RATING = "mypics_rating";
	public static final String TYPE_NEW_COMMENT_MY_PICS = "com_mypics";

	/**
	 * Keys of extras read from a data message's bundle.
	 */
	public static final String EXTRA_MESSAGE = "data_message";
	public static final String EXTRA_AUTHOR = "data_author";
	public static final String EXTRA_RATING_COUNT = "rating_count";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		String messageType = gcm.getMessageType(intent);
		if (extras != null && !extras.isEmpty()) {
			MyLog.i("Received: " + extras.toString());
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				onError();
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				onDeleted();
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// Post notification of received message.
				if (extras.getString("type") == null) {
					MyLog.w("Received broadcast, but \"type\" extra was null - aborting");
					return;
				}
				onMessage(context, extras);
			}
		}
	}

	protected abstract void onError();

	protected abstract void onDeleted();

	protected abstract void onMessage(Context context, Bundle extras);

}
