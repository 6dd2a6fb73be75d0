// Stand-in for the VPN core (libbox's BoxService), which is native code outside this project. It moves no
// traffic: it checks that its config is a JSON object, keeps what the app hands it (the config, the TUN
// descriptor, the default interface, the device's interfaces) so a run can show it, counts wake and
// reset calls, and writes its log lines to the log handler it was given.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

/** One run of the core. */
public final class BoxService implements InterfaceUpdateListener {
    public final String config;
    public final int tunFd;
    public final Consumer<String> logHandler;
    public volatile boolean running;
    public volatile boolean closed;
    public volatile int wakeCount;
    public volatile int resetCount;
    public volatile String defaultInterfaceName;
    public volatile int defaultInterfaceIndex = -1;
    public volatile boolean defaultInterfaceMetered;
    public volatile boolean defaultInterfaceConstrained;
    public final ArrayList<String> interfaces = new ArrayList<>();

    public BoxService(String config, int tunFd, Consumer<String> logHandler) {
        this.config = config;
        this.tunFd = tunFd;
        this.logHandler = logHandler;
    }

    /** Starts the run; a config that is not a JSON object fails it. */
    public void start() throws Exception {
        JSONObject parsed;
        try {
            parsed = new JSONObject(config);
        } catch (Exception e) {
            logHandler.accept("decode config: " + e.getMessage());
            throw new Exception("decode config: " + e.getMessage(), e);
        }
        running = true;
        logHandler.accept("started on tun fd " + tunFd + " with " + parsed.length() + " config sections");
    }

    public void close() {
        running = false;
        closed = true;
        logHandler.accept("closed");
    }

    public void wake() {
        wakeCount++;
        logHandler.accept("wake");
    }

    public void resetNetwork() {
        resetCount++;
        logHandler.accept("reset network");
    }

    /** Takes the device's interfaces, each as "name#index mtu addresses". */
    public void updateInterfaces(NetworkInterfaceIterator iterator) {
        ArrayList<String> seen = new ArrayList<>();
        while (iterator.hasNext()) {
            NetworkInterface item = iterator.nextInterface();
            StringBuilder line = new StringBuilder(item.name + "#" + item.index + " mtu " + item.mtu);
            while (item.addresses != null && item.addresses.hasNext()) {
                line.append(' ').append(item.addresses.next());
            }
            seen.add(line.toString());
        }
        synchronized (interfaces) {
            interfaces.clear();
            interfaces.addAll(seen);
        }
    }

    @Override
    public void updateDefaultInterface(String name, int index, boolean metered, boolean constrained) {
        defaultInterfaceName = name;
        defaultInterfaceIndex = index;
        defaultInterfaceMetered = metered;
        defaultInterfaceConstrained = constrained;
        logHandler.accept("default interface " + name + "#" + index + (metered ? " metered" : "") + (constrained ? " constrained" : ""));
    }
}
