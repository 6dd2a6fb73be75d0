package preferences;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Preferences being edited, keyed by PreferenceKey; no change is allowed once frozen. */
public final class MutablePreferences {
    public final Map preferencesMap;
    public boolean frozen;

    public MutablePreferences(Map preferencesMap) {
        this.preferencesMap = preferencesMap;
    }

    /** An unmodifiable copy, so the preferences may change while it is read. */
    public Map asMap() {
        return Collections.unmodifiableMap(new LinkedHashMap(this.preferencesMap));
    }

    public void checkNotFrozen() {
        if (this.frozen) {
            throw new IllegalStateException("Preferences are frozen");
        }
    }

    public void set(PreferenceKey key, Object value) {
        checkNotFrozen();
        this.preferencesMap.put(key, value);
    }
}
