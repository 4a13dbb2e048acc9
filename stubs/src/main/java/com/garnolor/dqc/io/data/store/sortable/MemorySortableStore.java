// Replacement for the dqc-io library type com.garnolor.dqc.io.data.store.sortable.MemorySortableStore.
package com.garnolor.dqc.io.data.store.sortable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Store held in memory whose objects can be read back in written order or sorted.
 *
 * @param <T> object type
 */
public class MemorySortableStore<T> {

    private final List<T> items = new ArrayList<>();
    private int position;

    public MemorySortableStore() {
    }

    public void write(T object) {
        items.add(object);
    }

    /**
     * Goes back to the first object, in written order.
     */
    public void rewind() {
        position = 0;
    }

    /**
     * Sorts the objects (stable: equal ones keep their written order) and goes back to the first.
     */
    public void rewindSort(Comparator<? super T> comparator) {
        items.sort(comparator);
        position = 0;
    }

    /**
     * @return the next object, or null after the last one
     */
    public T read() {
        return position < items.size() ? items.get(position++) : null;
    }

    /**
     * Frees the objects.
     */
    public void close() {
        items.clear();
        position = 0;
    }
}
