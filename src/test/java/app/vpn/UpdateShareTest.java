/*
 * Runs the update flow and the share authority lookup under Robolectric through ValueProvider
 * cases 1 and 2. update wires an UpdatePlugin over an UpdateManager and UpdateService around the
 * given connector, then invokes it. The expected outcomes are as follows. With this app marked
 * downloaded, the store must record a completion once the connector's looper runs. With no
 * connector, the call returns Unit and logs error -9. An empty store makes an UpdateTask fail with
 * error -7.
 */
package app.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Log;
import app.async.TaskCompletion;
import binding.ServiceConnector;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import share.ShareHelper;
import storeupdate.StoreUpdateService;
import support.UpdateManager;
import support.UpdateService;
import support.UpdateTask;
import updates.UpdatePlugin;

@RunWith(RobolectricTestRunner.class)
public class UpdateShareTest {
    final Context app = RuntimeEnvironment.getApplication();

    Object update(ServiceConnector connector) {
        return new ValueProvider(1, new UpdatePlugin(new UpdateManager(app, new UpdateService(connector)))).invoke();
    }

    @Test
    public void completesDownloadedUpdateThroughStore() {
        StoreUpdateService store = new StoreUpdateService();
        store.downloaded.add(app.getPackageName());
        ServiceConnector connector = new ServiceConnector(store);
        update(connector);
        // Work posted to the connector's handler runs only when its looper is idled, so this must
        // come before the assertion.
        shadowOf(connector.handler().getLooper()).idle();
        assertEquals(List.of(app.getPackageName()), store.completed);
    }

    @Test
    public void noConnectorLogsMinus9() {
        assertSame(kotlin.Unit.INSTANCE, update(null));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("PlayCore").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("AppUpdateService : onError(-9)", item.msg);
    }

    @Test
    public void storeErrorFailsCompletion() {
        TaskCompletion done = new TaskCompletion();
        // The same completion fills both slots, so the failure lands in done whichever slot the
        // task uses.
        new UpdateTask(new UpdateService(new ServiceConnector(new StoreUpdateService())), done, done, "a.b", 1).run();
        assertEquals("Update error(-7)", done.exception.getMessage());
    }

    @Test
    public void shareAuthorityFromContext() {
        // The authority is the package name followed by ".flutter.share_provider".
        assertEquals(app.getPackageName() + ".flutter.share_provider",
                new ValueProvider(2, new ShareHelper(app, null)).invoke());
    }
}
