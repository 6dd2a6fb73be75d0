/*
 * Drives the VPN and app-list channels through AppHost as the Dart side would, checking both
 * answers and system-side effects. The shadow TUN builder exposes the per-app lists of the last
 * interface built. The status listener collects events into events. A stop after each test keeps a
 * started service from carrying into the next. Cases cover the include, exclude and unset per-app
 * modes; refusal of missing or undecodable config; consent; wake and reset; and app listing and
 * icons.
 */
package com.welrirex.welrirex;

import static com.welrirex.welrirex.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import java.util.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** The VPN and app picker channels, as the Dart side drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowTunBuilder.class)
public class AppChannelsTest {
    AppHost host = new AppHost();
    List<Object> events = new ArrayList<>();

    /**
     * Packages are passed exactly as given, so tests can include nulls and padded names.
     */
    Map start(String config, String mode, Object packages) {
        Map args = new HashMap();
        args.put("config", config);
        args.put("perAppMode", mode);
        args.put("perAppPackages", packages);
        return args;
    }

    @After
    public void stop() throws Exception {
        // Runs even when nothing was started; a stop with no service must not fail.
        host.call(VPN_CHANNEL, "stop", null);
    }

    @Test
    public void startsAndStopsTheVpn() throws Exception {
        host.activity.get().engine.listen(STATUS_CHANNEL, null, events::add);
        AppHost.installApp("com.a.bank", "Bank");
        // Of the four requested entries, only the trimmed, installed name reaches the builder.
        assertEquals(true, host.call(VPN_CHANNEL, "start", start("{}", "include", Arrays.asList(" com.a.bank ", "com.a.gone", "bad", null))).value);
        assertTrue(WelriRexService.running);
        assertEquals(Arrays.asList("com.a.bank"), AppHost.ShadowTunBuilder.allowed);
        assertEquals("{}", host.service.get().boxService.config);
        assertEquals("connected", ((Map) events.get(0)).get("state"));
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
        assertEquals(true, host.call(VPN_CHANNEL, "isRunning", null).value);
        assertEquals(true, host.call(VPN_CHANNEL, "stop", null).value);
        assertEquals(false, host.call(VPN_CHANNEL, "isRunning", null).value);
        assertEquals("disconnected", ((Map) events.get(events.size() - 1)).get("state"));
        // After the service stops itself, settle destroys it and clears the controller.
        assertNull(host.service);
    }

    @Test
    public void routesPerAppModesAndRefusesBadStarts() throws Exception {
        AppHost.installApp("com.a.bank", "Bank");
        host.call(VPN_CHANNEL, "start", start("{}", "exclude", List.of("com.a.bank")));
        assertEquals(List.of("com.a.bank"), AppHost.ShadowTunBuilder.disallowed);
        // With no mode, the next interface gets neither an allowed nor a disallowed entry.
        host.call(VPN_CHANNEL, "start", start("{}", null, List.of("com.a.bank")));
        assertEquals(List.of(), AppHost.ShadowTunBuilder.allowed);
        assertEquals(List.of(), AppHost.ShadowTunBuilder.disallowed);
        // An empty config and a call with no arguments at all are both refused with no_config.
        assertEquals("no_config", host.call(VPN_CHANNEL, "start", start("", "all", null)).errorCode);
        assertEquals("no_config", host.call(VPN_CHANNEL, "start", null).errorCode);
        // The listener is attached only now, so the first event seen belongs to the bad start
        // below.
        host.activity.get().engine.listen(STATUS_CHANNEL, null, events::add);
        // Undecodable JSON leaves the service stopped and reports the decode failure on the status
        // channel.
        host.call(VPN_CHANNEL, "start", start("not json", "all", null));
        assertFalse(WelriRexService.running);
        assertTrue(((String) ((Map) events.get(0)).get("error")).startsWith("decode config"));
    }

    @Test
    public void asksForConsent() throws Exception {
        MainActivity activity = host.activity.get();
        assertEquals(false, host.call(VPN_CHANNEL, "isPrepared", null).value);
        // Cancelled, then accepted: the prepare answer waits for the activity result and is true
        // only for RESULT_OK.
        for (int code : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            channel.ResultHandler prepare = host.call(VPN_CHANNEL, "prepare", null);
            assertFalse(prepare.answered);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, code, null);
            assertEquals(code == Activity.RESULT_OK, prepare.value);
        }
        // A null prepare intent means consent is already held, so prepare answers true at once.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, host.call(VPN_CHANNEL, "prepare", null).value);
        assertEquals(true, host.call(VPN_CHANNEL, "openVpnSettings", null).value);
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void wakesAndResetsTheRunningCore() throws Exception {
        // Waking with nothing running still answers true.
        assertEquals(true, host.call(VPN_CHANNEL, "wake", null).value);
        host.call(VPN_CHANNEL, "start", start("{}", "all", null));
        host.call(VPN_CHANNEL, "wake", null);
        host.call(VPN_CHANNEL, "resetNetwork", null);
        // One more settle lets work queued by these calls finish before the counts are read.
        host.settle();
        // Only the wake sent while the service runs is counted.
        assertEquals(1, host.service.get().boxService.wakeCount);
        assertEquals(1, host.service.get().boxService.resetCount);
    }

    @Test
    public void listsAppsAndDrawsIcons() throws Exception {
        AppHost.installApp("com.a.maps", "Maps");
        channel.ResultHandler apps = host.call(APPS_CHANNEL, "getInstalledApps", null);
        channel.ResultHandler icon = host.call(APPS_CHANNEL, "getAppIcon", Map.of("packageName", "com.a.maps", "size", 512));
        channel.ResultHandler bad = host.call(APPS_CHANNEL, "getAppIcon", Map.of("packageName", "maps", "size", 48));
        // The listing and icon answers arrive later, so the test waits and settles before reading
        // them.
        Thread.sleep(1000);
        host.settle();
        assertEquals(List.of(Map.of("package", "com.a.maps", "label", "Maps", "system", false)), apps.value);
        byte[] png = (byte[]) icon.value;
        // A 512 request yields a PNG 256 pixels wide.
        assertEquals(256, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        // An invalid package name is still answered, with null.
        assertTrue(bad.answered);
        assertNull(bad.value);
        // Unknown methods are answered as not implemented.
        assertTrue(host.call(APPS_CHANNEL, "other", null).notImplemented);
    }
}
