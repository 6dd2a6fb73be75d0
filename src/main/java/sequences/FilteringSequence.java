package sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;

import functions.UnaryFunction;

/** Lazily keeps the items whose predicate result equals sendWhen. */
public final class FilteringSequence implements Iterable {
    public final Iterable source;
    public final boolean sendWhen;
    public final UnaryFunction predicate;

    public FilteringSequence(Iterable source, boolean sendWhen, UnaryFunction predicate) {
        this.source = source;
        this.sendWhen = sendWhen;
        this.predicate = predicate;
    }

    @Override
    public Iterator iterator() {
        Iterator items = source.iterator();
        return new Iterator() {
            boolean ready;
            Object next;

            @Override
            public boolean hasNext() {
                while (!ready && items.hasNext()) {
                    Object item = items.next();
                    if (Boolean.valueOf(sendWhen).equals(predicate.apply(item))) {
                        next = item;
                        ready = true;
                    }
                }
                return ready;
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                ready = false;
                return next;
            }
        };
    }
}
