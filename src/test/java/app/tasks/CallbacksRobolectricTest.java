/*
 * Robolectric tests against the application context: heartbeat version entries read from the
 * package manager, component factories run inside a trace section, intents passed on by
 * ServiceHandler and TaskRunner, and threads made by ThreadFactoryConfig.
 */
package app.tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.StrictMode;
import app.components.Component;
import app.components.ComponentContainer;
import app.core.TypedCallback;
import app.executors.ThreadFactoryConfig;
import app.heartbeat.VersionEntry;
import app.messaging.IntentHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrace;

/** Components, messaging and tasks: the parts that need Android. */
@RunWith(RobolectricTestRunner.class)
public class CallbacksRobolectricTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Resolves only Context.class, to the app context; any other type gets null.
     */
    private final ComponentContainer box = type -> type == Context.class ? ctx : null;

    private String info(int kind) {
        return ((VersionEntry) new ServiceHandler(6, "lib", new TypedCallback(kind)).resolveHeartbeatInfo(box)).version;
    }

    @Test
    public void versionEntries() {
        PackageManager pm = ctx.getPackageManager();
        // With no installer and no device features set, kinds 3 and 4 both give empty strings.
        assertEquals(List.of("", ""), List.of(info(3), info(4)));
        // Kind 4 is expected to give this back as "a_b_c", with the space and the slash turned
        // into underscores.
        pm.setInstallerPackageName(ctx.getPackageName(), "a b/c");
        // With both features on, kind 3 is expected to report "watch", so watch wins over
        // automotive.
        shadowOf(pm).setSystemFeature("android.hardware.type.automotive", true);
        shadowOf(pm).setSystemFeature("android.hardware.type.watch", true);
        ApplicationInfo ai = ctx.getApplicationInfo();
        assertEquals(List.of("" + ai.targetSdkVersion, "" + ai.minSdkVersion, "watch", "a_b_c"),
                List.of(info(1), info(2), info(3), info(4)));
    }

    @Test
    public void factoryRunsInTraceSection() {
        // The factory returns the trace section open while it runs, so getting "comp" shows it
        // runs inside a section named after the component.
        Component c = new Component(x -> x == box ? ShadowTrace.getCurrentSections().peek() : null);
        assertEquals("comp", new ServiceHandler(0, "comp", c).resolveHeartbeatInfo(box));
        ServiceHandler bad = new ServiceHandler(0, "bad", new Component(x -> { throw new IllegalStateException(); }));
        assertThrows(IllegalStateException.class, () -> bad.resolveHeartbeatInfo(box));
        // The section is closed even when the factory throws.
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
    }

    @Test
    public void intentsReachTheirHandlers() {
        FirebaseMessagingService s = new FirebaseMessagingService();
        Intent i = new Intent("m");
        Intent[] got = new Intent[1];
        CountDownLatch latch = new CountDownLatch(1);
        new ServiceHandler(0, s, i).onMessageReceived(null);
        new TaskRunner(6, i, latch).run();
        new TaskRunner(12, (IntentHandler) x -> got[0] = x, i).run();
        // The same intent is expected in the service's handled list, in the background executor's
        // deliveries and in the handler, and the latch is counted down.
        assertEquals(List.of(i), s.handled);
        assertTrue(FlutterFirebaseMessagingBackgroundService.backgroundExecutor.delivered.contains(i));
        assertEquals(0, latch.getCount());
        assertSame(i, got[0]);
    }

    @Test
    public void threadsTakePriorityAndPolicy() throws Exception {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        Object[] seen = new Object[2];
        Thread t = new ThreadFactoryConfig(10, policy).newThread(() -> {
            seen[0] = Process.getThreadPriority(Process.myTid());
            seen[1] = StrictMode.getThreadPolicy().toString();
        });
        t.start();
        // join makes the thread's writes to seen visible here; the policy is compared through its
        // toString.
        t.join();
        assertArrayEquals(new Object[] {10, policy.toString()}, seen);
    }
}
