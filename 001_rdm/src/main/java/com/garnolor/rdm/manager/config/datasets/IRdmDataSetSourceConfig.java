/*
 * Configuration for a data set source. validate reports problems in its own settings through the
 * reporter. createInstance builds the live IRdmDataSetSource from a persistence layer, the owning
 * container, the data set's column configuration, and supporting services for business dates,
 * server messages and user names.
 */
package com.garnolor.rdm.manager.config.datasets;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.persistence.IRdmBusinessDatesSpi;

public interface IRdmDataSetSourceConfig {

    IRdmDataSetSource createInstance(IRdmPersistenceLayer persistenceLayer,
                                     IRdmDataSetContainer container,
                                     RdmDataSetConfig dataSetConfig,
                                     ISimpleServerMessageReporter messageReporter,
                                     IRdmBusinessDatesSpi rdmBusinessDatesSpi,
                                     IRdmServerMessages<RdmMessageTO> serverMessages,
                                     UsernameValuesProvider usernameValuesProvider);

    void validate(ISimpleServerMessageReporter messageReporter);

}
