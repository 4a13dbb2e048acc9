package com.garnolor.rdm.commons.utils;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Case insensitive map: map from a string to the value. It is synchronized for thread safety.
 *
 * @param <V> type of a value for the map
 */
public class CaseInsensitiveMap<V> implements Map<String, V> {
    /**
     * Map of normalized keys mapped to original names
     */
    private final Map<String, String> keyMapping = new HashMap<>();

    /**
     * Map from original keys to their values
     */
    private final Map<String, V> map = new LinkedHashMap<>();

    public CaseInsensitiveMap() {
    }

    public CaseInsensitiveMap(Map<String, ? extends V> map) {
        // Goes through put, so source keys differing only in case collapse into one entry and the
        // last one iterated wins.
        this.putAll(map);
    }

    /**
     * Keys equal after toUpperCase count as one key; null stays null, so a null key is stored and
     * found like any other.
     */
    protected String normalize(String key) {
        return key == null ? null : key.toUpperCase();
    }

    @Override
    public synchronized void clear() {
        this.map.clear();
        this.keyMapping.clear();
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        // A null or non-String key is looked up unchanged, which matches how put stored a null key
        // through normalize(null).
        if (key instanceof String) {
            key = normalize((String) key);
        }
        return this.keyMapping.containsKey(key);
    }

    @Override
    public synchronized boolean containsValue(Object value) {
        return this.map.containsValue(value);
    }

    @Override
    public synchronized V get(Object key) {
        Object mapKey = key;
        if (key instanceof String) {
            mapKey = normalize((String) key);
        }
        // keyMapping gives the spelling the value was stored under; map is only ever keyed by that
        // spelling.
        if (keyMapping.containsKey(mapKey)) {
            String realKey = keyMapping.get(mapKey);
            return this.map.get(realKey);
        }
        return null;
    }

    @Override
    public synchronized boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public synchronized V put(String key, V value) {
        // Removing first drops an entry whose key differs only in case, so one entry remains under
        // the newest spelling. E.g. put("Id", 1) then put("ID", 2) leaves only "ID" -> 2, moved to
        // the end of the iteration order.
        V old = this.remove(key);
        this.map.put(key, value);
        this.keyMapping.put(normalize(key), key);
        return old;
    }

    @Override
    public synchronized void putAll(Map<? extends String, ? extends V> t) {
        // Each entry goes through put so keyMapping stays in step with map.
        for(Map.Entry<? extends String, ? extends V> entry: t.entrySet()){
            this.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public synchronized V remove(Object key) {
        Object mapKey = key;
        if (key instanceof String) {
            mapKey = normalize((String) key);
        }
        if (keyMapping.containsKey(mapKey)) {
            String realKey = keyMapping.remove(mapKey);
            return this.map.remove(realKey);
        }
        return null;
    }

    @Override
    public synchronized int size() {
        return this.map.size();
    }

    @Override
    public synchronized Set<Entry<String, V>> entrySet() {
        // Views are backed by map; every removal through them also drops the keyMapping entry,
        // keeping both maps the same size.
        return new MySet<>(map.entrySet(), new IRemovalHandler<Entry<String, V>>() {
            @Override
            public void removeElement(Entry<String, V> element) {
                keyMapping.remove(normalize(element.getKey()));
            }
        });
    }

    @Override
    public synchronized Set<String> keySet() {
        return new MySet<>(map.keySet(), new IRemovalHandler<String>() {
            @Override
            public void removeElement(String key) {
                keyMapping.remove(normalize(key));
            }
        });
    }

    @Override
    public synchronized Collection<V> values() {
        // The handler receives the entry key, not the value, because values may repeat or be null
        // and cannot identify the mapping.
        return new MyValuesCollection<>(map.entrySet(), new IRemovalHandler<String>() {
            @Override
            public void removeElement(String key) {
                keyMapping.remove(normalize(key));
            }
        });
    }

    /**
     * Specific SET implementation which ensure correct working of the structure (removing elements etc.)
     *
     * @param <T> type of the element
     */
    private static class MySet<T> extends AbstractSet<T> {

        private Set<T> set;
        private IRemovalHandler<T> removeHandler;

        /**
         * Creates a new 'my set' implementation
         *
         * @param set           the backing set
         * @param removeHandler the handler for removing elements
         */
        private MySet(Set<T> set, IRemovalHandler<T> removeHandler) {
            this.set = set;
            this.removeHandler = removeHandler;
        }

        /**
         * Inherited removals (remove, removeAll, retainAll, clear) all go through this iterator,
         * so the handler sees each one; add is unsupported.
         */
        @Override
        public Iterator<T> iterator() {
            return new MyIterator<>(this.set.iterator(), this.removeHandler);
        }

        @Override
        public int size() {
            return this.set.size();
        }

    }

    /**
     * Specific iterator implementation which ensure correct working of the structure (removing elements etc.)
     *
     * @param <V> type of the element
     */
    private static class MyIterator<V> implements Iterator<V> {

        private Iterator<V> iterator;
        private V value;
        private IRemovalHandler<V> handler;

        /**
         * Creates a new 'my' iterator
         *
         * @param iterator the backing iterator
         * @param handler  the handler for removing elements
         */
        private MyIterator(Iterator<V> iterator, IRemovalHandler<V> handler) {
            this.iterator = iterator;
            this.handler = handler;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public synchronized V next() {
            // Remembered so that remove can tell the handler which element went.
            this.value = iterator.next();
            return this.value;
        }

        @Override
        public synchronized void remove() {
            // The backing iterator removes first, so a remove without next throws before
            // keyMapping is touched.
            iterator.remove();
            handler.removeElement(this.value);
        }
    }

    /**
     * Specific values collection implementation which ensure correct working of the structure (removing elements etc.)
     *
     * @param <V> type of the element
     */
    private static class MyValuesCollection<V> extends AbstractCollection<V> {
        private IRemovalHandler<String> removeHandler;
        private Set<Entry<String, V>> entrySet;

        private MyValuesCollection(Set<Entry<String, V>> entrySet, IRemovalHandler<String> removeHandler) {
            this.removeHandler = removeHandler;
            this.entrySet = entrySet;
        }

        @Override
        public Iterator<V> iterator() {
            return new MyValuesIterator<>(this.entrySet.iterator(), this.removeHandler);
        }

        @Override
        public int size() {
            return this.entrySet.size();
        }
    }

    /**
     * Specific values iterator implementation which ensure correct working of the structure (removing elements etc.)
     *
     * @param <V> type of the element
     */
    private static class MyValuesIterator<V> implements Iterator<V> {
        private Iterator<Entry<String, V>> iterator;
        private IRemovalHandler<String> handler;
        private String currentKey = null;

        private MyValuesIterator(Iterator<Entry<String, V>> iterator, IRemovalHandler<String> handler) {
            this.iterator = iterator;
            this.handler = handler;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public V next() {
            Entry<String, V> entry = iterator.next();
            // The key is kept so a later remove can clear its keyMapping entry.
            this.currentKey = entry.getKey();
            return entry.getValue();
        }

        @Override
        public void remove() {
            iterator.remove();
            handler.removeElement(this.currentKey);
        }
    }

    /**
     * Removal handler for removing element.
     *
     * @param <V> type of the element
     */
    private interface IRemovalHandler<V> {
        /**
         * Removes the given element
         *
         * @param element element to be removed
         */
        void removeElement(V element);
    }

}
