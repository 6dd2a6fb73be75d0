package app.core;

import java.util.HashMap;
import java.util.Map;

/** Named app instances: registered by name, looked up by name, removed by delete(). */
public final class AppRegistry {
    private static final Map INSTANCES = new HashMap();

    public final String name;

    private AppRegistry(String name) {
        this.name = name;
    }

    /** Registers a new instance under name, replacing any held there. */
    public static AppRegistry register(String name) {
        AppRegistry app = new AppRegistry(name);
        synchronized (INSTANCES) {
            INSTANCES.put(name, app);
        }
        return app;
    }

    /** Throws IllegalStateException when no instance has the name. */
    public static AppRegistry getInstance(String name) {
        synchronized (INSTANCES) {
            AppRegistry app = (AppRegistry) INSTANCES.get(name);
            if (app == null) {
                throw new IllegalStateException("No app named " + name);
            }
            return app;
        }
    }

    public void delete() {
        synchronized (INSTANCES) {
            INSTANCES.remove(this.name, this);
        }
    }
}
