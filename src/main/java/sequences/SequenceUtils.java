package sequences;

import java.util.ArrayList;
import java.util.List;

/** Terminal operations on sequences. */
public abstract class SequenceUtils {
    /** A new list of the sequence's items, in order. */
    public static List toList(Iterable sequence) {
        ArrayList list = new ArrayList();
        for (Object item : sequence) {
            list.add(item);
        }
        return list;
    }
}
