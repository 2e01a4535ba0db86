/*
 * Stand-in for com.amazon.device.ads.AdLayout (Amazon Mobile Ads SDK banner view). It has no ads:
 * loadAd() reports NO_FILL to the listener on the main looper, as the SDK does when it has no ad
 * to give, so the app can fall back to another network.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {

	private AdListener listener;
	private boolean destroyed;

	public AdLayout(Activity activity, AdSize adSize) {
		super(activity);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * @return true: the (empty) load was started; the result comes through the listener.
	 */
	public boolean loadAd(AdTargetingOptions options) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onAdFailedToLoad(AdLayout.this,
							new AdError(AdError.ErrorCode.NO_FILL, "No ad available"));
				}
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
		listener = null;
		removeAllViews();
	}
}
