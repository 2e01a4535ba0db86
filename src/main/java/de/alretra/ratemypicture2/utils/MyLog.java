/*
 * Offers only the debug, info and warning levels; each call passes its message on unchanged with
 * the shared tag.
 */
package de.alretra.ratemypicture2.utils;

import android.util.Log;

/**
 * Writes to android.util.Log under one fixed tag.
 */
public class MyLog {
	private static final String TAG = "RateMyPicture";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void w(String message) {
		Log.w(TAG, message);
	}
}
