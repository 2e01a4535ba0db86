package de.alretra.ratemypicture2.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made once per installation and kept in the app's private preferences. The id is
 * also cached statically, so a later instance without context still gets it.
 */
public class Installation {
	private static final String PREFS_NAME = "installation";
	private static final String KEY_ID = "installation_id";

	private static String sId;

	public Installation(Context context) {
		if (context != null) {
			load(context);
		}
	}

	private static synchronized void load(Context context) {
		if (sId != null)
			return;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		sId = id;
	}

	/**
	 * Null only when no instance with a context has been made yet.
	 */
	public String getId() {
		return sId;
	}
}
