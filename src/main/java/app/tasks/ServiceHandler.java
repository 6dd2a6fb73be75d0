/*
 * Each interface method casts the stored service and payload objects to the types it needs, so a
 * handler works only through the method matching how it was built, and a mismatch fails with
 * ClassCastException. Component resolution either reports one platform or install attribute as a
 * version entry or delegates to a wrapped factory under a trace section. The critical section
 * either deletes events by id or records invalid-payload drop counts per transport. The remaining
 * methods drop a pending token under the deduplicator's lock, forward an intent to the messaging
 * service, or build a primitive from key material.
 */
package app.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Trace;

import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.messaging.FirebaseMessagingService;

import app.async.PendingTask;
import app.async.TaskCallback;
import app.async.TaskHandler;
import app.collection.KeyedMap;
import app.components.Component;
import app.components.ComponentContainer;
import app.components.ComponentFactory;
import app.core.TypedCallback;
import app.crypto.KeyMaterial;
import app.heartbeat.VersionEntry;
import app.messaging.RequestDeduplicator;
import app.metrics.DropReason;
import app.primitives.ParameterSpec;
import app.primitives.PrimitiveFactory;
import app.storage.EventStore;
import app.sync.CriticalSection;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Shared implementation of several callbacks; kind selects the behaviour.
public final class ServiceHandler implements CriticalSection, TaskCallback, TaskHandler, ComponentFactory {
    public final int kind;
    public final Object payload;
    public final Object service;

    public ServiceHandler(int kind, Object service, Object payload) {
        this.kind = kind;
        this.service = service;
        this.payload = payload;
    }

    /**
     * Ignores kind: the service is the primitive factory and the payload supplies the parameter
     * value combined with the material's key; security errors propagate to the caller.
     */
    public Object createSecureResult(KeyMaterial material) throws GeneralSecurityException {
        PrimitiveFactory prim = (PrimitiveFactory) this.service;
        ParameterSpec protoRef = (ParameterSpec) this.payload;
        return prim.create(material.getKey(), protoRef.getValue());
    }

    @Override
    public Object resolveHeartbeatInfo(ComponentContainer container) {
        switch (this.kind) {
            case 6:
                String payloadStr = (String) this.service;
                TypedCallback pair = (TypedCallback) this.payload;
                Context context = (Context) container.get(Context.class);
                String info;

                // The callback's own kind picks which attribute becomes the entry's value, and
                // missing application info yields an empty string rather than null.
                switch (pair.kind) {
                    case 1:
                        ApplicationInfo appInfo = context.getApplicationInfo();
                        info = appInfo != null ? String.valueOf(appInfo.targetSdkVersion) : "";
                        break;
                    case 2:
                        ApplicationInfo appInfo2 = context.getApplicationInfo();
                        info = appInfo2 != null ? String.valueOf(appInfo2.minSdkVersion) : "";
                        break;
                    case 3:
                        PackageManager pm = context.getPackageManager();
                        // Checks run in a fixed order, so a device declaring both television and
                        // watch features reports tv; embedded is tested only on API 26 and later,
                        // and no match gives an empty string.
                        if (pm.hasSystemFeature("android.hardware.type.television")) {
                            info = "tv";
                        } else if (pm.hasSystemFeature("android.hardware.type.watch")) {
                            info = "watch";
                        } else if (pm.hasSystemFeature("android.hardware.type.automotive")) {
                            info = "auto";
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !pm.hasSystemFeature("android.hardware.type.embedded")) {
                            info = "";
                        } else {
                            info = "embedded";
                        }
                        break;
                    default:
                        // Any other callback kind reports the installer package passed through
                        // safeValue, or an empty string when no installer is recorded.
                        String installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                        info = installerPackage != null ? FirebaseCommonRegistrar.safeValue(installerPackage) : "";
                        break;
                }
                return new VersionEntry(payloadStr, info);

            default:
                String className = (String) this.service;
                Component component = (Component) this.payload;
                try {
                    // The section is named after the component class, and endSection in finally
                    // closes it even when the wrapped factory throws.
                    Trace.beginSection(className);
                    return component.factory.resolveHeartbeatInfo(container);
                } finally {
                    android.os.Trace.endSection();
                }
        }
    }

    @Override
    public Object execute() {
        switch (this.kind) {
            case 0:
                UploadCoordinator owner = (UploadCoordinator) this.service;
                ArrayList ids = (ArrayList) this.payload;
                EventStore store = owner.eventStore;
                store.getClass();
                // An empty id list skips the statement entirely, so no DELETE with an empty IN
                // clause is compiled.
                if (ids.iterator().hasNext()) {
                    String idsClause = EventStore.toInClause(ids);
                    String sql = "DELETE FROM events WHERE _id in " + idsClause;
                    // try-with-resources releases the compiled statement even if execution throws.
                    try (SQLiteStatement statement = store.getDatabase().compileStatement(sql)) {
                        statement.execute();
                    }
                }
                return null;

            default:
                UploadCoordinator coordinator = (UploadCoordinator) this.service;
                HashMap failures = (HashMap) this.payload;
                Iterator it = failures.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    EventStore metricsStore = coordinator.metricsStore;
                    // Each map entry pairs a transport name with its Integer failure count,
                    // widened to long for the metrics store.
                    long count = ((Integer) entry.getValue()).intValue();
                    String transportName = (String) entry.getKey();
                    metricsStore.recordDropped(count, DropReason.INVALID_PAYLOD, transportName);
                }
                return null;
        }
    }

    @Override
    public Object removeToken(PendingTask remoteMessage) {
        RequestDeduplicator deduplicator = (RequestDeduplicator) this.service;
        String token = (String) this.payload;
        // The removal happens under the deduplicator's monitor, and the incoming task is returned
        // unchanged.
        synchronized (deduplicator) {
            KeyedMap messages = (KeyedMap) deduplicator.pending;
            messages.remove(token);
            return remoteMessage;
        }
    }

    @Override
    public void onMessageReceived(PendingTask remoteMessage) {
        FirebaseMessagingService messagingService = (FirebaseMessagingService) this.service;
        Intent intent = (Intent) this.payload;
        // The task argument is not used; only the stored intent is handed to the service.
        messagingService.handleIntent(intent);
    }
}
