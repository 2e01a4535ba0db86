package de.alretra.ratemypicture2.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.alretra.ratemypicture2.MainActivity;
import de.alretra.ratemypicture2.utils.MyLog;

import java.io.IOException;

/**
 * Registers this install for GCM push messages. The registration id is kept together with the app
 * version it was made for; a new app version registers again. A new id is sent to the server
 * with the next client info update, which is started right away.
 */
public class GcmHelper {

	// GCM sender id (the Google API project number); the real one is not part of the sources
	private static final String SENDER_ID = "000000000000";

	private static final String PREFS_NAME = "gcm";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";

	private final MainActivity activity;
	private boolean registering = false;

	public GcmHelper(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Registers in the background unless a registration id for this app version exists.
	 */
	public void register() {
		if (getRegistrationId() == null) {
			registerInBackground();
		}
	}

	/**
	 * Registers again, e.g. when the server asks for it.
	 */
	public void forceRegister() {
		registerInBackground();
	}

	/**
	 * @return the stored registration id, or null if there is none for this app version
	 */
	public String getRegistrationId() {
		SharedPreferences prefs = getPreferences();
		String registrationId = prefs.getString(PROPERTY_REG_ID, null);
		if (registrationId == null || registrationId.equals("")) {
			return null;
		}
		if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion()) {
			MyLog.i("GCM: app version changed");
			return null;
		}
		return registrationId;
	}

	private void registerInBackground() {
		if (registering) {
			return;
		}
		registering = true;
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String registrationId = null;
				try {
					registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					MyLog.i("GCM: registered");
				} catch (IOException e) {
					MyLog.w("GCM: registration failed: " + e.getMessage());
				}
				final String newId = registrationId;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						registering = false;
						if (newId != null) {
							storeRegistrationId(newId);
							// sends the new id to the server
							if (!activity.isFinishing()) {
								activity.updateClientInfo();
							}
						}
					}
				});
			}
		}).start();
	}

	private void storeRegistrationId(String registrationId) {
		getPreferences().edit()
				.putString(PROPERTY_REG_ID, registrationId)
				.putInt(PROPERTY_APP_VERSION, getAppVersion())
				.commit();
	}

	private SharedPreferences getPreferences() {
		return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private int getAppVersion() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// cannot happen for the own package
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
