/*
 * Adds a SOAP action and a name to the base SOAP configuration. The stored action is handed to the
 * inherited downloader factory, so subclasses supply only the resource provider and token settings
 * when they build a downloader.
 */
package com.garnolor.rdm.manager.validations;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.soap.RdmSoapDownloader;

/**
 * Abstract SOAP webservice configuration.
 */
public class RdmAbstractSoapConfig extends RdmAbstractSoapConfig1 {

    private String soapAction;
    
    private String name;

    
    
    public String getSoapAction() {
        return soapAction;
    }


    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }


    /**
     * Delegates with the stored action, which may still be null. The base method checks the URL,
     * version, namespace and timeout, but not the action.
     */
    protected RdmSoapDownloader createDownloader(RdmConfigurationModel resourceProvider, RdmTokenAuthConfig tokenAuthConfig) throws RdmException {
        return createDownloader(soapAction, resourceProvider, tokenAuthConfig);
    }

    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }    

}
