package app.futures;

import app.concurrent.BaseFuture;

/** A call still running: its future takes the result (TaskRunner kind 4) or the failure. */
public final class PendingCall {
    public final BaseFuture future;

    public PendingCall(BaseFuture future) {
        this.future = future;
    }

    /** Fails the future unless it is already set; answers whether it did. */
    public boolean setFailure(Throwable failure) {
        if (BaseFuture.ATOMIC_HELPER.casValue(this.future, null, new BaseFuture.Failure(failure))) {
            BaseFuture.complete(this.future);
            return true;
        }
        return false;
    }
}
