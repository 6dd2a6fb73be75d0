// Stand-in for Firebase Messaging's FirebaseMessagingService (outside library, not available here): it
// keeps each message intent it is handed, so a run can show it.
package com.google.firebase.messaging;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessagingService {
    public final List<Intent> handled = new ArrayList<>();

    /** Handles one message intent. */
    public void handleIntent(Intent intent) {
        handled.add(intent);
    }
}
