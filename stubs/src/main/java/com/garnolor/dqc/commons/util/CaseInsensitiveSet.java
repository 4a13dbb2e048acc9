// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.CaseInsensitiveSet.
package com.garnolor.dqc.commons.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A set of Strings that compare without regard to case: once "Name" is in, "NAME" is contained
 * and adding it changes nothing. The first added spelling is kept; iteration follows insertion
 * order. Null is allowed.
 */
public class CaseInsensitiveSet extends AbstractSet<String> {

    private final Map<String, String> items = new LinkedHashMap<>();

    public CaseInsensitiveSet() {
    }

    private static String fold(Object item) {
        return item == null ? null : item.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean add(String item) {
        if (items.containsKey(fold(item))) {
            return false;
        }
        items.put(fold(item), item);
        return true;
    }

    @Override
    public boolean contains(Object item) {
        return (item == null || item instanceof String) && items.containsKey(fold(item));
    }

    @Override
    public boolean remove(Object item) {
        if (!contains(item)) {
            return false;
        }
        items.remove(fold(item));
        return true;
    }

    @Override
    public Iterator<String> iterator() {
        return items.values().iterator();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void clear() {
        items.clear();
    }
}
