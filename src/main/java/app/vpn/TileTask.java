/*
 * Runs a tile action as a Kotlin Function0. For the toggle, a live running WelriRexService gets a
 * stop action on its executor; otherwise the tile service's startVpn runs. For the other modes, a
 * Profile is rebuilt from an AES-GCM encrypted JSON blob kept in private SharedPreferences. VPN
 * consent is then checked with VpnService.prepare, and a START intent is sent to WelriRexService.
 * If any of these steps cannot go ahead, onStartUnavailable is called once.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.welrirex.welrirex.OzodTileService;
import com.welrirex.welrirex.WelriRexService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tile actions: mode 0 stops a running VPN or otherwise starts one; any other mode starts the VPN
 * from the cached tile profile.
 */
public final class TileTask implements Function0 {
    public final int mode;
    public final OzodTileService service;

  public TileTask(OzodTileService service, int mode) {
      this.mode = mode;
    this.service = service;
  }

  @Override
  public final Object invoke() {
      switch(this.mode) {
          case 0:
    OzodTileService tileService = this.service;
    WelriRexService instance = WelriRexService.instance;
    // Both a live instance and the running flag must hold. The stop action is queued on the
    // service's executor and is not run on this thread.
    if (instance != null && WelriRexService.running) {
      instance.executor.execute(new VpnServiceAction(instance, 0));
    } else {
      tileService.startVpn();
    }

    return Unit.INSTANCE;
                  default:
                          OzodTileService owner = this.service;
                          boolean prepared;
                          SharedPreferences prefs = owner.getApplicationContext().getSharedPreferences("ozod_tile_profile", Context.MODE_PRIVATE);
                          // When no blob is stored, profile stays null and the tap ends in
                          // onStartUnavailable.
                          String blob = prefs.getString("blob", null);
                          // Parse the cached profile; it is dropped once older than 14 days or past its expiry.
                          Profile profile = null;
                                   if (blob != null) {
                                      try {
                                         // The decoded blob holds a 12-byte GCM IV followed by
                                         // the ciphertext and its 128-bit tag.
                                         byte[] raw = Base64.decode(blob, Base64.NO_WRAP);
                                         Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
                                         // A tag mismatch throws here, which drops the stored
                                         // blob.
                                         gcm.init(Cipher.DECRYPT_MODE, OzodTileService.profileKey(), new GCMParameterSpec(128, raw, 0, 12));
                                         // Decrypts everything after the IV. For example, a
                                         // 40-byte decoded blob passes 28 bytes, 16 of them tag,
                                         // which leaves 12 bytes of JSON.
                                         byte[] utf8 = gcm.doFinal(raw, 12, raw.length - 12);
                                         utf8.getClass();
                                         Charset charset = java.nio.charset.StandardCharsets.UTF_8;
                                         String json = new String(utf8, charset);
                                         JSONObject o = new JSONObject(json);
                                         JSONArray pkgArray = o.optJSONArray("packages");
                                         // A missing packages array counts as empty rather than
                                         // failing the parse.
                                         if (pkgArray == null) {
                                            pkgArray = new JSONArray();
                                         }

                                         // config is required: getString throws when it is absent,
                                         // which leads to the catch and clears the blob.
                                         String cfg = o.getString("config");
                                         cfg.getClass();
                                         String perAppMode = o.optString("mode", "all");
                                         perAppMode.getClass();
                                         List pkgs = new ArrayList<>();

                                         for(int i = 0, count = pkgArray.length(); i < count; ++i) {
                                            pkgs.add(pkgArray.getString(i));
                                         }

                                         // Stored package names go through the same filter that
                                         // the icon loader uses before routing is built.
                                         List safePkgs = AppListUtil.filterPackages(pkgs);
                                         PerAppSpec spec = new PerAppSpec(perAppMode, safePkgs);
                                         long exp = o.optLong("expiresAt", 0L);
                                         long savedAt = o.optLong("savedAt", 0L);
                                         profile = new Profile(cfg, spec, exp, savedAt);
                                         long now = System.currentTimeMillis();
                                         // A missing savedAt reads as 0, so now - savedAt is
                                         // always over the limit and the profile is dropped. An
                                         // expiresAt of 0 never expires because the check needs
                                         // exp >= 1, but exp equal to now already counts as
                                         // expired.
                                         if (now - savedAt > 1209600000L || exp >= 1L && exp <= now) {
                                            profile = null;
                                         }
                                      } catch (Exception e) {
                                         Log.w("WelriRex", "tile profile unreadable", e);
                                         // Any failure in decoding, decrypting or parsing removes
                                         // the stored blob, so later taps find no blob.
                                         owner.getApplicationContext().getSharedPreferences("ozod_tile_profile", Context.MODE_PRIVATE).edit().remove("blob").apply();
                                         profile = null;
                                      }
                                   }

                          try {
                            // prepare returns null only when this app already holds VPN consent. A
                            // returned Intent and an exception both count as not prepared.
                            prepared = VpnService.prepare(owner) == null;
                         } catch (Exception e) {
                            prepared = false;
                         }

                         // Only the path with a profile and consent breaks out of this block, so
                         // every other case reaches onStartUnavailable below. A failed start calls
                         // it in the catch and then breaks, so it is never called twice.
                         startBlock: {
                            if (profile != null) {
                               if (prepared) {
                                  Intent intent = new Intent(owner, WelriRexService.class);
                                  intent.setAction("com.welrirex.START");
                                  intent.putExtra("config", profile.config);
                                  intent.putExtra("fromTile", true);
                                  intent.putExtra("perAppMode", profile.routing.mode);
                                  // The packages are copied into an ArrayList because
                                  // putStringArrayListExtra accepts only that type.
                                  intent.putStringArrayListExtra("perAppPackages", new ArrayList(profile.routing.packages));

                                  try {
                                     // API 26 and above start the service through ForegroundServices.start; older
                                     // releases call startService directly.
                                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                      compat.ForegroundServices.start(owner, intent);
                                     } else {
                                        owner.startService(intent);
                                     }
                                  } catch (Exception e) {
                                     owner.onStartUnavailable();
                                  }
                                  break startBlock;
                               }
                            }

                            owner.onStartUnavailable();
                         }

                         return Unit.INSTANCE;
      }
  }
}
