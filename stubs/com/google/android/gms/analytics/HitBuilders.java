package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v4 SDK's HitBuilders, which no registry here serves. Only the
 * event builder is used: it collects the fields that were set into the map that Tracker.send
 * takes.
 */
public class HitBuilders {

    /** An event hit; only the fields that were set go into the built map. */
    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<>();

        public EventBuilder(String category, String action) {
            // The SDK's builder uses the keys "&ec" and "&ea" and adds "&t" = "event"; these are
            // plain names.
            fields.put("category", category);
            fields.put("action", action);
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("value", Long.toString(value));
            return this;
        }

        /** A copy of the fields, so later setters do not change a hit already built. */
        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }
}
