/*
 * Maps keys to HashSets of values. A key's set is created on its first put, and duplicate values
 * are kept once.
 */
package nl.garririo.backplanepublic.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MapOfSets<K, V> {
    private final Map<K, Set<V>> map = new HashMap<>();

    public void put(K key, V value) {
        Set<V> set = map.get(key);
        if (set == null) {
            set = new HashSet<>();
            map.put(key, set);
        }
        set.add(value);
    }

    public Set<V> getSet(K key) {
        // Returns null for a key never put, and otherwise the live stored set.
        return map.get(key);
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public int keySize() {
        return map.size();
    }
}
