package app.executors;

import android.os.StrictMode;

import app.tasks.TaskRunner;

import java.util.concurrent.ThreadFactory;

/** Makes threads that take the given priority and StrictMode policy before their task runs (TaskRunner kind 3). */
public final class ThreadFactoryConfig implements ThreadFactory {
    public final int priority;
    public final StrictMode.ThreadPolicy threadPolicy;

    /** threadPolicy may be null to keep the thread's own policy. */
    public ThreadFactoryConfig(int priority, StrictMode.ThreadPolicy threadPolicy) {
        this.priority = priority;
        this.threadPolicy = threadPolicy;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(new TaskRunner(3, this, runnable));
    }
}
