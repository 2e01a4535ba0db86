/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM, not
 * served by any registry), together with the push service behind it. register() makes a
 * registration id on the device (random, kept per install) and remembers the install it made it
 * for; send() is the service's one way to push: it delivers the extras to that install as the
 * ordered RECEIVE broadcast, one after the other as the system sends them. It reaches only installs
 * in this JVM (the tests and tools/start.sh).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_MESSAGE_TYPE = "message_type";
	private static final String PREFS = "gcm_standin";
	private static final String PREF_REGISTRATION_ID = "registration_id";
	/** The push service's registrations: the install each id was made for. */
	private static final Map<String, Context> INSTALLS = new HashMap<>();

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * @return the registration id of this install; the sender ids do not change it.
	 */
	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_REGISTRATION_ID, null);
		if (id == null) {
			id = "local-" + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(PREF_REGISTRATION_ID, id).commit();
		}
		synchronized (INSTALLS) {
			INSTALLS.put(id, context);
		}
		return id;
	}

	/**
	 * @return the "message_type" extra, or MESSAGE_TYPE_MESSAGE when the intent has none.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/**
	 * The push service: delivers the data as string extras of the ordered RECEIVE broadcast to the
	 * install that the registration id was made for, on its main thread. An unknown id gets nothing.
	 */
	public static void send(String registrationId, Map<String, String> data) {
		final Context install;
		synchronized (INSTALLS) {
			install = INSTALLS.get(registrationId);
		}
		if (install == null) {
			return;
		}
		final Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(install.getPackageName());
		for (Map.Entry<String, String> extra : data.entrySet()) {
			intent.putExtra(extra.getKey(), extra.getValue());
		}
		// One ordered broadcast ends before the next begins, as the system sends them: each waits
		// until the main thread has nothing left to do.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
					@Override
					public boolean queueIdle() {
						if (!Looper.myQueue().isIdle()) {
							return true;
						}
						install.sendOrderedBroadcast(intent, null);
						return false;
					}
				});
			}
		});
	}
}
