package app.messaging;

import android.content.Intent;

/** Handles an incoming intent (TaskRunner kind 12). The library's caller hands it in. */
public interface IntentHandler {
    void handle(Intent intent);
}
