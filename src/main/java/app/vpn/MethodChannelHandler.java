/*
 * Answers method-channel calls for MainActivity, with the handler set chosen by kind. Kind 0 saves
 * or clears a stored tile profile and hands over a pending connect request. Kind 1 handles VPN
 * consent plus start, stop, wake, reset and status commands for the VPN service, and any other
 * kind delegates to MainActivity.handleMethodCall. The method name is first narrowed by its String
 * hashCode and then confirmed with equals, so a name whose hash matches but whose text differs
 * ends in notImplemented. Each recognised call either answers the Result once or, for prepare,
 * stores it on the activity as pendingPrepareResult.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import channel.MethodCall;
import channel.MethodCallHandler;
import channel.Result;

import com.welrirex.welrirex.MainActivity;
import com.welrirex.welrirex.WelriRexService;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.EmptyList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MethodChannelHandler implements MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public MethodChannelHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall call, Result result) throws PackageManager.NameNotFoundException {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                String method = call.method;
                int hashCode = method.hashCode();
                if (hashCode != -1669980500) {
                    if (hashCode != -1298124196) {
                        if (hashCode == -680613124 && method.equals("forgetProfile")) {
                            // Removes only the "blob" entry from the private preferences file and
                            // reports TRUE whether or not an entry existed.
                            mainActivity.getApplicationContext().getSharedPreferences("ozod_tile_profile", Context.MODE_PRIVATE).edit().remove("blob").apply();
                            result.success(Boolean.TRUE);
                            return;
                        }
                    } else if (method.equals("rememberProfile")) {
                        Number number = (Number) call.argument("expiresAt");
                        // A missing expiresAt is stored as 0.
                        long expiresAt = number != null ? number.longValue() : 0L;
                        Pair profile = com.welrirex.welrirex.OzodTileService.currentProfile;
                        // With no current profile on the tile service nothing is saved, yet the
                        // call still reports TRUE, as it also does when saving throws.
                        if (profile != null) {
                            String config = (String) profile.getFirst();
                            PerAppSpec perAppSpec = (PerAppSpec) profile.getSecond();
                            try {
                                // Packs config, per-app mode, package list, expiry and the current
                                // time into JSON; the text goes through encodeBlob before being
                                // written under "blob", and apply() commits it asynchronously.
                                JSONObject profileJson = new JSONObject().put("config", config).put("mode", perAppSpec.mode).put("packages", new JSONArray(perAppSpec.packages)).put("expiresAt", expiresAt).put("savedAt", System.currentTimeMillis());
                                SharedPreferences.Editor editor = mainActivity.getApplicationContext().getSharedPreferences("ozod_tile_profile", Context.MODE_PRIVATE).edit();
                                String json = profileJson.toString();
                                editor.putString("blob", com.welrirex.welrirex.OzodTileService.encodeBlob(json)).apply();
                            } catch (Exception e) {
                                Log.w("WelriRex", "tile profile save failed", e);
                            }
                        }
                        result.success(Boolean.TRUE);
                        return;
                    }
                } else if (method.equals("takeConnectRequest")) {
                    // Read-and-clear: the flag is returned once and reset, so a second call
                    // returns false until the activity sets it again.
                    boolean connectRequested = mainActivity.connectRequested;
                    mainActivity.connectRequested = false;
                    result.success(Boolean.valueOf(connectRequested));
                    return;
                }
                result.notImplemented();
                return;
            case 1:
                MainActivity hostActivity = this.activity;
                String methodName = call.method;
                switch (methodName.hashCode()) {
                    case -2072822905:
                        if (methodName.equals("isPrepared")) {
                            boolean prepared = true;
                            try {
                                // VpnService.prepare returns null when consent is already held; if
                                // it throws, the answer stays true.
                                prepared = VpnService.prepare(hostActivity) == null;
                            } catch (Exception ignored) {
                            }
                            result.success(Boolean.valueOf(prepared));
                            return;
                        }
                        break;
                    case -318370553:
                        if (methodName.equals("prepare")) {
                            Intent prepareIntent = VpnService.prepare(hostActivity);
                            if (prepareIntent == null) {
                                result.success(Boolean.TRUE);
                                return;
                            }
                            // The Result is parked on the activity before the consent screen opens
                            // under vpnRequestCode. If launching fails, the parked reference is
                            // cleared so it is not answered twice, and the caller receives FALSE.
                            Result pendingResult = hostActivity.pendingPrepareResult = result;
                            try {
                                hostActivity.startActivityForResult(prepareIntent, hostActivity.vpnRequestCode);
                                return;
                            } catch (Exception ignored) {
                                hostActivity.pendingPrepareResult = null;
                                pendingResult.success(Boolean.FALSE);
                                return;
                            }
                        }
                        break;
                    case 3540994:
                        if (methodName.equals("stop")) {
                            Intent stopIntent = new Intent(hostActivity, WelriRexService.class);
                            stopIntent.setAction("com.welrirex.STOP");
                            // TRUE means the stop intent was delivered to the service, not that
                            // the service has already stopped.
                            hostActivity.startService(stopIntent);
                            result.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case 3641764:
                        if (methodName.equals("wake")) {
                            WelriRexService welriRexService = WelriRexService.instance;
                            if (welriRexService != null) {
                                // The action runs on the service's executor only when a service
                                // instance exists; without one nothing runs, but TRUE is still
                                // returned, as it is for resetNetwork.
                                welriRexService.executor.execute(new VpnServiceAction(welriRexService, 1));
                            }
                            result.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case 109757538:
                        if (methodName.equals("start")) {
                            String config = (String) call.argument("config");
                            // A null or empty config is answered with the "no_config" error and no
                            // intent is sent.
                            if (config != null && config.length() != 0) {
                                Intent startIntent = new Intent(hostActivity, WelriRexService.class);
                                startIntent.setAction("com.welrirex.START");
                                startIntent.putExtra("config", config);
                                // perAppMode is forwarded as given, including null.
                                startIntent.putExtra("perAppMode", (String) call.argument("perAppMode"));
                                List list = (List) call.argument("perAppPackages");
                                if (list == null) {
                                    list = EmptyList.INSTANCE;
                                }
                                // Package names are cleaned before use: [" com.a.b ", "x", null]
                                // becomes ["com.a.b"], because null is dropped, the first is
                                // trimmed and "x" is shorter than 3 characters.
                                List filterPackages = AppListUtil.filterPackages(list);
                                startIntent.putStringArrayListExtra("perAppPackages", new ArrayList<>(filterPackages));
                                // Android 8.0 (O) and later start the service through
                                // compat.ForegroundServices.start; earlier releases use
                                // startService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    compat.ForegroundServices.start(hostActivity, startIntent);
                                } else {
                                    hostActivity.startService(startIntent);
                                }
                                result.success(Boolean.TRUE);
                                return;
                            }
                            result.error("no_config", "config is required", null);
                            return;
                        }
                        break;
                    case 585909389:
                        if (methodName.equals("openVpnSettings")) {
                            try {
                                // If the settings screen cannot be started, the caller gets
                                // FALSE instead of an error.
                                hostActivity.startActivity(new Intent("android.settings.VPN_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception ignored) {
                                result.success(Boolean.FALSE);
                                return;
                            }
                        }
                        break;
                    case 971005237:
                        if (methodName.equals("isRunning")) {
                            result.success(Boolean.valueOf(WelriRexService.running));
                            return;
                        }
                        break;
                    case 1249250783:
                        if (methodName.equals("resetNetwork")) {
                            WelriRexService welriRexService = WelriRexService.instance;
                            if (welriRexService != null) {
                                welriRexService.executor.execute(new VpnServiceAction(welriRexService, 2));
                            }
                            result.success(Boolean.TRUE);
                            return;
                        }
                        break;
                }
                result.notImplemented();
                return;
            default:
                MainActivity.handleMethodCall(this.activity, call, result);
                return;
        }
    }
}
