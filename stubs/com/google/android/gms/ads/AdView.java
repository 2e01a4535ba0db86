/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads / AdMob banner). It loads no
 * ad: loadAd() shows a plain placeholder box with the word "Ad" in the banner's size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

	private AdSize adSize = AdSize.BANNER;
	private AdRequest loadedRequest;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		loadedRequest = request;
		removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		TextView placeholder = new TextView(getContext());
		placeholder.setText("Ad");
		placeholder.setTextColor(Color.WHITE);
		placeholder.setBackgroundColor(Color.GRAY);
		placeholder.setGravity(Gravity.CENTER);
		addView(placeholder, new LayoutParams((int) (adSize.getWidth() * density),
				(int) (adSize.getHeight() * density), Gravity.CENTER));
	}

	/** Not in the real library: the request of the last loadAd, for tests. */
	public AdRequest getLoadedRequest() {
		return loadedRequest;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		removeAllViews();
	}
}
