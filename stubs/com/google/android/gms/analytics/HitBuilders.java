// Stand-in for Google Analytics v4 of Google Play services (com.google.android.gms.analytics.HitBuilders): builds hits
// as maps of hit parameters: "&t" the hit type, "&ec", "&ea", "&el", "&ev" an event's category, action, label, value.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static final String HIT_TYPE = "&t";
	public static final String CATEGORY = "&ec";
	public static final String ACTION = "&ea";
	public static final String LABEL = "&el";
	public static final String VALUE = "&ev";

	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder() {
			hit.put(HIT_TYPE, "event");
		}

		public EventBuilder setCategory(String category) {
			hit.put(CATEGORY, category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put(ACTION, action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put(LABEL, label);
			return this;
		}

		public EventBuilder setValue(long value) {
			hit.put(VALUE, Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put(HIT_TYPE, "screenview");
			return hit;
		}
	}
}
