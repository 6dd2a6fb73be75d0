// Stand-in for the Flutter Firebase Messaging plugin's background service (outside library, not
// available here): its executor keeps each background message it is handed, so a run can show it, and
// releases the waiting caller.
package io.flutter.plugins.firebase.messaging;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class FlutterFirebaseMessagingBackgroundService {
    /** The executor that hands background messages to the Dart side. */
    public static BackgroundExecutor backgroundExecutor = new BackgroundExecutor();

    public static class BackgroundExecutor {
        public final List<Intent> delivered = new ArrayList<>();

        /** Delivers one background message, then counts down latch when one is given. */
        public synchronized void deliver(Intent intent, CountDownLatch latch) {
            delivered.add(intent);
            if (latch != null) {
                latch.countDown();
            }
        }
    }
}
