/*
 * Counts occurrences per key in a HashMap. Keys never added count as zero, and add with a negative
 * count lowers the stored total.
 */
package nl.garririo.backplanepublic.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CountingMap<T> {
    private final Map<T, Integer> map = new HashMap<>();

    public void add(T entry) {
        add(entry, 1);
    }

    public void add(T entry, int count) {
        if (map.get(entry) == null) {
            map.put(entry, count);
        } else {
            map.put(entry, map.get(entry) + count);
        }
    }

    public int get(T entry) {
        if (map.containsKey(entry)) {
            return map.get(entry);
        } else {
            return 0;
        }
    }

    /**
     * Returns the map's live key view, not a copy.
     */
    public Set<T> keySet() {
        return map.keySet();
    }
}
