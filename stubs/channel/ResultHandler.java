// Stand-in for the Flutter engine's reply to a method call (the Flutter engine is not part of this project).
package channel;

import java.util.function.Consumer;

/** Keeps the one answer to a call and hands it to the caller's listener, if any. */
public class ResultHandler implements Result {
    public final Consumer<ResultHandler> listener;
    public volatile boolean answered;
    public volatile Object value;
    public volatile String errorCode;
    public volatile String errorMessage;
    public volatile boolean notImplemented;

    public ResultHandler(Consumer<ResultHandler> listener) {
        this.listener = listener;
    }

    @Override
    public void success(Object value) {
        this.value = value;
        answer();
    }

    @Override
    public void error(String code, String message, Object details) {
        this.errorCode = code;
        this.errorMessage = message;
        answer();
    }

    @Override
    public void notImplemented() {
        this.notImplemented = true;
        answer();
    }

    private void answer() {
        if (answered) {
            throw new IllegalStateException("Reply already submitted");
        }
        answered = true;
        if (listener != null) {
            listener.accept(this);
        }
    }

    @Override
    public String toString() {
        if (!answered) {
            return "(no answer yet)";
        }
        if (notImplemented) {
            return "notImplemented";
        }
        return errorCode != null ? "error " + errorCode + ": " + errorMessage : String.valueOf(value);
    }
}
