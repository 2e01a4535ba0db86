package de.alretra.ratemypicture2.utils;

import android.content.SharedPreferences;

import java.util.Date;

/**
 * Remembers the newest date seen per item in the given preferences, to mark newer comments,
 * ratings and chat messages. A null date is never new and never stored.
 */
public class LatestItemTracker {
	private static final String COMMENT_PREFIX = "latest_comment_";
	private static final String RATING_KEY = "latest_rating";
	private static final String CHAT_MESSAGE_PREFIX = "latest_chat_message_";

	public static boolean hasNewComments(SharedPreferences prefs, String itemId, Date latest) {
		return isNewer(prefs, COMMENT_PREFIX + itemId, latest);
	}

	public static boolean hasNewRatings(SharedPreferences prefs, Date latest) {
		return isNewer(prefs, RATING_KEY, latest);
	}

	public static boolean hasNewChatMessages(SharedPreferences prefs, String chatId, Date latest) {
		return isNewer(prefs, CHAT_MESSAGE_PREFIX + chatId, latest);
	}

	public static void setLatestComment(SharedPreferences prefs, String itemId, Date date) {
		storeMax(prefs, COMMENT_PREFIX + itemId, date);
	}

	public static void setLatestRating(SharedPreferences prefs, Date date) {
		storeMax(prefs, RATING_KEY, date);
	}

	public static void setLatestChatMessage(SharedPreferences prefs, String chatId, Date date) {
		storeMax(prefs, CHAT_MESSAGE_PREFIX + chatId, date);
	}

	private static boolean isNewer(SharedPreferences prefs, String key, Date latest) {
		return latest != null && latest.getTime() > prefs.getLong(key, 0);
	}

	// Keeps the maximum, so an older page cannot roll the stored date back.
	private static void storeMax(SharedPreferences prefs, String key, Date date) {
		if (isNewer(prefs, key, date))
			prefs.edit().putLong(key, date.getTime()).apply();
	}
}
