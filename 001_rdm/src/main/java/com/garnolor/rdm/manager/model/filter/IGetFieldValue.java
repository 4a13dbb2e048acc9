/*
 * Reads one value of type C from an input of type T.
 */
package com.garnolor.rdm.manager.model.filter;

public interface IGetFieldValue<T, C> {
    C getValue(T input);
}
