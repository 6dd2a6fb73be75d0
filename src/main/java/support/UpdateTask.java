package support;

import android.os.Bundle;

import app.async.TaskCompletion;

import binding.ServiceConnector;

import storeupdate.StoreUpdateService;

import updateerrors.UpdateException;

/**
 * kind 1 asks the store's update service to complete the update of the package named by payload,
 * whose answer completes tracked; kind 2 runs the inner task (payload), which its poster has put on
 * the connector's thread. A failure thrown by either fails completion.
 */
public final class UpdateTask implements Runnable, StoreUpdateService.Callback {
    public final Object owner;
    public final TaskCompletion completion;
    public final TaskCompletion tracked;
    public final Object payload;
    public final int kind;

    public UpdateTask(Object owner, TaskCompletion completion, TaskCompletion tracked, Object payload, int kind) {
        this.owner = owner;
        this.completion = completion;
        this.tracked = tracked;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 1:
                    ServiceConnector connector = ((UpdateService) this.owner).connector;
                    connector.service.completeUpdate((String) this.payload, this);
                    return;
                default:
                    ((Runnable) this.payload).run();
                    return;
            }
        } catch (Exception e) {
            this.completion.setException(e);
        }
    }

    /** The store's answer to kind 1: error code 0 completes tracked, any other fails it. */
    @Override
    public final void onCompleteUpdate(Bundle result) {
        UpdateService.LOGGER.info("onCompleteUpdate", new Object[0]);
        int errorCode = result.getInt("error.code", -2);
        if (errorCode != 0) {
            this.tracked.setException(new UpdateException(errorCode));
        } else {
            this.tracked.setResult(null);
        }
    }
}
