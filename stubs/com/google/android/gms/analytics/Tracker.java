// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: each hit sent is the
// tracker's own fields (tracking id and those set) plus the hit's, recorded in Tracker.hits and
// printed, so a run can read what analytics would receive.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	/** Every hit sent by any tracker, in order. */
	public static final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	Tracker(String trackingId) {
		fields.put("&tid", trackingId);
	}

	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new LinkedHashMap<String, String>(fields);
		hit.putAll(params);
		hits.add(hit);
		System.out.println("GoogleAnalytics hit: " + hit);
	}
}
