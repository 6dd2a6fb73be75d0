// Stand-in for Flutter's platform-channel MethodCall (the Flutter engine is not part of this project).
package channel;

import java.util.Map;

/** A method call from the Dart side: the method's name and its arguments (a Map, or null). */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when there are no arguments or no such key. */
    public Object argument(String key) {
        return arguments instanceof Map ? ((Map) arguments).get(key) : null;
    }
}
