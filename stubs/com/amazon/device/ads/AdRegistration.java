/*
 * Stand-in for com.amazon.device.ads.AdRegistration (Amazon Mobile Ads SDK, not served by any
 * registry). There is no ad service to register with, so both calls do nothing.
 */
package com.amazon.device.ads;

public final class AdRegistration {

	private AdRegistration() {
	}

	public static void setAppKey(String key) {
	}

	public static void enableLogging(boolean enable) {
	}
}
