// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap.
package com.garnolor.dqc.commons.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A map with String keys that compare without regard to case: "Name" and "NAME" are the same
 * key. The key first put is kept as the entry's key; iteration follows insertion order. A null
 * key is allowed.
 *
 * @param <V> value type
 */
public class CaseInsensitiveKeyMap<V> extends AbstractMap<String, V> {

    private final Map<String, Entry<String, V>> entries = new LinkedHashMap<>();

    public CaseInsensitiveKeyMap() {
    }

    private static String fold(Object key) {
        return key == null ? null : key.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public V put(String key, V value) {
        Entry<String, V> e = entries.get(fold(key));
        if (e != null) {
            return e.setValue(value);
        }
        entries.put(fold(key), new SimpleEntry<>(key, value));
        return null;
    }

    @Override
    public V get(Object key) {
        if (key != null && !(key instanceof String)) {
            return null;
        }
        Entry<String, V> e = entries.get(fold(key));
        return e == null ? null : e.getValue();
    }

    @Override
    public boolean containsKey(Object key) {
        return (key == null || key instanceof String) && entries.containsKey(fold(key));
    }

    @Override
    public V remove(Object key) {
        if (key != null && !(key instanceof String)) {
            return null;
        }
        Entry<String, V> e = entries.remove(fold(key));
        return e == null ? null : e.getValue();
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public Set<Entry<String, V>> entrySet() {
        return new AbstractSet<Entry<String, V>>() {
            @Override
            public Iterator<Entry<String, V>> iterator() {
                return entries.values().iterator();
            }

            @Override
            public int size() {
                return entries.size();
            }
        };
    }
}
