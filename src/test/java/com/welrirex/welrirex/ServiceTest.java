package com.welrirex.welrirex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.*;
import android.service.quicksettings.Tile;
import io.nekohasekai.libbox.BoxService;
import java.util.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** The service's side, started as the app and the tile start it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowTunBuilder.class)
public class ServiceTest {
    AppHost host = new AppHost();
    Context context = RuntimeEnvironment.getApplication();
    List<Object> events = new ArrayList<>();

    BoxService start(boolean fromTile) throws Exception {
        // Listening comes first because the tests read events by position, and events.get(0) must
        // be the earliest status event; a listener added after the start intent could miss it.
        host.activity.get().engine.listen(MainActivity.STATUS_CHANNEL, null, events::add);
        context.startService(new Intent(context, WelriRexService.class).setAction("com.welrirex.START")
                .putExtra("config", "{}").putExtra("fromTile", fromTile));
        host.settle();
        return host.service.get().boxService;
    }

    @After
    public void stop() throws Exception {
        // Cleared before anything else so that a probe value set by one test can't reach the next.
        // The teardown action only runs when a service was created.
        System.clearProperty("welrirex.probe");
        if (host.service != null) {
            host.service.get().executor.execute(new app.vpn.VpnServiceAction(host.service.get(), 0));
            host.settle();
        }
    }

    @Test
    public void reportsStatusToTheTileAndStatsEachSecond() throws Exception {
        OzodTileService tile = Robolectric.buildService(OzodTileService.class).create().get();
        tile.onStartListening();
        ShadowTrafficStats.setTotalRxBytes(1000);
        start(false);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        ShadowTrafficStats.setTotalRxBytes(126000);
        // Between start and here the receive counter rises from 1000 to 126000, which is 125000
        // bytes. downBytes reports the total, not the rise. 125000 bytes in one second is
        // 1,000,000 bits, twice the downBps bound checked below.
        Thread.sleep(1500);
        host.settle();
        // Index 1 is expected to be the first stats event, after the status event at index 0.
        Map stats = (Map) events.get(1);
        assertEquals("stats", stats.get("type"));
        assertEquals(126000L, stats.get("downBytes"));
        assertTrue((Long) stats.get("downBps") > 500000L);
        // Stopping through the VPN channel is expected to flip the still-listening tile back to
        // inactive.
        host.call(MainActivity.VPN_CHANNEL, "stop", null);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onStopListening();
    }

    @Test
    public void tileStartConnectsOnceTheProbeSeesTraffic() throws Exception {
        System.setProperty("welrirex.probe", "204");
        start(true);
        // The one-second wait gives the probe, set to 204, time to run; the first status event
        // must then be connected.
        Thread.sleep(1000);
        host.settle();
        assertEquals("connected", ((Map) events.get(0)).get("state"));
    }

    @Test
    public void tileStartGivesUpWithoutTraffic() throws Exception {
        System.setProperty("welrirex.probe", "0");
        context.getSharedPreferences("ozod_tile_profile", 0).edit().putString("blob", "x").apply();
        BoxService core = start(true);
        Thread.sleep(33000);
        host.settle();
        assertEquals(2, core.resetCount);
        assertFalse(context.getSharedPreferences("ozod_tile_profile", 0).contains("blob"));
        Notification notice = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2027);
        assertEquals(context.getString(com.welrirex.app.R.string.tile_fail_title), notice.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(WelriRexService.running);
        assertEquals("disconnected", app.vpn.VpnStatus.state);
        // Maps print as key=value, so this catches state=connected in any event, not just the last
        // one.
        assertFalse(events.toString().contains("=connected"));
    }

    @Test
    public void followsTheDefaultNetworkAndLogsTheCore() throws Exception {
        BoxService core = start(false);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(7);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        shadowOf(cm).setLinkProperties(network, link);
        // A fresh ShadowNetworkCapabilities has no capabilities at all, and the core is expected
        // to see this network as metered.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        // Takes the first registered callback, which the service is expected to have registered
        // while starting.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        callback.onAvailable(network);
        assertEquals("lo", core.defaultInterfaceName);
        // The index is checked against the JVM's own lookup of lo, since the test runs on the host
        // machine.
        assertEquals(java.net.NetworkInterface.getByName("lo").getIndex(), core.defaultInterfaceIndex);
        assertTrue(core.defaultInterfaceMetered);
        callback.onLost(network);
        // Once the network is lost, the core must be told index -1.
        assertEquals(-1, core.defaultInterfaceIndex);
        // updateInterfaces writes each interface as name#index followed by mtu and addresses, so a
        // line starting with lo# shows the loopback was listed.
        assertTrue(core.interfaces.stream().anyMatch(line -> line.startsWith("lo#")));
        app.vpn.LibboxListIterator array = new app.vpn.LibboxListIterator(1, new p4.x_2[] {new p4.x_2()});
        assertEquals(1, array.len());
        assertFalse(array.hasNext());
        assertTrue(ShadowLog.getLogsForTag("GoStd").stream().anyMatch(log -> log.msg.startsWith("started")));
    }
}
