// Stand-in for the Kochava SDK's com.kochava.base.Tracker: configure once with an app GUID, then
// each event sent is recorded in Tracker.events and printed, so a run can read what Kochava would
// receive. Events sent before configure are dropped, as the SDK does.
package com.kochava.base;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Tracker {

	/** Every event sent after configure, in order, as "GUID event-type-or-name {data}". */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private static Configuration configuration;

	private Tracker() {
	}

	public static synchronized void configure(Configuration config) {
		configuration = config;
		System.out.println("Kochava configured: guid " + config.appGuid + " log level " + config.logLevel);
	}

	public static synchronized void sendEvent(Event event) {
		if (configuration == null) {
			System.out.println("Kochava not configured, event dropped: " + event);
			return;
		}
		String line = configuration.appGuid + " " + event;
		events.add(line);
		System.out.println("Kochava event: " + line);
	}

	public static class Configuration {
		private String appGuid;
		private int logLevel;

		public Configuration(Context context) {
		}

		public Configuration setAppGuid(String appGuid) {
			this.appGuid = appGuid;
			return this;
		}

		public Configuration setLogLevel(int logLevel) {
			this.logLevel = logLevel;
			return this;
		}
	}

	public static class Event {
		private final String name;
		private final JSONObject data = new JSONObject();

		public Event(int eventType) {
			this.name = Integer.toString(eventType);
		}

		public Event(String eventName) {
			this.name = eventName;
		}

		public Event setContentId(String contentId) {
			return put("content_id", contentId);
		}

		public Event setUserName(String userName) {
			return put("user_name", userName);
		}

		public Event setDuration(double duration) {
			return put("duration", duration);
		}

		public Event setPrice(double price) {
			return put("price", price);
		}

		public Event setCurrency(String currency) {
			return put("currency", currency);
		}

		public Event addCustom(String key, String value) {
			return put(key, value);
		}

		private Event put(String key, Object value) {
			try {
				data.put(key, value);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
			return this;
		}

		@Override
		public String toString() {
			return name + " " + data;
		}
	}
}
