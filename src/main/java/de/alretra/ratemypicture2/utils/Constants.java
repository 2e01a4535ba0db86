package de.alretra.ratemypicture2.utils;

public class Constants {
	/**
	 * This device's id from the last ClientInfo; null until one has arrived.
	 */
	public static String ownDeviceId;
}
