// Stand-in for the VPN core's (libbox) InterfaceUpdateListener; the core itself is not part of this project.
package io.nekohasekai.libbox;

/** Told by the app which network is the default one; a lost network comes as ("", -1). */
public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean metered, boolean constrained);
}
