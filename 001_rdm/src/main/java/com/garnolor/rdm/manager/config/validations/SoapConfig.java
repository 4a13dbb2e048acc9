/*
 * Concrete SOAP settings class that the SOAP-call validation uses as its delegate. It only
 * re-declares createDownloader and passes the configuration model and token settings straight to
 * the inherited implementation in RdmAbstractSoapConfig.
 */
package com.garnolor.rdm.manager.config.validations;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.validations.RdmAbstractSoapConfig;
import com.garnolor.rdm.soap.RdmSoapDownloader;

public class SoapConfig extends RdmAbstractSoapConfig {

    @Override
    public RdmSoapDownloader createDownloader(RdmConfigurationModel resourceProvider, RdmTokenAuthConfig tokenAuthConfig) throws RdmException {
        return super.createDownloader(resourceProvider, tokenAuthConfig);
    }
}
