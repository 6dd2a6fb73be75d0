package app.messaging;

/** Work whose result or failure completes a task (TaskRunner's default kind). The library's caller hands it in. */
public interface TaskSource {
    Object call() throws Exception;
}
