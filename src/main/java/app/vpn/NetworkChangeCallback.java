/*
 * Forwards ConnectivityManager network events to the VPN service. Three of the callbacks pass the
 * event's one payload to WelriRexService.refreshDefaultInterface, with null for the other payloads
 * and a different trailing int in each call. Loss of the network skips the service and reports a
 * cleared interface directly to the libbox listener.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.welrirex.welrirex.WelriRexService;

import io.nekohasekai.libbox.InterfaceUpdateListener;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
  public final WelriRexService service;
  public final InterfaceUpdateListener listener;

  public NetworkChangeCallback(WelriRexService service, InterfaceUpdateListener listener) {
    this.service = service;
    this.listener = listener;
  }

  @Override
  public void onAvailable(Network network) {
    network.getClass();
    WelriRexService.refreshDefaultInterface(this.service, network, (LinkProperties)null, (NetworkCapabilities)null, 6);
  }

  @Override
  public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
    network.getClass();
    properties.getClass();
    WelriRexService.refreshDefaultInterface(this.service, network, properties, (NetworkCapabilities)null, 4);
  }

  @Override
  public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
    network.getClass();
    capabilities.getClass();
    WelriRexService.refreshDefaultInterface(this.service, network, (LinkProperties)null, capabilities, 2);
  }

  @Override
  public void onLost(Network network) {
      network.getClass();
      // Sends an empty name, -1 and two false flags, without looking at which network was lost.
      this.listener.updateDefaultInterface("", -1, false, false);
  }
}
