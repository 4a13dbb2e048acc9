// Replacement for the mdm-gwt library type com.garnolor.mdm.gwt.GwtIterableUtils.
package com.garnolor.mdm.gwt;

import java.util.Collection;

/**
 * Joining of items into a builder with a separator, each item written by a callback.
 */
public final class GwtIterableUtils {

    private GwtIterableUtils() {
    }

    /**
     * Writes one item into a builder.
     *
     * @param <T> item type
     * @param <B> builder type
     */
    public interface IRdmItemAppender<T, B> {
        void append(B builder, T item);
    }

    /**
     * Writes one item into a builder and may fail with a checked exception.
     *
     * @param <E> exception type
     * @param <T> item type
     * @param <B> builder type
     */
    public interface IRdmItemAppenderException<E extends Exception, T, B> {
        void append(B builder, T item) throws E;
    }

    /**
     * Writes one item into a StringBuilder.
     *
     * @param <T> item type
     */
    public interface IRdmItemToString<T> {
        void append(StringBuilder builder, T item);
    }

    /**
     * Writes the items in order, with the separator between two items (not before the first or
     * after the last). A null or empty collection writes nothing.
     */
    public static <T, B extends IGwtStringBuilder> void appendJoinCollection(B builder, Collection<? extends T> items, String separator,
            IRdmItemAppender<T, B> appender) {
        if (items == null) {
            return;
        }
        boolean first = true;
        for (T item : items) {
            if (!first) {
                builder.append(separator);
            }
            first = false;
            appender.append(builder, item);
        }
    }

    /**
     * StringBuilder form of {@link #appendJoinCollection(IGwtStringBuilder, Collection, String, IRdmItemAppender)}.
     */
    public static <T> void appendJoinCollection(StringBuilder builder, Collection<? extends T> items, String separator, IRdmItemToString<T> appender) {
        if (items == null) {
            return;
        }
        boolean first = true;
        for (T item : items) {
            if (!first) {
                builder.append(separator);
            }
            first = false;
            appender.append(builder, item);
        }
    }

    /**
     * Array form of {@link #appendJoinCollection(IGwtStringBuilder, Collection, String, IRdmItemAppender)}.
     */
    public static <T, B extends IGwtStringBuilder> void appendJoinArray(B builder, T[] items, String separator, IRdmItemAppender<T, B> appender) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            appender.append(builder, items[i]);
        }
    }

    /**
     * Like {@link #appendJoinArray(IGwtStringBuilder, Object[], String, IRdmItemAppender)}; the
     * callback's exception stops the joining and is passed on.
     */
    public static <E extends Exception, T, B extends IGwtStringBuilder> void appendJoinArrayException(B builder, T[] items, String separator,
            IRdmItemAppenderException<E, T, B> appender) throws E {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            appender.append(builder, items[i]);
        }
    }

    /**
     * Appends the non-null parts, separated by one space; a space also separates them from text
     * already in the builder. For example merge("a", {"==", null, "'x'"}) gives "a == 'x'".
     */
    public static void merge(StringBuilder builder, Object[] parts) {
        if (parts == null) {
            return;
        }
        for (Object part : parts) {
            if (part == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(part);
        }
    }

    /**
     * True when the array holds an element equal to the item.
     */
    public static <T> boolean contains(T[] array, T item, Class<T> type) {
        if (array == null) {
            return false;
        }
        for (T element : array) {
            if (element == null ? item == null : element.equals(item)) {
                return true;
            }
        }
        return false;
    }
}
