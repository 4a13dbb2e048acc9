/*
 * Declares a factory that builds a row validator from a table's columns, its natural-column
 * information, the configuration model, token authentication settings and a message sink. Creation
 * may fail with an RdmException instead of returning a validator.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;

/**
 * Validator configuration interface. It allows to configure a validator.
 * 
 */
public interface IRdmValidatorConfig {
    
	IRdmRowValidator createValidator(RdmColumn[] columns, IRdmTableNaturalColumn ncInfo, RdmConfigurationModel configurationModel, 
	        RdmTokenAuthConfig tokenAuthConfig, IRdmServerMessages<RdmMessageTO> messages) throws RdmException;

}
