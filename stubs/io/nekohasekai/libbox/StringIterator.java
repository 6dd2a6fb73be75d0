// Stand-in for the VPN core's (libbox) StringIterator; the core itself is not part of this project.
package io.nekohasekai.libbox;

/** A cursor over strings handed to the core. */
public interface StringIterator {
    boolean hasNext();

    int len();

    String next();
}
