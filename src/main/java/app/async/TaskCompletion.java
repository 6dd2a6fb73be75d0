package app.async;

/** Completes a task once, with a result or an exception; later completions are ignored. */
public final class TaskCompletion {
    public boolean complete;
    public Object result;
    public Exception exception;

    public synchronized void setResult(Object value) {
        if (!complete) {
            complete = true;
            result = value;
        }
    }

    public synchronized void setException(Exception e) {
        if (!complete) {
            complete = true;
            exception = e;
        }
    }
}
