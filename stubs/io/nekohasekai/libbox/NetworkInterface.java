// Stand-in for the VPN core's (libbox) NetworkInterface; the core itself is not part of this project.
package io.nekohasekai.libbox;

/** One device interface as the app describes it to the core. */
public final class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public StringIterator addresses;
}
