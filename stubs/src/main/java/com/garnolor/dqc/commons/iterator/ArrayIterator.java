// Replacement for the dqc-commons library type com.garnolor.dqc.commons.iterator.ArrayIterator.
package com.garnolor.dqc.commons.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the items of an array in index order; a null array has no items.
 *
 * @param <T> item type
 */
public class ArrayIterator<T> implements Iterator<T> {

    private final T[] items;
    private int next;

    public ArrayIterator(T[] items) {
        this.items = items;
    }

    @Override
    public boolean hasNext() {
        return items != null && next < items.length;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return items[next++];
    }
}
