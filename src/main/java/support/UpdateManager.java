package support;

import android.content.Context;

/** Manages in-app updates of the app in context through the store's update service. */
public final class UpdateManager {
    public final Context context;
    public final UpdateService service;

    public UpdateManager(Context context, UpdateService service) {
        this.context = context;
        this.service = service;
    }
}
