/*
 * Hosts the Flutter side and wires its channels. onCreate registers three method channels with
 * MethodChannelHandler kinds 0 to 2, and a status stream whose sink VpnStatus.listener holds only
 * while Dart listens. A connect-request extra in the starting intent or a later one sets
 * connectRequested. pendingPrepareResult is answered once, when the matching activity result
 * arrives. handleMethodCall computes app-picker answers on a fresh thread and posts them back
 * through VpnStatus.mainHandler.
 */
package com.welrirex.welrirex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.support.EventSink;
import app.support.ValueConsumer;
import app.tasks.TaskRunner;
import app.vpn.AppIconLoader;
import app.vpn.MethodChannelHandler;
import app.vpn.ValueProvider;
import app.vpn.VpnStatus;

import channel.FlutterEngine;
import channel.MethodCall;
import channel.Result;
import channel.StreamHandler;

import kotlin.jvm.functions.Function0;

/**
 * The app's start: it hosts the Flutter screens and registers the Android side's channels with the
 * engine, three method channels and the status stream.
 */
public class MainActivity extends Activity {
    public static final String TILE_CHANNEL = "com.welrirex/tile";
    public static final String VPN_CHANNEL = "com.welrirex/vpn";
    public static final String APPS_CHANNEL = "com.welrirex/apps";
    public static final String STATUS_CHANNEL = "com.welrirex/status";
    public static final String EXTRA_CONNECT_REQUEST = "com.welrirex.CONNECT_REQUEST";
    public final FlutterEngine engine = new FlutterEngine();
    public final int vpnRequestCode = 24;
    public boolean connectRequested;
    public Result pendingPrepareResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine.setMethodCallHandler(TILE_CHANNEL, new MethodChannelHandler(this, 0));
        engine.setMethodCallHandler(VPN_CHANNEL, new MethodChannelHandler(this, 1));
        engine.setMethodCallHandler(APPS_CHANNEL, new MethodChannelHandler(this, 2));
        engine.setStreamHandler(STATUS_CHANNEL, new StreamHandler() {
            @Override
            public void onListen(Object arguments, channel.EventSink events) {
                // Each status value becomes a stream event for Dart; a later onListen replaces the
                // earlier listener.
                VpnStatus.listener = events::success;
            }

            @Override
            public void onCancel(Object arguments) {
                VpnStatus.listener = null;
            }
        });
        readConnectRequest(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent afterwards returns this intent rather than the one the activity
        // started with.
        setIntent(intent);
        readConnectRequest(intent);
    }

    private void readConnectRequest(Intent intent) {
        // Only ever sets the flag, so an intent without the extra leaves an earlier request
        // standing.
        if (intent != null && intent.getBooleanExtra(EXTRA_CONNECT_REQUEST, false)) {
            connectRequested = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with another request code, or with no prepare call waiting, are ignored.
        if (requestCode == vpnRequestCode && pendingPrepareResult != null) {
            Result result = pendingPrepareResult;
            // Cleared before answering, so a repeated result cannot answer the same call twice.
            pendingPrepareResult = null;
            result.success(Boolean.valueOf(resultCode == RESULT_OK));
        }
    }

    /**
     * The app picker: "getInstalledApps" lists the launchable apps, "getAppIcon" {packageName, size}
     * gives one app's icon as PNG bytes. Both are computed off the main thread and answered on it.
     */
    public static void handleMethodCall(MainActivity activity, MethodCall call, Result result) {
        Function0 work;
        if ("getInstalledApps".equals(call.method)) {
            work = new ValueProvider(0, activity);
        } else if ("getAppIcon".equals(call.method)) {
            Number size = (Number) call.argument("size");
            // A missing size falls back to 96; intValue truncates, so a size of 48.7 becomes 48.
            work = new AppIconLoader(activity, (String) call.argument("packageName"), size != null ? size.intValue() : 96);
        } else {
            // Any other method name tells Dart the call is not implemented.
            result.notImplemented();
            return;
        }
        ValueConsumer answer = result::success;
        EventSink sink = new EventSink(answer);
        // work.invoke runs on the new "app-picker" thread, so listing apps or loading an icon
        // stays off the main thread. The value and the sink then go to TaskRunner kind 8, which is
        // posted through VpnStatus.mainHandler.
        new Thread(() -> VpnStatus.mainHandler.post(new TaskRunner(8, sink, work.invoke())), "app-picker").start();
    }
}
