package proto.encode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The property maps of a FieldDescriptor. */
public final class PropertyMaps {
    /** A new map holding the one entry key = value. */
    public static Map of(Class key, Object value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    /** An unmodifiable copy of map. */
    public static Map unmodifiableCopy(Map map) {
        return Collections.unmodifiableMap(new HashMap(map));
    }
}
