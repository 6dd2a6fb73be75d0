/*
 * Runs one lifecycle step of the VPN service as a Runnable. Stopping releases the service's
 * resources before publishing "disconnected" status, then removes the foreground notification and
 * stops the service. Waking and network reset act on boxService only when it is non-null, and they
 * discard any Exception it throws.
 */
package app.vpn;

import android.app.Service;

import com.welrirex.welrirex.WelriRexService;

import io.nekohasekai.libbox.BoxService;

/** A lifecycle step of the VPN service, run as a Runnable: 0 stops it, 1 wakes it, others reset its network. */
public final class VpnServiceAction implements Runnable {
  public final WelriRexService service;
    public final int action;

  public VpnServiceAction(WelriRexService service, int action) {
      this.action = action;
    this.service = service;
  }

  @Override
  public final void run() {
      switch(this.action) {
          case 0: {
    WelriRexService vpnService = this.service;
    vpnService.releaseResources();
    // Status is published after releaseResources, so listeners see "disconnected" only once
    // teardown has run.
    VpnStatus.publishStatus("disconnected", null);
    // The notification is removed, not left detached.
    vpnService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    vpnService.stopSelf();
              return;
          }
          case 1: {
              WelriRexService vpnService = this.service;
                  try {
                      // boxService is read once into a local, so the null check and the call use
                      // the same reference.
                      BoxService boxService = vpnService.boxService;
                      if (boxService != null) {
                          boxService.wake();
                      }
                  } catch (Exception e) {
                  }
              return;
          }
          default: {
    WelriRexService vpnService = this.service;
      try {
        BoxService boxService = vpnService.boxService;
        if (boxService != null) {
          boxService.resetNetwork();
        }
      } catch (Exception e) {
      }
              return;
          }
      }
  }
}
