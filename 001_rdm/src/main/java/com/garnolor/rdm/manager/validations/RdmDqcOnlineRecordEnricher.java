/*
 * Enriches one record through a SOAP service. enrich serializes every configured column into a
 * request envelope and sends it with a downloader built from the inherited SOAP settings. It then
 * reads back each column's first matching child of the response data element, deserializing and
 * normalizing it into a name-to-value map. A response that is not ok produces an error result with
 * an empty map. An ok response with no data element produces empty values, plus an error only when
 * a process error is present.
 */
package com.garnolor.rdm.manager.validations;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlWriter;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.config.IRdmRecordEnricherConfig;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.soap.RdmSoapDownloader;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Each instance is a configuration that hands out enrichers bound to a fixed column set. The
 * service address, envelope namespace and operation name come from the RdmAbstractSoapConfig
 * parent.
 */
public class RdmDqcOnlineRecordEnricher extends RdmAbstractSoapConfig
        implements IRdmRecordEnricherConfig {

    /**
     * Each call builds a fresh enricher and a fresh downloader, so enrichers created from one
     * configuration share no connection state.
     */
    @Override
    public IRdmEnricher createValidator(RdmColumn[] columns, RdmTokenAuthConfig tokenAuthConfig) throws RdmException {
        return new TheEnricher(columns, tokenAuthConfig);
    }

    /**
     * A non-static inner class, so it reads getSoapEnvNamespace, getName, createRequestEnvelope
     * and createDownloader from the enclosing configuration each time they are used.
     */
    private class TheEnricher implements IRdmEnricher {
        private RdmSoapDownloader downloader;
        private final RdmColumn[] columns;

        TheEnricher(RdmColumn[] columns, RdmTokenAuthConfig tokenAuthConfig) throws RdmException {
            this.columns = columns;
            // The configuration model argument is null here, unlike the validator, which passes
            // its resource provider.
            this.downloader = createDownloader(null, tokenAuthConfig);
        }

        @Override
        public IRdmEnricherResult enrich(Map<String, Object> col2Values) {
            // One SOAP round trip per call, and every configured column is sent whether or not the
            // input map holds a value for it.
            RdmSoapDownloader.RdmSoapResponse response = downloader.call(createRequest(col2Values));
            // A failed call yields a non-null error text and no values, so callers must check
            // getError before trusting the empty map.
            if (!response.isOk()) {
                return new IRdmEnricherResult() {

                    @Override
                    public String getError() {
                        return "Error when calling service:'" + response.getErrorDescription() + "'.";
                    }

                    @Override
                    public Map<String, Object> getValues() {
                        return Collections.emptyMap();
                    }
                };
            }
            return createValidationResult(response);
        }

        /**
         * Turns an ok response into a result. Columns missing from the response are simply absent
         * from the map rather than mapped to null.
         */
        private IRdmEnricherResult createValidationResult(RdmSoapDownloader.RdmSoapResponse response) {
            Element dataEl = response.getDataEl();

            final Map<String, Object> col2Values = new HashMap<>();

            if (dataEl != null) {
                // read column values
                for (RdmColumn c : columns) {
                    // The child element must carry the SOAP envelope namespace and the exact
                    // column name. When several match, only the first is read.
                    Element colEls[] = XmlDomUtil.getChildElementsByTagNameNS(dataEl, getSoapEnvNamespace(), c.getName());
                    if (colEls.length > 0) {
                        // Whitespace-only or empty text becomes null before deserializing. For
                        // example, "  " reaches the serializer as null.
                        String colValue = StringUtil.trimToNull(XmlDomUtil.getTextFromChilds(colEls[0]));
                        // A new SOAP serializer is made for each column on each call. Its output
                        // is then passed through the column type's normalizeValue.
                        Object value = c.getType().normalizeValue(c.createSerializer(RdmSerializerType.SOAP, null).deserialize(colValue));
                        col2Values.put(c.getName(), value);
                    }
                }
            }

            return new IRdmEnricherResult() {

                @Override
                public String getError() {
                    // An error is reported only when there is no data element and the response
                    // also carries a process error. With no data and no process error, the result
                    // has a null error and an empty map.
                    if (dataEl == null && response.getProcessError() != null) {
                        return "No data element got from response. Error '" + response.getProcessError() + "'.";
                    }
                    return null;
                }

                @Override
                public Map<String, Object> getValues() {
                    return col2Values;
                }

            };
        }

        /**
         * Wraps one element per column, in the order of the columns array, inside the envelope
         * named by getName().
         */
        private String createRequest(final Map<String, Object> col2Values) {
            // An IOException while writing the request becomes an unchecked IllegalStateException,
            // so enrich declares no checked exception.
            try {
                String request = createRequestEnvelope(new IRdmSoapRequestContentCreator() {
                    @Override
                    public void create(XmlWriter xmlWriter) throws IOException {
                        for (RdmColumn c : columns) {
                            Object value = col2Values.get(c.getName());
                            String stringValue;
                            // A missing or null value is still sent, as an empty element. For
                            // example, an absent CODE gives <ns1:CODE></ns1:CODE>.
                            if (value != null) {
                                stringValue = c.createSerializer(RdmSerializerType.SOAP, null).serialize(value);
                            } else {
                                stringValue = "";
                            }

                            // The element prefix is the literal "ns1:", while response elements
                            // are looked up by the envelope namespace instead.
                            String colNameTag = "ns1:" + c.getName();
                            xmlWriter.startTag(colNameTag, null);
                            xmlWriter.text(stringValue);
                            xmlWriter.endTag(colNameTag);
                        }
                    }
                }, getName());
                return request;
            } catch (IOException e) {
                // can't proceed from this, this is an internal error
                throw new IllegalStateException("Internal error.");
            }
        }

    }
}
