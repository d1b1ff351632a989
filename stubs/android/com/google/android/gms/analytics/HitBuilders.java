// Stand-in for the Google Play services class HitBuilders.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    public static final class EventBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        public EventBuilder() {
            // This stub uses plain key names. The library's builders use Measurement Protocol keys
            // such as &t, &ec and &ea.
            params.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static final class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "screenview");
            return params;
        }
    }
}
