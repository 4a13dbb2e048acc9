package com.garnolor.rdm.dblayer.register;

/**
 * Outcome of creating a table through the register.
 */
public interface ICreateTableResult {
}
