/*
 * A Kotlin Function0 that picks its work by kind and casts the untyped value to match: kind 0
 * lists launchable apps for a MainActivity, kind 1 asks an update manager to complete an update,
 * and any other kind builds a share provider authority string. A value of the wrong type for the
 * kind fails with ClassCastException only when invoke runs.
 */
package app.vpn;

import android.content.Context;
import android.util.Log;

import binding.ServiceConnector;

import com.welrirex.welrirex.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import logging.Logger;

public final class ValueProvider implements Function0 {
    public final int kind;
    public final Object value;

    public ValueProvider(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.value;
                return AppListUtil.installedLaunchableApps(mainActivity);
            case 1:
                support.UpdateManager updateManager = ((updates.UpdatePlugin) this.value).updateManager;
                // Without an update manager, kind 1 does nothing and still returns Unit.
                if (updateManager != null) {
                    support.UpdateService updateService = updateManager.service;
                    String packageName = updateManager.context.getPackageName();
                    ServiceConnector connector = updateService.connector;
                    // With no service connector, error code -9 is logged only if ERROR logging is
                    // enabled for the tag, and a failed task result is built.
                    if (connector == null) {
                        Logger logger = support.UpdateService.LOGGER;
                        Object[] args = {-9};
                        if (Log.isLoggable("PlayCore", Log.ERROR)) {
                            Log.e("PlayCore", Logger.format(logger.tag, "onError(%d)", args));
                        }
                        taskutil.TaskResults.failed(new updateerrors.UpdateException(-9));
                    } else {
                        support.UpdateService.LOGGER.info("completeUpdate(%s)", packageName);
                        // Both UpdateTask objects share one TaskCompletion; the inner task
                        // (variant 1) carries the package name and is wrapped by the outer one
                        // (variant 2), which is posted to the connector's handler to run there.
                        app.async.TaskCompletion completion = new app.async.TaskCompletion();
                        support.UpdateTask completeTask = new support.UpdateTask(updateService, completion, completion, packageName, 1);
                        support.UpdateTask postedTask = new support.UpdateTask(connector, completion, completion, completeTask, 2);
                        connector.handler().post(postedTask);
                    }
                }
                return Unit.INSTANCE;
            default:
                share.ShareHelper shareHelper = (share.ShareHelper) this.value;
                Context context = shareHelper.activity;
                // The activity is preferred over the plain context; the authority is the package
                // name plus a fixed suffix.
                if (context == null) {
                    context = shareHelper.context;
                }
                return context.getPackageName() + ".flutter.share_provider";
        }
    }
}
