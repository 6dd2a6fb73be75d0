/*
 * Boots MainActivity and installs the key store provider on construction. On first use in the JVM,
 * it routes https connections to a probe that returns the welrirex.probe code (default 204), or
 * throws IOException when that code is 0. call passes a method call to the engine and then
 * settles. Settling starts the service for queued service intents and hands MainActivity intents
 * back to the activity. It then waits on the service executor, idles the main looper, and destroys
 * a service that stopped itself.
 */
package com.welrirex.welrirex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.net.VpnService;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import channel.MethodCall;
import channel.ResultHandler;

import java.io.File;
import java.io.IOException;
import java.net.*;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the system's part for the app under Robolectric: the device key store, the TUN device, the
 * network the tile's probe sees (system property welrirex.probe: an HTTP code, or 0 for none), and the
 * delivery of started services and activities.
 */
public final class AppHost {
    /**
     * URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a second
     * call, so this flag guards it across every host created.
     */
    private static boolean networkInstalled;
    /**
     * setup takes the activity through its start-up lifecycle, so each host begins with a live
     * activity and engine.
     */
    public final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Null until settle sees a started-service intent; set back to null once the service stops
     * itself.
     */
    public ServiceController<WelriRexService> service;
    /**
     * Incremented for each onStartCommand, as the system gives each start a new id.
     */
    private int startId;

    public AppHost() {
        install();
    }

    /**
     * Synchronized so two hosts built at once can't both pass the flag check.
     */
    public static synchronized void install() {
        AndroidKeyStoreProvider.install();
        if (!networkInstalled) {
            networkInstalled = true;
            // Returning null for other protocols leaves the JDK's default handlers in charge of
            // them.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new HttpURLConnection(url) {
                        @Override
                        public int getResponseCode() throws IOException {
                            // Read on every response, so changing the property between steps
                            // changes what the next probe sees.
                            int code = Integer.getInteger("welrirex.probe", 204);
                            if (code == 0) {
                                throw new IOException("no network");
                            }
                            return code;
                        }

                        @Override
                        public void connect() {
                        }

                        @Override
                        public void disconnect() {
                        }

                        @Override
                        public boolean usingProxy() {
                            return false;
                        }
                    };
                }
            });
        }
    }

    /** The TUN device: a file; the per-app lists of the last one built are kept for a look. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        /**
         * Written by establish and read later by the test, possibly from a different thread.
         */
        public static volatile List<String> allowed;
        public static volatile List<String> disallowed;
        private final List<String> allow = new ArrayList<>();
        private final List<String> disallow = new ArrayList<>();
        @RealObject
        VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAllowedApplication(String name) throws PackageManager.NameNotFoundException {
            // Looks the package up first, so an uninstalled name throws NameNotFoundException as
            // the platform builder does.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(name, 0);
            allow.add(name);
            // Returns the real builder so chained builder calls keep working.
            return real;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String name) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(name, 0);
            disallow.add(name);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // The lists are published only when the interface is established, so a start that
            // fails earlier leaves the previous lists in place.
            allowed = allow;
            disallowed = disallow;
            // The descriptor returned is a fresh temporary file, opened read-write.
            return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** A call from the Dart side, answered after the app settles. */
    public ResultHandler call(String channel, String method, Object arguments) throws Exception {
        // No callback; callers read the handler's fields after settle.
        ResultHandler result = new ResultHandler(null);
        activity.get().engine.invokeMethod(channel, new MethodCall(method, arguments), result);
        // Settling before returning lets answers that depend on service or looper work arrive
        // first.
        settle();
        return result;
    }

    /** Installs a launchable app. */
    public static void installApp(String name, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo launcher = new ActivityInfo();
        launcher.packageName = name;
        launcher.name = name + ".Main";
        launcher.applicationInfo = info.applicationInfo;
        ResolveInfo resolved = new ResolveInfo();
        resolved.activityInfo = launcher;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        // Colour comes from the name length: "com.a.maps", 10 characters, gives rgb(200, 90, 160).
        packages.setApplicationIcon(name, new ColorDrawable(Color.rgb(name.length() * 20, 90, 160)));
        // Registers a launcher activity, so queries for launchable apps find the package.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolved);
    }

    /** Delivers started services and app intents, waits for the service, runs the main looper. */
    public void settle() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every queued service intent: the first creates the service, and each intent then
        // gets onStartCommand with the next start id.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(WelriRexService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Hands MainActivity intents back to it through newIntent; the loop stops at the first
        // other intent and leaves it queued for the caller.
        for (Intent intent; (intent = app.peekNextStartedActivity()) != null && intent.getComponent() != null
                && MainActivity.class.getName().equals(intent.getComponent().getClassName()); ) {
            activity.newIntent(app.getNextStartedActivity());
        }
        if (service != null) {
            // Blocks until an empty task on the service executor completes, giving earlier
            // submitted work a chance to finish before the looper runs.
            service.get().executor.submit(() -> { }).get();
        }
        // Runs callbacks posted to the main thread, including channel answers.
        shadowOf(Looper.getMainLooper()).idle();
        // A service that stopped itself is destroyed and dropped, so the next start intent creates
        // a fresh one.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }
}
