package updates;

import support.UpdateManager;

/** The in-app update plugin; updateManager is null until the plugin is attached to an activity. */
public final class UpdatePlugin {
    public final UpdateManager updateManager;

    public UpdatePlugin(UpdateManager updateManager) {
        this.updateManager = updateManager;
    }
}
