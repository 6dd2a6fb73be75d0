package app.support;

/** Takes values handed to it, such as the status and stats events for the Dart side. */
public interface ValueConsumer {
    void accept(Object value);
}
