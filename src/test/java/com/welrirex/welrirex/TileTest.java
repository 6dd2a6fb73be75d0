/*
 * Checks the quick-settings tile against a profile saved through the tile channel. With a usable
 * profile, a tap starts the service from the saved config and a second tap stops it. A missing,
 * expired, permission-blocked or unreadable profile makes the tap ask for the app instead.
 * remember() saves a profile the way the app does: start the VPN with a config, ask the tile
 * channel to remember it, then stop.
 */
package com.welrirex.welrirex;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** The tile's side: the saved profile, taps, and the connect request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowTunBuilder.class)
public class TileTest {
    AppHost host = new AppHost();
    OzodTileService tile = Robolectric.buildService(OzodTileService.class).create().get();
    SharedPreferences prefs = tile.getSharedPreferences("ozod_tile_profile", 0);

    void remember(long expiresAt) throws Exception {
        // A null prepare result means VPN permission is already granted, so the start call goes
        // through.
        ShadowVpnService.setPrepareResult(null);
        host.call(MainActivity.VPN_CHANNEL, "start", Map.of("config", "{\"a\":1}", "perAppMode", "all"));
        host.call(MainActivity.TILE_CHANNEL, "rememberProfile", Map.of("expiresAt", expiresAt));
        host.call(MainActivity.VPN_CHANNEL, "stop", null);
    }

    boolean opensAppOnce() throws Exception {
        tile.onClick();
        host.settle();
        // A connect request must be taken exactly once: the first take returns true and the second
        // false.
        return (Boolean) host.call(MainActivity.TILE_CHANNEL, "takeConnectRequest", null).value
                && !(Boolean) host.call(MainActivity.TILE_CHANNEL, "takeConnectRequest", null).value;
    }

    @Test
    public void tapStartsFromTheSavedProfileAndTapStops() throws Exception {
        System.setProperty("welrirex.probe", "204");
        // An expiresAt of 0 gives a profile that the tap still accepts.
        remember(0);
        tile.onClick();
        host.settle();
        assertTrue(WelriRexService.running);
        assertEquals("{\"a\":1}", host.service.get().boxService.config);
        tile.onClick();
        host.settle();
        assertFalse(WelriRexService.running);
        System.clearProperty("welrirex.probe");
        host.call(MainActivity.TILE_CHANNEL, "forgetProfile", null);
        assertFalse(prefs.contains("blob"));
    }

    @Test
    public void opensTheAppWithoutAUsableProfile() throws Exception {
        assertTrue(opensAppOnce());
        // An expiry one millisecond in the past counts as unusable.
        remember(System.currentTimeMillis() - 1);
        assertTrue(opensAppOnce());
        remember(0);
        // A non-null prepare result means permission is missing, which also sends the tap to the
        // app.
        ShadowVpnService.setPrepareResult(new android.content.Intent());
        assertTrue(opensAppOnce());
        // Overwriting the blob with bytes that don't read back as a profile must make the tap drop
        // it and leave the service stopped.
        prefs.edit().putString("blob", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();
        ShadowVpnService.setPrepareResult(null);
        assertTrue(opensAppOnce());
        assertFalse(prefs.contains("blob"));
        assertFalse(WelriRexService.running);
    }
}
