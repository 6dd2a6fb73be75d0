package usage;

import java.time.Instant;
import java.time.ZoneOffset;

import preferences.PreferenceKey;

/** Daily usage kept in preferences: a set of day stamps per SDK and the count of active ones. */
public final class DailyUsage {
    public static final PreferenceKey ACTIVE_COUNT_KEY = new PreferenceKey("active-count");

    /** The UTC day of millis as yyyy-MM-dd. */
    public static String dayStamp(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString();
    }
}
