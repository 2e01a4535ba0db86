package de.alretra.ratemypicture2.utils;

/**
 * Image URLs for a picture id, below the webservice base URL (system property rmp.webservice).
 */
public class LazyImageHelper {

	private static String getBaseUrl() {
		return System.getProperty("rmp.webservice", "https://webservice.example/v3/api/");
	}

	public static String getSmallImageUri(String pictureId) {
		return getBaseUrl() + "pic/s/" + pictureId;
	}

	public static String getMediumImageUri(String pictureId) {
		return getBaseUrl() + "pic/m/" + pictureId;
	}

	public static String getLargeImageUri(String pictureId) {
		return getBaseUrl() + "pic/l/" + pictureId;
	}

	public static String getLargeChatImageUri(String pictureId) {
		return getBaseUrl() + "chatpic/l/" + pictureId;
	}

	public static String getSmallChatImageUri(String pictureId) {
		return getBaseUrl() + "chatpic/s/" + pictureId;
	}

	/**
	 * The veiled variant shown until the user reveals the image.
	 */
	public static String getHiddenChatImageUri(String pictureId) {
		return getBaseUrl() + "chatpic/h/" + pictureId;
	}
}
