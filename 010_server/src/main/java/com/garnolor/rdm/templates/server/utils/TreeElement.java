/*
 * Generic mutable tree node holding one element and an ordered list of child nodes. It also offers
 * type checks on the element.
 */
package com.garnolor.rdm.templates.server.utils;

import java.util.ArrayList;
import java.util.List;

public class TreeElement<T> {

    private T element;
    private List<TreeElement<T>> children = new ArrayList<>();

    public TreeElement(final T element) {
        this.element = element;
    }

    public void addChild(final TreeElement<T> child) {
        children.add(child);
    }

    public List<TreeElement<T>> getChildren() {
        // Returns a copy of the list, so callers may call remove on this node while iterating the
        // result.
        return new ArrayList<>(children);
    }

    public boolean remove(final TreeElement<T> child) {
        return children.remove(child);
    }

    public T getElement() {
        return element;
    }

    /**
     * The check uses the element's runtime class, so the element is returned for its own class, a
     * superclass or an implemented interface, and null otherwise.
     */
    public <X> X as(final Class<X> clazz) {
        if(clazz.isAssignableFrom(element.getClass())) {
            return (X)element;
        } else {
            return null;
        }
    }

    public <X> boolean is(final Class<X> clazz) {
        return as(clazz) != null;
    }
}
