/*
 * Wraps HashMap so that new entries stop being stored once an ISizeLimitGuard reports no capacity;
 * refused entries are counted in omittedElementsCount instead. Every overridden write method asks
 * the guard first and reports the outcome through callListeners, which increments the guard on an
 * accepted write and notifies registered listeners. The guard therefore counts accepted writes,
 * not distinct keys, so overwriting a key still uses up capacity.
 */
package com.garnolor.rdm.commons.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public class LimitedSizeHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1247600357428130615L;
    private final ISizeLimitGuard guard;
    private ArrayList<IElementAddedListener<K, V>> onPutListeners;
    private int omittedElementsCount = 0;

    public LimitedSizeHashMap() {
        // Default guard accepts 128 writes: after 128 accepted puts, the 129th is refused and
        // counted as omitted.
        this(new ISizeLimitGuard() {
            int size = 0;

            @Override
            public boolean hasCapacity() {
                return size < 128;
            }

            @Override
            public void incrementSize() {
                ++size;
            }
        });
    }

    public LimitedSizeHashMap(ISizeLimitGuard guard) {
        this.guard = guard;
    }

    public LimitedSizeHashMap(ISizeLimitGuard guard, int initialCapacity) {
        super(initialCapacity);
        this.guard = guard;
    }

    public LimitedSizeHashMap(ISizeLimitGuard guard, int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        this.guard = guard;
    }

    public LimitedSizeHashMap(ISizeLimitGuard guard, Map<? extends K, ? extends V> m) {
        this(guard);
        this.putAll(m);
    }


    @Override
    public V put(K key, V value) {
        // Returns the value just stored rather than the previous one; when refused, even an
        // existing key is not overwritten and its current value (null if none) is returned.
        if (guard.hasCapacity()) {
            super.put(key, value);
            this.callListeners(true, key, value);
            return value;
        } else {
            ++omittedElementsCount;
            this.callListeners(false, key, value);
            return get(key);
        }
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // Capacity is checked once up front and again by each put, so a map crossing the limit
        // part way is stored in part, with the rest counted by put.
        if (guard.hasCapacity()) {
            for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
                this.put(entry.getKey(), entry.getValue());
            }
        } else {
            this.omittedElementsCount += m.size();
            m.forEach((key, value) -> this.callListeners(false, key, value));
        }
    }

    @Override
    public V putIfAbsent(K key, V value) {
        if (guard.hasCapacity()) {
            V existing = super.putIfAbsent(key, value);
            // Reports an add, and so uses up capacity, even when the key was already present and
            // nothing changed.
            this.callListeners(true, key, value);
            return existing != null ? existing : value;
        } else if (get(key) != null) {
            // A key already stored keeps its value and nothing is omitted.
            return get(key);
        } else {
            ++omittedElementsCount;
            this.callListeners(false, key, value);
            return get(key);
        }
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        if (guard.hasCapacity()) {
            // A null result from the mapping function is still reported as added.
            V value = super.computeIfAbsent(key, mappingFunction);
            this.callListeners(true, key, value);
            return value;
        } else if (get(key) != null) {
            // A key already stored keeps its value, as in HashMap, and nothing is omitted.
            return get(key);
        } else {
            ++omittedElementsCount;
            // For a new key the mapping function still runs, but its result is returned without
            // being stored.
            V value = mappingFunction.apply(key);
            this.callListeners(false, key, value);
            return value;
        }
    }


    @Override
    public V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        // The guard is consulted inside HashMap's remapping, where v is null for an absent key;
        // returning null leaves no mapping, so a refused new key is dropped and remappingFunction
        // is never called.
        return super.compute(key, (k, v) -> {
            // new keys are omitted once the capacity is exhausted, existing ones may still be updated
            if (v == null && !guard.hasCapacity()) {
                omittedElementsCount++;
                this.callListeners(false, k, null);
                return null;
            }
            V value = remappingFunction.apply(k, v);
            this.callListeners(true, k, value);
            return value;
        });
    }

    public int getOmittedElementsCount() {
        return omittedElementsCount;
    }

    public void increaseOmittedElementsCount(int omittedElementsCount) {
        this.omittedElementsCount += omittedElementsCount;
    }

    /**
     * Adds a new listener to the class which will be called on put when added/omitted.
     *
     * @param listener the listener to call
     */
    public void addOnPutListener(IElementAddedListener<K, V> listener) {
        if (this.onPutListeners == null) {
            this.onPutListeners = new ArrayList<>();
        }
        this.onPutListeners.add(listener);
    }

    /**
     * Counting capacity only here ties guard growth to the added notifications; the listener list
     * is created lazily by addOnPutListener.
     */
    private void callListeners(boolean added, K k, V v) {
        if (added) {
            this.guard.incrementSize();
        }
        if (this.onPutListeners == null) {
            return;
        }
        onPutListeners.forEach(l -> l.onPut(added, k, v));
    }

    public static interface IElementAddedListener<K, V> {
        void onPut(boolean added, K k, V v);
    }
}
