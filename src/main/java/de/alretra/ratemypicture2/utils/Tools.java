package de.alretra.ratemypicture2.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.Date;

public class Tools {

	/**
	 * The webservice sends dates as Unix seconds. 0 (unset) gives the epoch, never null.
	 */
	public static Date setDateFromLong(long seconds) {
		return new Date(seconds * 1000L);
	}

	public static void copyTextToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * Undoes PHP's addslashes: each backslash is dropped and the character after it kept. Null stays
	 * null.
	 */
	public static String stripSlashes(String text) {
		if (text == null)
			return null;
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				if (++i < text.length())
					result.append(text.charAt(i));
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
