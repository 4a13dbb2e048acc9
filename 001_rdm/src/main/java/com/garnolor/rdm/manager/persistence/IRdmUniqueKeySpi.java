/*
 * Declares one accessor that returns the IRdmTableSpi behind a unique-key SPI.
 */
package com.garnolor.rdm.manager.persistence;

public interface IRdmUniqueKeySpi {
    IRdmTableSpi getTableSpi();
}
