package binding;

import android.os.Handler;
import android.os.HandlerThread;

import storeupdate.StoreUpdateService;

/** Holds the bound store update service and the thread that calls into it. */
public final class ServiceConnector {
    public final StoreUpdateService service;
    private Handler handler;

    public ServiceConnector(StoreUpdateService service) {
        this.service = service;
    }

    /**
     * The handler of the connector's own thread, started on first use; tasks that call the
     * service are posted to it.
     */
    public synchronized Handler handler() {
        if (this.handler == null) {
            HandlerThread thread = new HandlerThread("UpdateServiceConnector", 10);
            thread.start();
            this.handler = new Handler(thread.getLooper());
        }
        return this.handler;
    }
}
