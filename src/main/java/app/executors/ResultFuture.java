package app.executors;

import app.concurrent.BaseFuture;

/** The future a PendingCall completes. */
public final class ResultFuture extends BaseFuture {
}
