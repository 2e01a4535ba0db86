/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Play services Analytics).
 * send() keeps the last hits in memory (for tests) and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private static final int MAX_HITS = 100;

	private final GoogleAnalytics analytics;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private boolean anonymizeIp;
	private String screenName;

	Tracker(GoogleAnalytics analytics) {
		this.analytics = analytics;
	}

	public void setAnonymizeIp(boolean anonymize) {
		this.anonymizeIp = anonymize;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Keeps the hit (plus the current screen name under "&cd") unless the app opted out.
	 */
	public synchronized void send(Map<String, String> params) {
		if (analytics.getAppOptOut()) {
			return;
		}
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null) {
			hit.put("&cd", screenName);
		}
		if (anonymizeIp) {
			hit.put("&aip", "1");
		}
		hits.add(hit);
		if (hits.size() > MAX_HITS) {
			hits.remove(0);
		}
	}

	/**
	 * The hits kept so far (at most the last 100), oldest first.
	 */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
