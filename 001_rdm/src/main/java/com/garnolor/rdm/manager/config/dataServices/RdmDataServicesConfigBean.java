/*
 * Holds the configured data services as an array, with a plain getter and setter.
 */
package com.garnolor.rdm.manager.config.dataServices;

public class RdmDataServicesConfigBean {

    private IRdmDataServiceConfig[] services;

    public IRdmDataServiceConfig[] getServices() {
        return services;
    }

    public void setServices(IRdmDataServiceConfig[] services) {
        this.services = services;
    }

}
