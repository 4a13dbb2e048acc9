package com.garnolor.rdm.manager.config.generators;

/**
 * Instance of row encrypter responsible for encrypting {@link com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn} before inserting to the table
 */
public interface IRdmColumnValueEncrypter {

    /**
     * Encrypt column value
     *
     * @param value - value to be encrypted
     * @return encrypted value
     */
    Object encrypt(Object value);
}
