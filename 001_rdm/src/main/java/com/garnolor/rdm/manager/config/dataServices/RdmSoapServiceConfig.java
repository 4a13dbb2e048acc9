/*
 * Configures one SOAP-backed data service by adding a name and label to the SOAP settings
 * inherited from SoapConfig. Validation reports each missing or invalid setting to the reporter
 * rather than stopping at the first one. It also records the name in a list shared by the caller,
 * so later services can detect duplicates, and it may fill in a missing label. Callers reach the
 * SOAP settings through adapt.
 */
package com.garnolor.rdm.manager.config.dataServices;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.config.validations.SoapConfig;

import java.util.List;

public class RdmSoapServiceConfig extends SoapConfig implements IRdmDataServiceConfig {

    String serviceName;

    String serviceLabel;

    @Override
    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String getServiceLabel() {
        return serviceLabel;
    }

    public void setServiceLabel(String serviceLabel) {
        this.serviceLabel = serviceLabel;
    }

    @Override
    public void validate(List<String> namesSoFar, ISimpleServerMessageReporter messageReporter) {

        if (StringUtil.trimToNull(serviceName) == null) {

            messageReporter.error("Missing data service name, 'serviceName' parameter must be set");
        }

        // namesSoFar is shared across services and is changed here: the first service with a given
        // name claims it, and each later service with the same name gets an error.
        if (namesSoFar.contains(serviceName)) {

            messageReporter.error("Duplicated data service name '" + serviceName + "'");
        } else {

            namesSoFar.add(serviceName);
        }

        if (StringUtil.trimToNull(serviceLabel) == null) {

            String err = "Service '" + serviceName + "' does not specify label";

            // Only a non-null name is copied into the label, so validate can change this object's
            // state; with a null name the warning is still reported and the label stays unset.
            if (serviceName != null) {

                serviceLabel = serviceName;
                err += ", name will be used as label";
            }

            messageReporter.warning(err);
        }

        if (StringUtil.trimToNull(getSoapAction()) == null) {

            messageReporter.error("SOAP action missing, parameter 'soapAction' must be set");
        }

        if (getSoapVersion() == null) {

            messageReporter.error("SOAP version missing, parameter 'soapVersion' must be set");
        }

        if (StringUtil.trimToNull(getSoapEnvNamespace()) == null) {

            messageReporter.error("SOAP env namespace missing, parameter 'soapEnvNamespace' must be set");
        }

        if (StringUtil.trimToNull(getUrl()) == null) {

            messageReporter.error("SOAP url is missing, parameter 'url' must be set");
        }

        // Zero and negative timeouts both count as not defined.
        if (getTimeoutMs() <= 0) {

            messageReporter.error("SOAP timeout is not defined, paramter 'timeoutMs' must be set to value greater than 0");
        }

    }

    /**
     * The class is compared with ==, so only a request for exactly SoapConfig returns this object;
     * any other class, including RdmSoapServiceConfig itself, yields null.
     */
    @Override
    public <T> T adapt(Class<T> adapterClass) {

        if (SoapConfig.class == adapterClass) {

            return (T) this;
        } else {

            return null;
        }

    }

}
