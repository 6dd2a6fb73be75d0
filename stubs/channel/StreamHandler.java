// Stand-in for Flutter's EventChannel.StreamHandler (the Flutter engine is not part of this project).
package channel;

/** Starts and stops a stream of events when the Dart side listens or cancels. */
public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
}
