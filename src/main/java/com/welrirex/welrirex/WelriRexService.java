/*
 * Runs a VPN. A START intent goes foreground, records the profile and queues startCore on the
 * executor, which builds the tunnel interface with per-app rules, starts the core on its
 * descriptor, then sets up default-network tracking, the interface list and a one-second
 * traffic-stats timer. A STOP intent queues VpnServiceAction 0 on the same executor, so start and
 * stop work runs in arrival order. releaseResources undoes what startCore set up, and runs before
 * each start, after a failed start and in onDestroy. boxService is shared with the static
 * refreshDefaultInterface, which forwards default-network changes to the core while it is set.
 */
package com.welrirex.welrirex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.notify.NotificationBuilder;
import app.tasks.TaskRunner;
import app.vpn.ChannelHandler;
import app.vpn.LibboxListIterator;
import app.vpn.NetworkChangeCallback;
import app.vpn.PerAppSpec;
import app.vpn.TrafficStatsTask;
import app.vpn.VpnServiceAction;
import app.vpn.VpnStatus;

import com.welrirex.app.R;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.NetworkInterface;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.jvm.internal.Ref.LongRef;

/**
 * The VPN service: START builds the VPN interface with the per-app routing and runs the core on it;
 * STOP runs VpnServiceAction 0. Actions run one at a time on {@link #executor}.
 */
public final class WelriRexService extends VpnService {
    public static final String CHANNEL_ID = "ozod_vpn_status";
    public static final int NOTIFICATION_ID = 1;
    public static volatile boolean running;
    public static volatile WelriRexService instance;
    /**
     * Set just before the core starts and cleared by releaseResources before the core closes;
     * volatile so refreshDefaultInterface sees the current value from any thread.
     */
    public volatile BoxService boxService;
    /**
     * One thread, so queued START and STOP work runs one task at a time, in arrival order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public ParcelFileDescriptor tunInterface;
    public NetworkChangeCallback networkCallback;
    public Timer statsTimer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing but return START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if ("com.welrirex.START".equals(action)) {
            // Goes foreground before anything is queued, so the service is foreground even while
            // the executor is still busy with earlier work.
            startForeground(NOTIFICATION_ID, buildNotice());
            String config = intent.getStringExtra("config");
            boolean fromTile = intent.getBooleanExtra("fromTile", false);
            String mode = intent.getStringExtra("perAppMode");
            ArrayList<String> packages = intent.getStringArrayListExtra("perAppPackages");
            // Missing extras fall back to mode "all" with no packages, which startCore treats as
            // covering every app.
            PerAppSpec spec = new PerAppSpec(mode != null ? mode : "all", packages != null ? packages : Collections.emptyList());
            // Recorded before the start is queued, so the profile is kept even if startCore later
            // fails.
            OzodTileService.currentProfile = new Pair(config, spec);
            executor.execute(() -> startCore(config, spec, fromTile));
        } else if ("com.welrirex.STOP".equals(action)) {
            // A STOP sent right after a START runs only once that start has finished or failed.
            executor.execute(new VpnServiceAction(this, 0));
        }
        return START_NOT_STICKY;
    }

    private Notification buildNotice() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.contentTitle = getString(R.string.app_name);
        builder.contentText = getString(R.string.vpn_notice_text);
        builder.notification.icon = android.R.drawable.ic_lock_lock;
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            builder.contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        return builder.build();
    }

    /** Runs on the executor: the interface, the core, the network tracking and the stats. */
    private void startCore(String config, PerAppSpec spec, boolean fromTile) {
        // Clears any previous run first, so a second START replaces the old interface and core
        // rather than leaving them open.
        releaseResources();
        BoxService core = null;
        try {
            Builder builder = new Builder()
                    .setSession(getString(R.string.app_name))
                    .setMtu(9000)
                    .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName("172.19.0.2"));
            // With "include" only the listed apps use the VPN, and with "exclude" every app but
            // them does; any other mode adds nothing. A package that is not installed is logged
            // and skipped, so "include" with only missing packages adds no allowed app and the
            // builder then covers every app.
            for (Object name : spec.packages) {
                try {
                    if ("include".equals(spec.mode)) {
                        builder.addAllowedApplication((String) name);
                    } else if ("exclude".equals(spec.mode)) {
                        builder.addDisallowedApplication((String) name);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("WelriRex", "per-app package not installed: " + name);
                }
            }
            // establish returns null when the app lacks VPN permission.
            tunInterface = builder.establish();
            if (tunInterface == null) {
                throw new IllegalStateException("VPN permission not granted");
            }
            ChannelHandler logger = new ChannelHandler(2);
            // The core gets only the raw descriptor; the ParcelFileDescriptor stays in
            // tunInterface, and releaseResources closes it after the core.
            core = new BoxService(config, tunInterface.getFd(), logger::invoke);
            // Stored before start, so if start throws, releaseResources in the catch block finds
            // and closes this core.
            boxService = core;
            core.start();
        } catch (Exception e) {
            Log.e("WelriRex", "start failed", e);
            releaseResources();
            VpnStatus.publishStatus("disconnected", String.valueOf(e.getMessage()));
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        running = true;
        instance = this;
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        networkCallback = new NetworkChangeCallback(this, core);
        connectivity.registerDefaultNetworkCallback(networkCallback);
        core.updateInterfaces(new LibboxListIterator(0, deviceInterfaces()));
        LongRef time = new LongRef();
        LongRef rx = new LongRef();
        LongRef tx = new LongRef();
        // Baseline of time and total device traffic, held in mutable refs handed to
        // TrafficStatsTask, which the daemon timer runs every 1000 ms after a first 1000 ms delay.
        time.element = System.currentTimeMillis();
        rx.element = TrafficStats.getTotalRxBytes();
        tx.element = TrafficStats.getTotalTxBytes();
        statsTimer = new Timer("traffic-stats", true);
        statsTimer.scheduleAtFixedRate(new TrafficStatsTask(time, rx, tx), 1000L, 1000L);
        // Started from the tile, a tile-probe thread runs here instead of publishing connected.
        if (fromTile) {
            new Thread(new TaskRunner(9, this, core), "tile-probe").start();
        } else {
            VpnStatus.publishStatus("connected", null);
        }
    }

    /** The device's interfaces, each with its name, index, MTU and addresses. */
    private static ArrayList deviceInterfaces() {
        ArrayList list = new ArrayList();
        try {
            for (java.net.NetworkInterface device : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                List addresses = new ArrayList();
                for (InterfaceAddress address : device.getInterfaceAddresses()) {
                    addresses.add(address.getAddress().getHostAddress() + "/" + address.getNetworkPrefixLength());
                }
                NetworkInterface item = new NetworkInterface();
                item.name = device.getName();
                item.index = device.getIndex();
                item.mtu = device.getMTU();
                item.addresses = new LibboxListIterator(1, addresses);
                list.add(item);
            }
        } catch (Exception e) {
            Log.w("WelriRex", "interfaces unavailable", e);
        }
        return list;
    }

    /**
     * Tells the core about the default network. The mask says what to look up: 2 the link
     * properties, 4 the capabilities.
     */
    public static void refreshDefaultInterface(WelriRexService service, Network network, LinkProperties linkProperties, NetworkCapabilities capabilities, int mask) {
        BoxService core = service.boxService;
        if (core == null) {
            return;
        }
        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        // Mask 6 looks up both; mask 2 looks up link properties and keeps the capabilities passed
        // in; mask 0 uses both arguments as given.
        if ((mask & 2) != 0) {
            linkProperties = connectivity.getLinkProperties(network);
        }
        if ((mask & 4) != 0) {
            capabilities = connectivity.getNetworkCapabilities(network);
        }
        if (linkProperties == null || linkProperties.getInterfaceName() == null) {
            return;
        }
        String name = linkProperties.getInterfaceName();
        int index = -1;
        try {
            java.net.NetworkInterface device = java.net.NetworkInterface.getByName(name);
            if (device != null) {
                index = device.getIndex();
            }
        } catch (Exception ignored) {
        }
        // Metered only when capabilities are known and lack NOT_METERED; null capabilities count
        // as unmetered.
        boolean metered = capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Constrained when Data Saver restricts this app's background data.
        boolean constrained = connectivity.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        core.updateDefaultInterface(name, index, metered, constrained);
    }

    /** Undoes what a start set up; safe to call when nothing runs. */
    public synchronized void releaseResources() {
        running = false;
        if (instance == this) {
            instance = null;
        }
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (networkCallback != null) {
            try {
                // Unregistering can throw, for example when the callback is no longer registered;
                // that is ignored so the rest of the cleanup still runs.
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
            networkCallback = null;
        }
        // The field is cleared before close, so later readers of boxService find null instead of a
        // closed core.
        BoxService core = boxService;
        boxService = null;
        if (core != null) {
            core.close();
        }
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (Exception ignored) {
            }
            tunInterface = null;
        }
    }

    @Override
    public void onDestroy() {
        releaseResources();
        // shutdown refuses new tasks but lets already queued ones run, and does not wait for them.
        executor.shutdown();
        super.onDestroy();
    }
}
