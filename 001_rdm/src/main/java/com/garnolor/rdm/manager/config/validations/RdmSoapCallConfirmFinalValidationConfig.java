/*
 * Validation that sends the selected rows to a SOAP service and takes the service's answer as its
 * outcome. Settings are kept in a SoapConfig delegate behind pass-through getters and setters,
 * plus a name used as the request's action name. At validation time it selects all history
 * published at hcn, and SoapSerializer builds a downloader from the delegate. The request body is
 * produced inside a consumer handed to the downloader, so rows are written as XML only when the
 * downloader runs that consumer. The response's ok flag and error description become the
 * validation result.
 */
package com.garnolor.rdm.manager.config.validations;

import com.garnolor.dqc.commons.util.xml.XmlWriter;
import com.garnolor.dqc.io.commons.IOConsumer;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.setserializer.IRdmTablesIdsProvider;
import com.garnolor.rdm.manager.data.setserializer.RdmAbstractTablesRowsSerializer;
import com.garnolor.rdm.soap.RdmSoapDownloader;
import com.garnolor.rdm.soap.RdmSoapVersion;

import java.io.StringWriter;

public class RdmSoapCallConfirmFinalValidationConfig extends RdmAbstractConfirmFinalValidationConfig {

    /**
     * Created with this object and never replaced, so every setter and the serializer share the
     * same settings.
     */
    private final SoapConfig soapConfigDelegate = new SoapConfig();

    private String name;

    public String getInputXsltTransformationFile() {
        return soapConfigDelegate.getInputXsltTransformationFile();
    }

    public void setInputXsltTransformationFile(String inputXsltTransformationFile) {
        soapConfigDelegate.setInputXsltTransformationFile(inputXsltTransformationFile);
    }

    public String getOutputXsltTransformationFile() {
        return soapConfigDelegate.getOutputXsltTransformationFile();
    }

    public void setOutputXsltTransformationFile(String outputXsltTransformationFile) {
        soapConfigDelegate.setOutputXsltTransformationFile(outputXsltTransformationFile);
    }

    public String getSoapAction() {
        return soapConfigDelegate.getSoapAction();
    }

    public void setSoapAction(String soapAction) {
        soapConfigDelegate.setSoapAction(soapAction);
    }

    public String getUrl() {
        return soapConfigDelegate.getUrl();
    }

    public void setUrl(String url) {
        soapConfigDelegate.setUrl(url);
    }

    public long getTimeoutMs() {
        return soapConfigDelegate.getTimeoutMs();
    }

    public void setTimeoutMs(long timeoutMs) {
        soapConfigDelegate.setTimeoutMs(timeoutMs);
    }

    public RdmSoapVersion getSoapVersion() {
        return soapConfigDelegate.getSoapVersion();
    }

    public void setSoapVersion(RdmSoapVersion soapVersion) {
        soapConfigDelegate.setSoapVersion(soapVersion);
    }

    public String getSoapEnvNamespace() {
        return soapConfigDelegate.getSoapEnvNamespace();
    }

    public void setSoapEnvNamespace(String soapEnvNamespace) {
        soapConfigDelegate.setSoapEnvNamespace(soapEnvNamespace);
    }

    /**
     * Only a getter exists here; it reads whatever namespace the delegate holds.
     */
    public String getSoapNamespace() {
        return soapConfigDelegate.getSoapNamespace();
    }

    @Override
    public IRdmConfirmFinalValidation createValidation(IRdmPersistenceLayer persistenceLayer) {
        return new IRdmConfirmFinalValidation() {

            @Override
            public IRdmConfirmFinalValidation.RdmConfirmFinalValidationResult validate(IRdmTablesIdsProvider idsProvider, IRdmSecurityFilterProvider securityFilterProvider, IRdmTransaction tran, Long hcn, RdmConfigurationModel resourceProvider, RdmTokenAuthConfig tokenAuthConfig) throws RdmException {
                RdmRowSelectionInfo si = new RdmRowSelectionInfo();
                si.setPublishedAtHcn(hcn);
                si.setState(RdmRowSelectionInfo.RdmViewMode.ALL_HISTORY);

                // getName() is read at each validation, so renaming the config affects later
                // calls.
                RdmSoapDownloader.RdmSoapResponse soapResponse = RdmSoapCallConfirmFinalValidationConfig.SoapSerializer.serialize(getName(), soapConfigDelegate, tran, idsProvider, securityFilterProvider, si, resourceProvider, tokenAuthConfig);

                // isOk maps to valid and the error description to error, so an ok response that
                // carries a description still counts as valid.
                return new IRdmConfirmFinalValidation.RdmConfirmFinalValidationResult(soapResponse.isOk(), soapResponse.getErrorDescription());
            }
        };
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static class SoapSerializer {

        /**
         * Builds a row serializer and a downloader from the same config and passes the downloader
         * a consumer that writes the request. Nothing is serialized before downloader.call runs
         * that consumer.
         */
        public static RdmSoapDownloader.RdmSoapResponse serialize(String actionName, SoapConfig config, IRdmTransaction tran, IRdmTablesIdsProvider tablesIdsProvider, IRdmSecurityFilterProvider securityFilterProvider, RdmRowSelectionInfo si, RdmConfigurationModel resourceProvider, RdmTokenAuthConfig tokenAuthConfig) throws RdmException {
            RdmAbstractTablesRowsSerializer<XmlWriter> serializer = new SoapTablesRowsSerializer(config);
            RdmSoapDownloader downloader = config.createDownloader(resourceProvider, tokenAuthConfig);

            IOConsumer<IOConsumer<String>> consumer = m -> {

                // The writer is built around m, the string sink supplied by the downloader, and
                // the XML writer is declared utf-8 on top of it.
                StringWriter w = new RdmSoapDownloader.ChunkingStringWriter(m);
                XmlWriter xmlW = new XmlWriter(w, "utf-8");

                // The config writes the request around the body, using actionName, and the body
                // callback serializes the selected rows into the same XmlWriter.
                config.createRequest((xw) -> serializer.serialize(xw, tablesIdsProvider, si, securityFilterProvider, tran), actionName, xmlW);

                // Reached only after the whole request has been written; an exception from
                // createRequest skips this close.
                xmlW.close();
            };

            return downloader.call(consumer);
        }

    }
}
