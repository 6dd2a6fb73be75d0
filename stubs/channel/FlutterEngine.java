// Stand-in for the Flutter engine's channel registry (the Flutter engine and the Dart side are not part of
// this project): the activity registers its handlers here, and the Dart side's stand-in calls them by name.
package channel;

import java.util.HashMap;

/** Named method channels and event channels. */
public final class FlutterEngine {
    public final HashMap<String, MethodCallHandler> methodChannels = new HashMap<>();
    public final HashMap<String, StreamHandler> eventChannels = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodCallHandler handler) {
        methodChannels.put(channel, handler);
    }

    public void setStreamHandler(String channel, StreamHandler handler) {
        eventChannels.put(channel, handler);
    }

    /** A call from the Dart side; a channel with no handler answers notImplemented, as Flutter does. */
    public void invokeMethod(String channel, MethodCall call, ResultHandler result) throws Exception {
        MethodCallHandler handler = methodChannels.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** The Dart side starts listening to a stream. */
    public void listen(String channel, Object arguments, EventSink events) {
        eventChannels.get(channel).onListen(arguments, events);
    }

    /** The Dart side stops listening to a stream. */
    public void cancel(String channel, Object arguments) {
        eventChannels.get(channel).onCancel(arguments);
    }
}
