// Stand-in for Firebase Common's component registrar (outside library, not available here): only the
// value sanitizer the heartbeat's installer entry calls.
package com.google.firebase;

public class FirebaseCommonRegistrar {
    /** Makes a value safe for a version entry: spaces and slashes become underscores. */
    public static String safeValue(String value) {
        return value.replace(' ', '_').replace('/', '_');
    }
}
