package taskutil;

import app.async.TaskCompletion;

/** Ready-made task results. */
public abstract class TaskResults {
    /** A completion already failed with e. */
    public static TaskCompletion failed(Exception e) {
        TaskCompletion completion = new TaskCompletion();
        completion.setException(e);
        return completion;
    }
}
