/*
 * Describes one configured data service: its name and label, validation against names already
 * used, and lookup of an adapter view.
 */
package com.garnolor.rdm.manager.config.dataServices;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;

import java.util.List;

public interface IRdmDataServiceConfig {

    String getServiceName();

    String getServiceLabel();

    void validate(List<String> namesSoFar, ISimpleServerMessageReporter messageReporter);

    <T> T adapt(Class<T> adapter);

}
