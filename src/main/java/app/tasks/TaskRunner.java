/*
 * Multiplexes many small Runnable jobs through one class. The constructor stores a type code plus
 * two untyped objects, and run() casts them to whatever that case expects, so each code must be
 * paired with matching objects or the cast fails. Most cases forward the argument to the target,
 * such as finishing a scheduler job, posting to a sink or feeding a consumer; others complete
 * futures and task completions from a callable's outcome. Case 9 probes outbound connectivity for
 * a VPN service for up to thirty seconds. If no traffic flows, it clears a saved profile entry,
 * posts a notice and hands a follow-up action to the service's executor.
 */
package app.tasks;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.welrirex.app.R;

import app.async.TaskCompletion;
import app.components.DeferredProvider;
import app.components.LazySet;
import app.concurrent.BaseFuture;
import app.core.AppRegistry;
import app.core.TypedCallback;
import app.executors.ResultFuture;
import app.executors.ThreadFactoryConfig;
import app.futures.PendingCall;
import app.inject.ValueProvider;
import app.messaging.IntentHandler;
import app.messaging.TaskSource;
import app.notify.ExpandedTextStyle;
import app.notify.NotificationBuilder;
import app.results.ListForwarder;
import app.support.EventSink;
import app.support.ValueConsumer;
import app.util.Errors;
import app.vpn.VpnServiceAction;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

// Runs one of several small jobs, selected by taskType, on a target with an argument.
public final class TaskRunner implements Runnable {
    public final Object argument;
    public final int taskType;
    public final Object target;

    public TaskRunner(int taskType, Object target, Object argument) {
        this.taskType = taskType;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0:
                JobService service = (JobInfoSchedulerService) this.target;
                Object argument = this.argument;
                // false tells JobScheduler the job does not need rescheduling.
                service.jobFinished((JobParameters) argument, false);
                break;
            case 1:
                DeferredProvider holder = (DeferredProvider) this.target;
                ValueProvider result = (ValueProvider) this.argument;
                // The not-provided check happens before the lock is taken; the handler is swapped
                // out and the delegate set under the lock, and the handler is called after the
                // lock is released.
                if (holder.delegate == DeferredProvider.NOT_PROVIDED) {
                    TypedCallback callback;
                    synchronized (holder) {
                        callback = holder.handler;
                        holder.handler = null;
                        holder.delegate = result;
                    }
                    // The handler that waited gets the provided value. Throws NullPointerException
                    // if no handler was registered before the delegate was set.
                    callback.handle(result);
                } else {
                    Errors.illegalState("provide() can be called only once.");
                }
                break;
            case 2:
                LazySet component = (LazySet) this.target;
                ValueProvider item = (ValueProvider) this.argument;
                synchronized (component) {
                    // While values is null the provider is queued unresolved in pending; once
                    // values exists the provider is resolved immediately and only its value is
                    // stored.
                    if (component.values == null) {
                        component.pending.add(item);
                    } else {
                        component.values.add(item.get());
                    }
                }
                break;
            case 3:
                ThreadFactoryConfig config = (ThreadFactoryConfig) this.target;
                Runnable task = (Runnable) this.argument;
                // Both settings apply to the calling thread, so the task below runs with that
                // priority and StrictMode policy; a null policy leaves the current policy in
                // place.
                android.os.Process.setThreadPriority(config.priority);
                StrictMode.ThreadPolicy policy = config.threadPolicy;
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy);
                }
                task.run();
                break;
            case 4:
                Callable callable = (Callable) this.target;
                PendingCall item2 = (PendingCall) this.argument;
                try {
                    Object result2 = callable.call();
                    ResultFuture future = (ResultFuture) item2.future;
                    // A null result is swapped for the NULL sentinel, because the compare-and-set
                    // below treats a null value as an unset future.
                    Object outcome = result2 == null ? BaseFuture.NULL : result2;
                    // Publish the value only if the future was still unset.
                    if (BaseFuture.ATOMIC_HELPER.casValue(future, null, outcome)) {
                        BaseFuture.complete(future);
                    }
                } catch (Exception e) {
                    // Any exception from the callable fails the pending call instead of escaping
                    // run().
                    item2.setFailure(e);
                }
                break;
            case 5:
                String appName = (String) this.target;
                TaskCompletion completion = (TaskCompletion) this.argument;
                try {
                    AppRegistry.getInstance(appName).delete();
                    completion.setResult(Unit.INSTANCE);
                } catch (IllegalStateException e2) {
                    // An IllegalStateException from the lookup or the delete still completes with
                    // Unit, the same as a successful delete; any other exception fails the
                    // completion.
                    completion.setResult(Unit.INSTANCE);
                } catch (Exception e3) {
                    completion.setException(e3);
                }
                break;
            case 6:
                Object obj = this.target;
                Object obj2 = this.argument;
                FlutterFirebaseMessagingBackgroundService.backgroundExecutor.deliver((Intent) obj, (CountDownLatch) obj2);
                break;
            case 7:
                // Case 7 posts through the sink's delegate, which must itself be an EventSink,
                // whereas case 8 posts to the sink directly.
                EventSink sink = (EventSink) this.target;
                Object dataObj = this.argument;
                ((EventSink) sink.delegate).post(dataObj);
                break;
            case 8:
                EventSink resultSink = (EventSink) this.target;
                Object dataObj2 = this.argument;
                resultSink.post(dataObj2);
                break;
            case 9:
                final com.welrirex.welrirex.WelriRexService svc = (com.welrirex.welrirex.WelriRexService) this.target;
                final io.nekohasekai.libbox.BoxService bs = (io.nekohasekai.libbox.BoxService) this.argument;

                // Probe connectivity until traffic flows or the deadline passes.
                final long deadline = System.currentTimeMillis() + 30000L;
                int fails = 0;
                // Each pass makes one probe with 4-second connect and read timeouts and then
                // sleeps 2 seconds, so quick failures give about fifteen probes before the
                // 30-second deadline.
                while (System.currentTimeMillis() < deadline) {

                    if (svc.boxService != bs) return; // box service changed meanwhile
                    boolean ok = false;
                    java.net.HttpURLConnection conn = null;
                    try {
                        java.net.URL url = new java.net.URL("https://www.gstatic.com/generate_204");
                        conn = (java.net.HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(4000);
                        conn.setReadTimeout(4000);
                        // Redirects are not followed, so a redirect answer counts as a failure
                        // instead of reaching another page.
                        conn.setInstanceFollowRedirects(false);
                        conn.setUseCaches(false);
                        int code = conn.getResponseCode();
                        // Only 204 or 200 counts as traffic; any exception from connecting or
                        // reading skips this line, leaving ok false so the pass counts as a
                        // failure.
                        ok = (code == 204) || (code == 200);
                    } catch (Exception ignored) {

                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                    if (ok) {
                        // The status is published only if the box service is still the one this
                        // probe was started for.
                        if (svc.boxService == bs) {
                            app.vpn.VpnStatus.publishStatus("connected", null);
                        }
                        return;
                    }
                    fails++;

                    // The network is reset at most twice, after the third and sixth failures, and
                    // errors from the reset are ignored.
                    if (fails == 3 || fails == 6) {
                        try { bs.resetNetwork(); } catch (Exception ignored) {}
                    }
                    // An interrupt ends the probe silently, with no notice and no follow-up
                    // action.
                    try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
                }

                if (svc.boxService != bs) return;
                Log.w("TunnelApp", "tile start: no traffic, giving up");
                // After the deadline, with the same box service still active, the saved blob entry
                // of the tile profile preferences is removed before the user is told.
                svc.getApplicationContext()
                    .getSharedPreferences("ozod_tile_profile", android.content.Context.MODE_PRIVATE)
                    .edit().remove("blob").apply();
                try {
                    android.app.NotificationManager nm =
                        (android.app.NotificationManager) svc.getSystemService(
                            android.content.Context.NOTIFICATION_SERVICE);
                    // Tapping the notice opens the app's launch activity; FLAG_IMMUTABLE is
                    // required for PendingIntents on Android 12 and later.
                    android.app.PendingIntent open = android.app.PendingIntent.getActivity(
                        svc, 1,
                        svc.getPackageManager().getLaunchIntentForPackage(svc.getPackageName()),
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT
                            | android.app.PendingIntent.FLAG_IMMUTABLE);
                    NotificationBuilder nb = new NotificationBuilder(svc, "ozod_vpn_status");
                    nb.contentTitle = NotificationBuilder.limitLength(svc.getString(R.string.tile_fail_title));
                    nb.contentText = NotificationBuilder.limitLength(svc.getString(R.string.tile_fail_text));
                    ExpandedTextStyle style = new ExpandedTextStyle(0);
                    style.bigText = NotificationBuilder.limitLength(svc.getString(R.string.tile_fail_text));
                    nb.setStyle(style);
                    nb.notification.icon = android.R.drawable.ic_lock_lock;
                    nb.contentIntent = open;
                    nb.setFlag(android.app.Notification.FLAG_AUTO_CANCEL, true);
                    // A fixed notification id means a later failure replaces this notice instead
                    // of adding another, and auto-cancel removes it once tapped.
                    nm.notify(2027, nb.build());
                } catch (Exception e) {
                    // Notification errors are only logged, so the follow-up action below still
                    // runs.
                    Log.w("TunnelApp", "tile failure notice", e);
                }
                // Runs on the service's executor, not on this probing thread.
                svc.executor.execute(new VpnServiceAction(svc, 0));
                break;
            case 10:
                ValueConsumer consumer = (ValueConsumer) this.target;
                Object value = this.argument;
                try {
                    // Exceptions from the consumer are swallowed, so run() never fails for this
                    // case.
                    consumer.accept(value);
                } catch (Exception e) {

                }
                break;
            case 11:
                final ListForwarder forwarder = (ListForwarder) this.target;
                final ArrayList list = (ArrayList) this.argument;
                forwarder.receiver.deliver(list);
                break;
            case 12:
                final IntentHandler intentHandler = (IntentHandler) this.target;
                final Intent item3 = (Intent) this.argument;
                intentHandler.handle(item3);
                break;
            default:
                TaskSource message = (TaskSource) this.target;
                TaskCompletion callback2 = (TaskCompletion) this.argument;
                // The default case completes the callback with the source's result, or with any
                // exception that call() throws.
                try {
                    callback2.setResult(message.call());
                } catch (Exception e4) {
                    callback2.setException(e4);
                }
                break;
        }
    }
}
