package app.support;

/** Hands each posted value on to its delegate, a ValueConsumer. */
public final class EventSink implements ValueConsumer {
    public final Object delegate;

    public EventSink(Object delegate) {
        this.delegate = delegate;
    }

    public void post(Object value) {
        ((ValueConsumer) this.delegate).accept(value);
    }

    @Override
    public void accept(Object value) {
        post(value);
    }
}
