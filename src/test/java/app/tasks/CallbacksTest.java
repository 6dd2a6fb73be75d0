/*
 * Drives TaskRunner and ServiceHandler against plain-Java components, so each case can be checked
 * without an Android runtime. The first integer argument selects the case under test. Each test
 * builds its collaborators and runs one or more cases. It then asserts on the fields and results
 * those collaborators expose afterwards.
 */
package app.tasks;

import static org.junit.Assert.*;

import app.async.PendingTask;
import app.async.TaskCompletion;
import app.components.DeferredProvider;
import app.components.LazySet;
import app.core.AppRegistry;
import app.core.TypedCallback;
import app.crypto.KeyMaterial;
import app.executors.ResultFuture;
import app.futures.PendingCall;
import app.inject.ValueProvider;
import app.messaging.RequestDeduplicator;
import app.messaging.TaskSource;
import app.primitives.ParameterSpec;
import app.primitives.PrimitiveFactory;
import app.results.ListForwarder;
import app.support.EventSink;
import app.support.ValueConsumer;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import kotlin.Unit;
import org.junit.Test;

/** Components, messaging and tasks: the parts that need no Android. */
public class CallbacksTest {
    @Test
    public void provideOnceThenLazySet() {
        // One-slot array so the anonymous callback can record its argument; a captured local must
        // be effectively final.
        Object[] handled = new Object[1];
        DeferredProvider p = new DeferredProvider(new TypedCallback(0) {
            public void handle(Object provided) { handled[0] = provided; }
        });
        ValueProvider v = () -> "v";
        // Case 1 gives v to the provider: the test expects it stored as the delegate, passed to
        // the handler, and the handler then cleared.
        new TaskRunner(1, p, v).run();
        assertSame(v, p.delegate);
        assertSame(v, handled[0]);
        assertNull(p.handler);
        // Providing a second time to the same provider must throw IllegalStateException, so
        // providing is one-shot.
        assertThrows(IllegalStateException.class, () -> new TaskRunner(1, p, v).run());

        LazySet s = new LazySet();
        // Runs once before values exists and once after; the expected state is v in pending and
        // its provided value "v" in values.
        new TaskRunner(2, s, v).run();
        s.values = new HashSet();
        new TaskRunner(2, s, v).run();
        assertEquals(Set.of(v), s.pending);
        assertEquals(Set.of("v"), s.values);
    }

    @Test
    public void removeTokenAndDeleteApp() {
        RequestDeduplicator d = new RequestDeduplicator();
        // Two tokens, so removing one can be shown to leave the other untouched.
        d.pending.put("t", 1);
        d.pending.put("u", 2);
        PendingTask task = new PendingTask() {};
        // removeToken is expected to pass the task through unchanged and drop only the "t" entry.
        assertSame(task, new ServiceHandler(0, d, "t").removeToken(task));
        assertEquals(Map.of("u", 2), d.pending);

        AppRegistry.register("a");
        TaskCompletion deleted = new TaskCompletion(), unknown = new TaskCompletion();
        // Case 5 runs twice for the same name: the first run deletes the registered app and the
        // second finds none. Both completions must still end with Unit.INSTANCE.
        new TaskRunner(5, "a", deleted).run();
        new TaskRunner(5, "a", unknown).run();
        assertEquals(Unit.INSTANCE, deleted.result);
        assertEquals(Unit.INSTANCE, unknown.result);
        assertThrows(IllegalStateException.class, () -> AppRegistry.getInstance("a"));
    }

    @Test
    public void callableIntoFuture() throws Exception {
        ResultFuture a = new ResultFuture(), b = new ResultFuture(), c = new ResultFuture();
        Exception boom = new Exception();
        new TaskRunner(4, (Callable) () -> "v", new PendingCall(a)).run();
        // A second callable aims at the already completed future a; the later get still yields
        // "v", so the first result wins.
        new TaskRunner(4, (Callable) () -> "late", new PendingCall(a)).run();
        // A null result still completes the future, with null as its value.
        new TaskRunner(4, (Callable) () -> null, new PendingCall(b)).run();
        new TaskRunner(4, (Callable) () -> { throw boom; }, new PendingCall(c)).run();
        assertEquals("v", a.get());
        assertNull(b.get());
        // A thrown exception surfaces from get as the cause of an ExecutionException, as the same
        // instance.
        assertSame(boom, assertThrows(ExecutionException.class, c::get).getCause());
    }

    @Test
    public void deliveries() {
        List got = new ArrayList();
        ValueConsumer keep = got::add;
        ArrayList list = new ArrayList();
        // Case 7 goes through two nested EventSinks and still reaches keep, so each wrapper
        // forwards the value.
        new TaskRunner(7, new EventSink(new EventSink(keep)), "a").run();
        new TaskRunner(10, keep, "b").run();
        // run is expected to absorb the consumer's exception: nothing is recorded for "c", and the
        // test goes on.
        new TaskRunner(10, (ValueConsumer) x -> { throw new IllegalStateException(); }, "c").run();
        // Case 11 forwards the list object itself, so the expected entry is that same list.
        new TaskRunner(11, new ListForwarder(got::add), list).run();
        assertEquals(List.of("a", "b", list), got);
    }

    @Test
    public void callIntoCompletion() {
        TaskCompletion ok = new TaskCompletion(), failed = new TaskCompletion();
        Exception boom = new Exception();
        // Case 13 copies either the source's result or its thrown exception into the completion.
        new TaskRunner(13, (TaskSource) () -> "r", ok).run();
        new TaskRunner(13, (TaskSource) () -> { throw boom; }, failed).run();
        assertEquals("r", ok.result);
        assertSame(boom, failed.exception);
    }

    @Test
    public void createSecureResult() throws Exception {
        // The factory joins key and parameter with a slash, so "k/p" shows exactly which two
        // inputs createSecureResult passed on.
        PrimitiveFactory f = (k, v) -> k + "/" + v;
        assertEquals("k/p", new ServiceHandler(0, f, new ParameterSpec("p")).createSecureResult(new KeyMaterial("k")));
    }
}
