/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Play services Analytics,
 * not served by any registry). It sends nothing; trackers only keep their hits in memory.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private boolean dryRun;
	private boolean appOptOut;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * Stored only: the stand-in never sends anything.
	 */
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public void setAppOptOut(boolean optOut) {
		this.appOptOut = optOut;
	}

	public boolean getAppOptOut() {
		return appOptOut;
	}

	/**
	 * The xml configuration resource is not read.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker(this);
	}
}
