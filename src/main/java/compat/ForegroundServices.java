/*
 * Starts a service through startForegroundService, after which that service must call
 * startForeground within a short time.
 */
package compat;

import android.content.Context;
import android.content.Intent;

/** Starts services that go foreground. */
public abstract class ForegroundServices {
    public static void start(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
