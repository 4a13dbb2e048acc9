package com.garnolor.rdm.manager.config.generators;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.config.RdmColumnConfig;

/**
 * Column encrypter configuration
 */
public interface IRdmColumnValueEncrypterConfig {

    /**
     * Creates {@link IRdmColumnValueEncrypter} instance that could be used to encrypt values.
     *
     * @return {@link IRdmColumnValueEncrypter}
     */
    IRdmColumnValueEncrypter createInstance();


    /**
     * Validate correctness of the configuration
     * @param reporter - reporter receiving validation errors
     * @param columnConfig - column the encrypter is configured on
     */
    void validate(ISimpleServerMessageReporter reporter, RdmColumnConfig columnConfig);
}
