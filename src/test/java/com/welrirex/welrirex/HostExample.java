/*
 * Runs a scripted session with no assertions. The tile service is created and starts listening
 * before the first step. The first word of each line picks the step: listen, call, consent, app,
 * tile, probe or run. Blank lines and lines starting with # are skipped, and any other word is
 * reported. After each step the host settles, and any activities the app opened are printed, with
 * a settle after each. Then the tile and service state are printed.
 */
package com.welrirex.welrirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.service.quicksettings.Tile;

import channel.MethodCall;
import channel.ResultHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: boots MainActivity under Robolectric, then plays the file named by -Dcalls, one line a
 * step, as the Dart side and the system (README). Prints each answer and each event the Dart side gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowTunBuilder.class)
public class HostExample {
    @Test
    public void play() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.activity.get();
        OzodTileService tile = Robolectric.buildService(OzodTileService.class).create().get();
        tile.onStartListening();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // At most four words, so a call's JSON argument may contain spaces. For example, "call
            // CH start {"perAppMode": "all"}" gives CH, start and the whole JSON.
            String[] words = line.trim().split("\\s+", 4);
            // A blank line trims to "", which splits into one empty word.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "listen":
                    activity.engine.listen(MainActivity.STATUS_CHANNEL, null, event -> System.out.println("  event " + event));
                    break;
                case "call":
                    // Without a fourth word, the call carries null arguments.
                    Object arguments = words.length > 3 ? toJava(new JSONObject(words[3])) : null;
                    activity.engine.invokeMethod(words[1], new MethodCall(words[2], arguments),
                            new ResultHandler(result -> System.out.println("  answer " + words[2] + ": " + show(result.value, result))));
                    break;
                case "consent":
                    // Any word other than "ok" counts as refusal.
                    boolean ok = "ok".equals(words[1]);
                    // A null prepare result means consent is already held; an intent means the
                    // system must ask.
                    ShadowVpnService.setPrepareResult(ok ? null : new android.content.Intent());
                    ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
                    // Answers a consent request only if the activity actually started one;
                    // otherwise the step only affects later prepare calls.
                    if (asked != null) {
                        shadowOf(activity).receiveResult(asked.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                    }
                    break;
                case "app":
                    // The label defaults to the package name.
                    AppHost.installApp(words[1], words.length > 2 ? words[2] : words[1]);
                    break;
                case "tile":
                    tile.onClick();
                    break;
                case "probe":
                    // Takes effect on the next https response the probe reads; 0 makes it fail.
                    System.setProperty("welrirex.probe", words[1]);
                    break;
                case "run":
                    // Settles about every 100 ms for the given seconds: "run 3" keeps going until
                    // 3000 ms have passed.
                    for (long end = System.currentTimeMillis() + 1000L * Integer.parseInt(words[1]); System.currentTimeMillis() < end; ) {
                        host.settle();
                        Thread.sleep(100);
                    }
                    break;
                default:
                    System.out.println("  unknown step");
            }
            host.settle();
            // Opened activities are taken one by one, with a settle after each, since handling one
            // may open another.
            for (android.content.Intent opened; (opened = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("  system opens " + opened);
                host.settle();
            }
            System.out.println("  tile " + (tile.getQsTile().getState() == Tile.STATE_ACTIVE ? "active" : "inactive")
                    + ", service " + (WelriRexService.running ? "running" : "stopped"));
        }
    }

    private static String show(Object value, ResultHandler result) {
        // Byte arrays such as icon PNGs are summarised by length; everything else uses the
        // handler's own text.
        return value instanceof byte[] ? "PNG of " + ((byte[]) value).length + " bytes" : result.toString();
    }

    /** JSON objects and arrays as the Maps and Lists that the channels carry. */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map map = new HashMap();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ArrayList list = new ArrayList();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL is JSON null and becomes Java null; strings, numbers and booleans pass
        // through as org.json returns them.
        return json == JSONObject.NULL ? null : json;
    }
}
