// Stand-in for Flutter's EventChannel.EventSink (the Flutter engine is not part of this project).
package channel;

/** Where the events of a stream go while the Dart side listens. */
public interface EventSink {
    void success(Object event);
}
