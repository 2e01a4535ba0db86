/*
 * Stand-in for com.amazon.device.ads.AdSize (Amazon Mobile Ads SDK).
 */
package com.amazon.device.ads;

public final class AdSize {

	public static final AdSize SIZE_320x50 = new AdSize();

	private AdSize() {
	}
}
