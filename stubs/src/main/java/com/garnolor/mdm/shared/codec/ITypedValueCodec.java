// Replacement for the mdm-shared library type com.garnolor.mdm.shared.codec.ITypedValueCodec.
package com.garnolor.mdm.shared.codec;

/**
 * Two-way conversion between a value and its encoded form.
 *
 * @param <T> value type
 * @param <E> encoded type
 */
public interface ITypedValueCodec<T, E> {

    E encode(T value);

    T decode(E encoded);
}
