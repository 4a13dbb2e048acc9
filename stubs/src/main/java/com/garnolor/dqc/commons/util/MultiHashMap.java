// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.MultiHashMap.
package com.garnolor.dqc.commons.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A map from a key to the list of values put under it, in the order they were put. Null keys
 * and null values are allowed. A key without values is absent: get gives null for it.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class MultiHashMap<K, V> {

    private final Map<K, List<V>> map = new HashMap<>();

    public MultiHashMap() {
    }

    /**
     * Appends the value to the key's list.
     */
    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * Appends all the values to the key's list; an empty or null collection adds nothing.
     */
    public void putAll(K key, Collection<? extends V> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        map.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
    }

    /**
     * @return the live list of the key's values, or null when the key has none
     */
    public List<V> get(K key) {
        return map.get(key);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    /**
     * @return true when the value was put under the key
     */
    public boolean containsValue(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            return false;
        }
        for (V v : values) {
            if (Objects.equals(v, value)) {
                return true;
            }
        }
        return false;
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    /**
     * @return the value lists, one per key
     */
    public Collection<List<V>> valueLists() {
        return map.values();
    }

    /**
     * @return every value put, key by key, in one new list
     */
    public List<V> allValues() {
        List<V> out = new ArrayList<>();
        for (List<V> values : map.values()) {
            out.addAll(values);
        }
        return out;
    }

    /**
     * @return one (key, value) pair per value put, a key with three values giving three pairs
     */
    public List<Map.Entry<K, V>> entries() {
        List<Map.Entry<K, V>> out = new ArrayList<>();
        for (Map.Entry<K, List<V>> e : map.entrySet()) {
            for (V v : e.getValue()) {
                out.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), v));
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * @return the number of keys
     */
    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
