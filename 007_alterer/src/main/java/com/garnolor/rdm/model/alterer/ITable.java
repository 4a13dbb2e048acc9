/*
 * Empty marker interface; it declares no methods.
 */
package com.garnolor.rdm.model.alterer;

public interface ITable {
}
