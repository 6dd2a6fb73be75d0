package androidx.datastore.preferences.protobuf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Small map helpers. */
public final class c_2 {
    /** A new map holding the one entry key = value. */
    public static Map q(Class key, Object value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    /** An unmodifiable copy of map. */
    public static Map r(Map map) {
        return Collections.unmodifiableMap(new HashMap(map));
    }
}
