// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders: builders of hit
// parameter maps (event and app view hits) for Tracker.send.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	/**
	 * The library's EventBuilder extends HitBuilder, which adds setters such as setNonInteraction
	 * and setCustomDimension; this stub sets only the four event fields.
	 */
	public static class EventBuilder {
		private final Map<String, String> params = new LinkedHashMap<String, String>();

		public EventBuilder() {
			params.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			params.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			params.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			params.put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			params.put("&ev", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(params);
		}
	}

	public static class AppViewBuilder {
		private final Map<String, String> params = new LinkedHashMap<String, String>();

		public AppViewBuilder() {
			params.put("&t", "screenview");
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(params);
		}
	}
}
