/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM, not
 * served by any registry). There is no push service: register() makes a registration id on the
 * device (random, kept per install), and a push reaches the app only as the broadcast the real
 * service sends (see deliver()).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_MESSAGE_TYPE = "message_type";
	private static final String PREFS = "gcm_standin";
	private static final String PREF_REGISTRATION_ID = "registration_id";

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
	 * Not in the real library: delivers a push message (its extras) to this app as the ordered
	 * RECEIVE broadcast the push service sends. For tests.
	 */
	public static void deliver(Context context, Bundle extras) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtras(extras);
		context.sendOrderedBroadcast(intent, null);
	}
}
