package sequences;

import java.util.Iterator;

/** A sequence that hands on another unchanged. */
public final class SequenceWrapper implements Iterable {
    public final Iterable source;

    public SequenceWrapper(Iterable source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source.iterator();
    }
}
