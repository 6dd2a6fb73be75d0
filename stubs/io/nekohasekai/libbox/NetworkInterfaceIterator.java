// Stand-in for the VPN core's (libbox) NetworkInterfaceIterator; the core itself is not part of this project.
package io.nekohasekai.libbox;

/**
 * A cursor over the device's interfaces handed to the core. It names its step nextInterface(), since
 * Java can't give it a next() beside StringIterator's.
 */
public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface nextInterface();
}
