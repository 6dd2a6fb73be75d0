package collections;

import java.util.Iterator;

/** A lazy sequence over an Iterable; kind 0 is the only kind used. */
public final class IterableSequence implements Iterable {
    public final int kind;
    public final Iterable source;

    public IterableSequence(int kind, Iterable source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source.iterator();
    }
}
