/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads / AdMob). Nothing is
 * requested; the request only keeps the targeting the app sets.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private final int gender;

	private AdRequest(int gender) {
		this.gender = gender;
	}

	public int getGender() {
		return gender;
	}

	public static final class Builder {
		private int gender;

		public Builder setGender(int gender) {
			this.gender = gender;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(gender);
		}
	}
}
