package app.collection;

import java.util.HashMap;

/** A map of pending entries by key. */
public final class KeyedMap extends HashMap {
}
