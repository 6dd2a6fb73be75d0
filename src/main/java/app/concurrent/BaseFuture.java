package app.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A future whose value is set once by compare-and-set, then announced by complete(). A null value
 * marks it unset: a null result is stored as NULL and a failure as a Failure.
 */
public abstract class BaseFuture {
    /** Stands for a null result. */
    public static final Object NULL = new Object();

    public static final AtomicHelper ATOMIC_HELPER = new AtomicHelper();

    private volatile Object value;

    /** A failed outcome. */
    public static final class Failure {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }
    }

    /** Sets a future's value only while it holds the expected one. */
    public static final class AtomicHelper {
        private static final AtomicReferenceFieldUpdater VALUE =
                AtomicReferenceFieldUpdater.newUpdater(BaseFuture.class, Object.class, "value");

        public boolean casValue(BaseFuture future, Object expect, Object update) {
            return VALUE.compareAndSet(future, expect, update);
        }
    }

    /** Wakes every thread waiting in get() once the value is set. */
    public static void complete(BaseFuture future) {
        synchronized (future) {
            future.notifyAll();
        }
    }

    /** Waits for the value; a failure is thrown as an ExecutionException with its cause. */
    public final Object get() throws InterruptedException, ExecutionException {
        Object outcome;
        synchronized (this) {
            while ((outcome = this.value) == null) {
                wait();
            }
        }
        if (outcome instanceof Failure) {
            throw new ExecutionException(((Failure) outcome).exception);
        }
        return outcome == NULL ? null : outcome;
    }
}
