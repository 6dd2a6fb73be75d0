package sequences;

import java.util.Iterator;

import functions.UnaryFunction;

/** Lazily maps each item through the function. */
public final class TransformingSequence implements Iterable {
    public final Iterable source;
    public final UnaryFunction transformer;
    public final int kind;

    public TransformingSequence(Iterable source, UnaryFunction transformer, int kind) {
        this.source = source;
        this.transformer = transformer;
        this.kind = kind;
    }

    @Override
    public Iterator iterator() {
        Iterator items = source.iterator();
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return items.hasNext();
            }

            @Override
            public Object next() {
                return transformer.apply(items.next());
            }
        };
    }
}
