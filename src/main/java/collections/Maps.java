package collections;

import java.util.LinkedHashMap;

import tuples.Pair;

/** Map builders. */
public abstract class Maps {
    /** A map of the pairs, in the order given. */
    public static LinkedHashMap mapOf(Pair... pairs) {
        LinkedHashMap map = new LinkedHashMap(pairs.length);
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
