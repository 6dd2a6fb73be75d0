package app.vpn;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Current connection status. Updates are posted to the registered listener on the main thread;
 * with no listener set, only the stored state changes.
 */
public abstract class VpnStatus {
    public static volatile String state = "disconnected";
    public static volatile String lastError = null;
    public static volatile app.support.ValueConsumer listener = null;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    public static void publishStatus(String state, String error) {
      // Stored state changes even when no listener is set.
      VpnStatus.state = state;
      VpnStatus.lastError = error;
        Map event = MapsKt.mapOf(new Pair("type", "status"), new Pair("state", state), new Pair("error", error));
        // The listener is read once, so a concurrent change cannot null it between the check and
        // the post.
        app.support.ValueConsumer current = VpnStatus.listener;
        if (current != null) {
            mainHandler.post(new app.tasks.TaskRunner(10, current, event));
        }

        // Posted on every call, whether or not a listener is set.
        mainHandler.post(new StatusListenersTask(7, state));
    }
}
