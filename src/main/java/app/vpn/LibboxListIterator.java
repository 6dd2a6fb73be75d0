/*
 * Walks a list by position for libbox, serving either the string iterator or the network-interface
 * iterator through one shared cursor. Each next call advances index, and hasNext compares index
 * with the list size. len always reports the full size, whatever the current position.
 */
package app.vpn;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import p4.x_2;

public final class LibboxListIterator implements NetworkInterfaceIterator, StringIterator {
    public final int kind;
    public final Object items;
    public int index;

    /**
     * Wraps the array as a fixed-size list, sets kind to 2 and starts at startIndex rather than
     * zero.
     */
    public LibboxListIterator(int startIndex, x_2[] items) {
        kind = 2;
        index = startIndex;
        this.items = Arrays.asList(items);
    }

    /**
     * index is left at its default of 0 here.
     */
    public LibboxListIterator(int kind, List list) {
        this.kind = kind;
        items = list;
    }

    @Override
    public boolean hasNext() {
        switch (kind) {
            case 0:
                return index < ((ArrayList) items).size();
            default:
                return index < ((List) items).size();
        }
    }

    @Override
    public int len() {
        return ((List) items).size();
    }

    // The NetworkInterfaceIterator variant of next(), named apart from StringIterator's next().
    @Override
    public NetworkInterface nextInterface() {
        return (NetworkInterface) ((ArrayList) items).get(index++);
    }

    @Override
    public String next() {
        List list = (List) items;
        int i = index;
        index = i + 1;
        return (String) list.get(i);
    }
}
