// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.Value.
package com.garnolor.dqc.commons.util;

import java.util.Objects;

/**
 * Holds one value, which may be null; a Value holding null differs from no Value at all.
 *
 * @param <T> value type
 */
public class Value<T> {

    private final T value;

    public Value(T value) {
        this.value = value;
    }

    public static <T> Value<T> of(T value) {
        return new Value<>(value);
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Value && Objects.equals(value, ((Value<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
