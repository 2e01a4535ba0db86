/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads / AdMob). Nothing is
 * requested, so the targeting the app sets is not kept.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public Builder setGender(int gender) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
