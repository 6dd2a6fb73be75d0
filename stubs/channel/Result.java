// Stand-in for Flutter's MethodChannel.Result (the Flutter engine is not part of this project).
package channel;

/** The answer to one method call: a value, an error, or not implemented. */
public interface Result {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
