package com.garnolor.rdm.commons.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * List limiting the number of its entries. Elements added without capacity are omitted and counted.
 * @param <E> type of the element
 */
public class LimitedSizeArrayList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 2902926209914189633L;
    private final ISizeLimitGuard guard;
    private int omittedElementsCount = 0;
    private ArrayList<IElementAddedListener<E>> onAddListeners;

    /**
     * The default guard counts accepted adds, not the current size, so removing elements never
     * frees capacity; 128 adds fill it.
     */
    public LimitedSizeArrayList() {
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

    public LimitedSizeArrayList(ISizeLimitGuard guard) {
        this.guard = guard;
    }

    /**
     * Constructs an empty list with the specified initial capacity.
     *
     * @param initialCapacity the initial capacity of the list
     * @throws IllegalArgumentException if the specified initial capacity is negative
     */
    public LimitedSizeArrayList(ISizeLimitGuard guard, int initialCapacity) {
        super(initialCapacity);
        this.guard = guard;
    }

    public LimitedSizeArrayList(ISizeLimitGuard guard, Collection<? extends E> c) {
        this(guard);
        // Added through the guard, so elements of c beyond the capacity are counted as omitted.
        this.addAll(c);
    }

    @Override
    public boolean add(E e) {
        // Capacity is checked per element; accepted elements advance the guard inside
        // callListeners.
        if (guard.hasCapacity()) {
            super.add(e);
            callListeners(true, e);
            return true;
        } else {
            // The list is unchanged; the element is only counted and reported to listeners with
            // added false.
            ++omittedElementsCount;
            callListeners(false, e);
            return false;
        }
    }

    @Override
    public void add(int index, E element) {
        if (guard.hasCapacity()) {
            super.add(index, element);
            callListeners(true, element);
        } else {
            ++omittedElementsCount;
            callListeners(false, element);
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // Capacity is checked once here, then each element goes through add, so a larger
        // collection is partly added and the rest counted as omitted while true is still returned.
        if (guard.hasCapacity()) {
            for (E e : c) {
                this.add(e);
            }
            return true;
        } else {
            omittedElementsCount += c.size();
            c.forEach(e -> callListeners(false, e));
            return false;
        }
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        if (guard.hasCapacity()) {
            // inserting in reverse order at the same index keeps the original order
            List<? extends E> rev = new ArrayList<>(c);
            Collections.reverse(rev);
            for (E e : rev) {
                // Inserting the reversed copy at one index keeps the order, e.g. [a, b] at 0 into
                // [x] gives [a, b, x]; if capacity runs out, the leading elements of c are the
                // ones omitted.
                this.add(index, e);
            }
            return true;
        } else {
            omittedElementsCount += c.size();
            c.forEach(e -> callListeners(false, e));
            return false;
        }
    }

    /**
     * Returns the number of elements we missed due to insufficient capacity
     *
     * @return number of omitted elements
     */
    public int getOmittedElementsCount() {
        return omittedElementsCount;
    }

    /**
     * Increases the counter of omitted elements, when the elements were added to the list before the overflow but should be omitted
     *
     * @param omittedElementsCount the number of the omitted elements to be added
     */
    public void increaseOmittedElementsCount(int omittedElementsCount) {
        // Only the counter changes; the elements stay in the list and the guard is not touched.
        this.omittedElementsCount += omittedElementsCount;
    }


    /**
     * Adds a new listener to the class which will be called on add when added/omitted.
     *
     * @param listener the listener to call
     */
    public void addOnAddListener(IElementAddedListener<E> listener) {
        if (this.onAddListeners == null) {
            this.onAddListeners = new ArrayList<>();
        }
        this.onAddListeners.add(listener);
    }

    private void callListeners(boolean added, E e) {
    	if(added) {
            // The guard advances only here, so every accepting path must call this with added
            // true; listeners run after the list has changed.
            this.guard.incrementSize();
        }
    	if (this.onAddListeners == null) {
            return;
        }
        onAddListeners.forEach(l -> l.onAdd(added, e));
    }

    public static interface IElementAddedListener<E> {
        void onAdd(boolean added, E e);

    }

}
