/*
 * Stand-in for com.facebook.FacebookSdk (Facebook Android SDK, a sign-in service not served here).
 * Facebook sign-in goes through the identity toolkit stand-in, so there is nothing to set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
	}
}
