/*
 * Validates table rows through a SOAP service. Each validator created here serializes the primary
 * column and every configured column into a request, calls the service, and reads the reply. For
 * each column it looks for a "validation_<column>" element; it also reads an optional GLOBAL_MSG
 * element and the primary column value used as the row id. The moreRows flag picks the mode. When
 * set, one or many rows go out in a single call, each wrapped in a rowElement tag. When clear,
 * each row is sent alone, and multi-row validation is handed to RdmValidateHelper. Batch sessions
 * follow the same path but fix the transaction and mode and reuse one serializer map.
 */
package com.garnolor.rdm.manager.validations;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlWriter;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.config.IRdmValidatorConfig;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageType;
import com.garnolor.rdm.soap.RdmSoapDownloader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A configuration bean: moreRows and rowElement are settable properties, and the SOAP endpoint
 * details come from the RdmAbstractSoapConfig parent.
 */
public class RdmDqcOnlineValidator extends RdmAbstractSoapConfig implements IRdmValidatorConfig {

    /**
     * When true, rows are sent to the service in one request, each inside a rowElement tag. When
     * false, each row is a separate request with bare column elements.
     */
    private boolean moreRows = false;
    /**
     * The same tag name is written around each row in the request and searched for among the
     * response data element's children.
     */
    private String rowElement = "row";

    /**
     * Each call builds an independent validator with its own downloader, bound to the given
     * columns, primary column and message factory.
     */
    @Override
    public IRdmRowValidator createValidator(
            RdmColumn[] columns, IRdmTableNaturalColumn primaryColumn,
            RdmConfigurationModel resourceProvider,
            RdmTokenAuthConfig tokenAuthConfig,
            IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmException {

        return new TheValidator(columns, primaryColumn, resourceProvider, tokenAuthConfig, serverMessages);
    }

    public boolean isMoreRows() {
        return moreRows;
    }

    public void setMoreRows(boolean moreRows) {
        this.moreRows = moreRows;
    }

    public String getRowElement() {
        return rowElement;
    }

    public void setRowElement(String rowElement) {
        this.rowElement = rowElement;
    }

    /**
     * A non-static inner class, so moreRows and rowElement are read from the enclosing
     * configuration at call time rather than copied when the validator is built.
     */
    private class TheValidator implements IRdmRowValidator {
        private RdmSoapDownloader downloader;
        private final RdmColumn[] columns;
        private final IRdmTableNaturalColumn primaryColumn;
        private final IRdmServerMessages<RdmMessageTO> messages;

        TheValidator(RdmColumn[] columns, IRdmTableNaturalColumn primaryColumn,
                RdmConfigurationModel resourceProvider,
                RdmTokenAuthConfig tokenAuthConfig,
                IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmException {

            this.columns = columns;
            this.primaryColumn = primaryColumn;
            this.messages = serverMessages;
            // The downloader is made once per validator and reused by every validate call and
            // batch session it creates.
            this.downloader = createDownloader(resourceProvider, tokenAuthConfig);
        }

        @Override
        public IRdmRowValidatorResult validate(IRdmNaturalColumnsValuesProvider col2Values,
                IRdmTransaction tran, RdmRowSelectionInfo.RdmViewMode mode) {

            // In batch mode a single row is sent as a one-element collection with a null id, and
            // the first result is returned. If the service answered ok but its reply held no row
            // elements, the iterator is empty and the row is treated as valid with no messages.
            if (moreRows) {
                Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values = new ArrayList<>();
                values.add(new RdmRowData<IRdmNaturalColumnsValuesProvider>(null, col2Values));
                Iterator<RdmRowData<IRdmRowValidatorResult>> validateResult = validate(values, tran, mode);
                if (validateResult.hasNext()) {
                    return validateResult.next().getData();
                }
                return new IRdmRowValidatorResult() {
                    @Override
                    public boolean isValid() {
                        return true;
                    }

                    @Override
                    public void getValidationMsg(
                            List<RdmValidationColumnMessageBean> msgs,
                            String colName) {
                        // nothing to do here
                    }

                    @Override
                    public void getGlobalMsg(List<RdmMessageTO> msgs) {
                        // nothing to do here
                    }

                };
            }

            // The selection info only carries the view mode into the request builders.
            RdmRowSelectionInfo si = new RdmRowSelectionInfo();
            si.setState(mode);
            // One SOAP round trip for this row. The request holds the primary column followed by
            // every configured column.
            RdmSoapDownloader.RdmSoapResponse response = downloader.call(createOneRowRequest(col2Values, tran, si, createSerializers(tran, mode)));
            // On a failed call the row is invalid, with no column messages and one global message
            // built from the response's process error.
            if (!response.isOk()) {
                return new IRdmRowValidatorResult() {
                    @Override
                    public boolean isValid() {
                        return false;
                    }

                    @Override
                    public void getValidationMsg(
                            List<RdmValidationColumnMessageBean> msgs,
                            String colName) {
                        // no column message
                    }

                    @Override
                    public void getGlobalMsg(List<RdmMessageTO> msgs) {
                        msgs.add(messages.onlineValidationErrorWhenValidationService(response.getProcessError()));
                    }

                };
            }
            return createOneRowValidationResult(response);
        }

        /**
         * The row id read from the response is dropped here, since a single-row caller already
         * knows which row it sent.
         */
        private IRdmRowValidatorResult createOneRowValidationResult(RdmSoapDownloader.RdmSoapResponse response) {
            Element dataEl = response.getDataEl();
            return createColumnsValidationResult(dataEl).getData();
        }

        /**
         * Builds one result per rowElement child of the response data element, in response order.
         * Each result is keyed by the id read from that row, not by the position of the input row.
         */
        private Iterator<RdmRowData<IRdmRowValidatorResult>> createMultiRowValidationResult(RdmSoapDownloader.RdmSoapResponse response) {
            List<RdmRowData<IRdmRowValidatorResult>> results = new ArrayList<>();
            Element dataEl = response.getDataEl();

            for (Element rowEl : XmlDomUtil.getChildElementsByTagNameNS(dataEl, getSoapEnvNamespace(), rowElement)) {
                results.add(createColumnsValidationResult(rowEl));
            }
            return results.iterator();
        }

        /**
         * Reads one row's verdict from an element holding the validation_* children, GLOBAL_MSG
         * and the primary column. The row is valid only when none of these carries a message and
         * the element exists.
         */
        private RdmRowData<IRdmRowValidatorResult> createColumnsValidationResult(final Element dataEl) {
            boolean valid = true;
            final Map<String, RdmMessageTO> col2Values = new HashMap<>();
            // The id stays 0 when the primary element is absent or blank, or when it does not
            // deserialize to a Long.
            Long id = 0L;
            if (dataEl != null) {
                // read column messages
                for (RdmColumn c : columns) {
                    // For column PRICE the service must answer in validation_PRICE. Any non-blank
                    // text marks the row invalid and becomes that column's server message.
                    Element colEls[] = XmlDomUtil.getChildElementsByTagNameNS(dataEl, getSoapEnvNamespace(), "validation_" + c.getName());
                    if (colEls.length > 0) {
                        String colValue = StringUtil.trimToNull(XmlDomUtil.getTextFromChilds(colEls[0]));
                        if (colValue != null) {
                            valid = false;
                            // The text is wrapped as a raw message from the server message factory
                            // and cast to RdmMessageTO.
                            col2Values.put(c.getName(), (RdmMessageTO) messages.raw(colValue));
                        }
                    }

                }

                // picks also Id of this row
                Element colEls[] = XmlDomUtil.getChildElementsByTagNameNS(dataEl, getSoapEnvNamespace(), primaryColumn.getName());
                // Only the first matching primary column element is read, after trimming, with the
                // primary column's own SOAP serializer.
                if (colEls.length > 0) {
                    String colValue = StringUtil.trimToNull(XmlDomUtil.getTextFromChilds(colEls[0]));
                    if (colValue != null) {
                        Object objId = primaryColumn.createSerializer(RdmSerializerType.SOAP, null).deserialize(colValue);
                        // Only a Long survives as the id. A serializer yielding another numeric
                        // type leaves the id at 0.
                        if (objId instanceof Long) {
                            id = (Long) objId;
                        }
                    }
                }

            }

            // The global message element uses the same namespace lookup as the column elements, by
            // the fixed name GLOBAL_MSG.
            Element[] globalMsgEls = XmlDomUtil.getChildElementsByTagNameNS(dataEl, getSoapEnvNamespace(), "GLOBAL_MSG");

            final RdmMessageTO globalMsg;
            // A missing data element means the reply carried no usable data. The row is invalid
            // but gets no global message, so the caller sees no explanation.
            if (dataEl == null) {
                // error of some kind, no data received
                globalMsg = null;
                valid = false;
            } else if (globalMsgEls.length > 0) {
                // Validity is cleared only when the raw wrapper returns a non-null message for the
                // trimmed text of the first GLOBAL_MSG.
                globalMsg = (RdmMessageTO) messages.raw(StringUtil.trimToNull(XmlDomUtil.getTextFromChilds(globalMsgEls[0])));
                if (globalMsg != null) {
                    valid = false;
                }
            } else {
                globalMsg = null;
            }

            // The verdict is copied into a final local so the anonymous result can return it.
            final boolean finalValid = valid;
            return new RdmRowData<>(id, new IRdmRowValidatorResult() {

                @Override
                public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
                    // Messages are looked up by exact column name. Each found message is appended
                    // as a SERVER-type column message, and other columns add nothing.
                    RdmMessageTO msg = col2Values.get(colName);
                    if (msg != null) {
                        msgs.add(new RdmValidationColumnMessageBean(msg, RdmValidationColumnMessageType.SERVER));
                    }
                }

                @Override
                public void getGlobalMsg(List<RdmMessageTO> msgs) {
                    if (globalMsg != null) {
                        msgs.add(globalMsg);
                    }
                }

                @Override
                public boolean isValid() {
                    return finalValid;
                }

            });
        }

        /**
         * Request body for a single row: the primary column element followed by one element per
         * configured column, with no row wrapper.
         */
        private String createOneRowRequest(
                final IRdmNaturalColumnsValuesProvider col2Values,
                final IRdmTransaction tran,
                final RdmRowSelectionInfo si,
                final Map<RdmColumn, IStringSerializer> column2Serializer) {
            return createRequest(col2Values, new ICreateRequest<IRdmNaturalColumnsValuesProvider>() {

                @Override
                public void createRequest(IRdmNaturalColumnsValuesProvider col2Values, XmlWriter xmlWriter) throws IOException {
                    createOneRow(col2Values, xmlWriter, tran, si, column2Serializer);
                }
            });
        }

        /**
         * Builds a map from each configured column to its SOAP serializer. A batch session builds
         * it once and reuses it for every chunk it validates.
         */
        private Map<RdmColumn, IStringSerializer> createSerializers(IRdmTransaction tran, RdmRowSelectionInfo.RdmViewMode mode) {
            Map<RdmColumn, IStringSerializer> column2serializer = new HashMap<>();
            RdmRowSelectionInfo si = new RdmRowSelectionInfo();
            si.setState(mode);
            for (RdmColumn c : columns) {
                column2serializer.put(c, c.createSerializer(RdmSerializerType.SOAP, null));
            }
            return column2serializer;
        }

        /**
         * Writes one row's elements in a fixed order, primary column first and then the columns
         * array. With primary ID and columns A and B, the elements are ns1:ID, ns1:A, ns1:B.
         */
        private void createOneRow(IRdmNaturalColumnsValuesProvider col2Values,
                XmlWriter xmlWriter, IRdmTransaction tran, RdmRowSelectionInfo si,
                Map<RdmColumn, IStringSerializer> column2Serializer) throws IOException {

            {// add primary column always
                // The primary column is written even when it is not among the configured columns.
                // Its value comes from the provider's getValue, while the other columns use
                // RdmColumn.getValue.
                addColumnValue(
                        xmlWriter,
                        primaryColumn.getName(),
                        primaryColumn.createSerializer(RdmSerializerType.SOAP, null).serialize(col2Values.getValue(primaryColumn))
                        );
            }

            for (RdmColumn c : columns) {
                Object value = c.getValue(col2Values);
                // Serialization of each column happens here with a freshly created SOAP
                // serializer.
                String serializedValue = c.createSerializer(RdmSerializerType.SOAP, null).serialize(value);
                addColumnValue(xmlWriter, c.getName(), serializedValue);
            }
        }

        /**
         * Shared envelope step for both request shapes. The callback writes the body, and an
         * IOException is rethrown as IllegalStateException with the cause kept.
         */
        private <T> String createRequest(final T col2Values, final ICreateRequest<T> createRequest) {
            try {
                String request = createRequestEnvelope(new IRdmSoapRequestContentCreator() {
                    @Override
                    public void create(XmlWriter w) throws IOException {
                        createRequest.createRequest(col2Values, w);
                    }
                }, getName());
                return request;
            } catch (IOException e) {
                throw new IllegalStateException("Internal error.", e);
            }
        }

        /**
         * Wraps each input row in its own rowElement tag, in collection order. Two rows with the
         * default tag give <ns1:row>…</ns1:row><ns1:row>…</ns1:row>. A row's id travels only as
         * its primary column value.
         */
        private String createMoreRowsRequest(
                final Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values,
                final IRdmTransaction tran,
                final RdmRowSelectionInfo si,
                final Map<RdmColumn, IStringSerializer> column2Serializer) {
            return createRequest(values, new ICreateRequest<Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>>>() {
                @Override
                public void createRequest(Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values, XmlWriter xmlWriter) throws IOException {
                    for (RdmRowData<IRdmNaturalColumnsValuesProvider> row : values) {
                        xmlWriter.startTag("ns1:" + rowElement, null);
                        createOneRow(row.getData(), xmlWriter, tran, si, column2Serializer);
                        xmlWriter.endTag("ns1:" + rowElement);
                    }
                }
            });
        }

        /**
         * Writes <ns1:NAME>value</ns1:NAME>, where the value is text already serialized by the
         * caller.
         */
        private void addColumnValue(XmlWriter xmlWriter, String colName, String serializedValue) throws IOException {
            String colNameTag = "ns1:" + colName;
            xmlWriter.startTag(colNameTag, null);
            xmlWriter.text(serializedValue);
            xmlWriter.endTag(colNameTag);
        }

        /**
         * Validates a collection of rows. In batch mode all rows go in one SOAP call. Otherwise
         * the work is handed to RdmValidateHelper with this validator, which lets it validate row
         * by row.
         */
        public Iterator<RdmRowData<IRdmRowValidatorResult>> validate(
                // rows to validate
                Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values,
                // transaction to use
                IRdmTransaction tran,
                // view mode
                RdmRowSelectionInfo.RdmViewMode mode) {

            if (moreRows) {
                // call DQC in one SOAP call
                RdmRowSelectionInfo si = new RdmRowSelectionInfo();
                si.setState(mode);
                RdmSoapDownloader.RdmSoapResponse response = downloader.call(createMoreRowsRequest(values, tran, si, createSerializers(tran, mode)));

                // When the call fails, every input row gets the same shared error result, keyed by
                // the input row's own id.
                if (!response.isOk()) {
                    // create a result with same error for all input rows
                    IRdmRowValidatorResult errorResult = new IRdmRowValidatorResult() {

                        @Override
                        public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
                            // nothing
                        }

                        @Override
                        public void getGlobalMsg(List<RdmMessageTO> msgs) {
                            msgs.add(messages.onlineValidationErrorWhenValidationService(response.getProcessError()));
                        }

                        @Override
                        public boolean isValid() {
                            return false;
                        }
                    };
                    return createErrorMultiResult(values, errorResult);
                }

                // Results come from the response's row elements, so their count and ids follow the
                // service reply rather than the input collection.
                Iterator<RdmRowData<IRdmRowValidatorResult>> results = createMultiRowValidationResult(response);
                // create a result with same error for all input rows
                IRdmRowValidatorResult errorResult = new IRdmRowValidatorResult() {

                    @Override
                    public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
                        // nothing
                    }

                    @Override
                    public void getGlobalMsg(List<RdmMessageTO> msgs) {
                        msgs.add(messages.onlineValidationErrorWhenCallingParsingServiceResponse());
                    }

                    @Override
                    public boolean isValid() {
                        return false;
                    }
                };

                // Without a parsed iterator, every input row gets the parsing-error result
                // instead.
                if (results == null) {
                    return createErrorMultiResult(values, errorResult);
                }
                return results;
            }

            // delegate to helper class 'RdmValidateHelper'
            return RdmValidateHelper.validate(values, tran, this, mode);
        }

        /**
         * Returns a lazy iterator that walks the input rows and pairs each input id with the one
         * shared error result. An empty input yields an empty iterator.
         */
        private Iterator<RdmRowData<IRdmRowValidatorResult>> createErrorMultiResult(
                final Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values,
                final IRdmRowValidatorResult errorResult) {
            return new Iterator<RdmRowData<IRdmRowValidatorResult>>() {
                private Iterator<RdmRowData<IRdmNaturalColumnsValuesProvider>> valuesIt = values.iterator();

                @Override
                public boolean hasNext() {
                    return valuesIt.hasNext();
                }

                @Override
                public RdmRowData<IRdmRowValidatorResult> next() {
                    RdmRowData<IRdmNaturalColumnsValuesProvider> row = valuesIt.next();
                    return new RdmRowData<IRdmRowValidatorResult>(row.getId(), errorResult);
                }

                @Override
                public void remove() {
                    // Removal is not supported and throws.
                    throw new IllegalStateException("Internal error.");
                }
            };
        }

        /**
         * The session fixes the transaction and view mode and builds the serializer map once, so
         * repeated validate calls on large imports do not rebuild it.
         */
        @Override
        public IRdmValidatorBatchSession createBatchSession(final IRdmTransaction tran, final RdmRowSelectionInfo.RdmViewMode mode) {
            final Map<RdmColumn, IStringSerializer> serializers = createSerializers(tran, mode);

            return new IRdmValidatorBatchSession() {

                @Override
                public Iterator<RdmRowData<IRdmRowValidatorResult>> validate(
                        // rows to validate
                        Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values) {

                    // Same logic as the validator-level batch method, but it uses the session's
                    // serializers. When moreRows is false it delegates to RdmValidateHelper with
                    // the enclosing validator.
                    if (moreRows) {
                        // call DQC in one SOAP call
                        RdmRowSelectionInfo si = new RdmRowSelectionInfo();
                        si.setState(mode);
                        // Each validate call on the session is one SOAP request covering the whole
                        // given collection.
                        RdmSoapDownloader.RdmSoapResponse response = downloader.call(createMoreRowsRequest(values, tran, si, serializers));

                        if (!response.isOk()) {
                            // create a result with same error for all input rows
                            IRdmRowValidatorResult errorResult = new IRdmRowValidatorResult() {

                                @Override
                                public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
                                    // nothing
                                }

                                @Override
                                public void getGlobalMsg(List<RdmMessageTO> msgs) {
                                    msgs.add(messages.onlineValidationErrorWhenValidationService(response.getProcessError()));
                                }

                                @Override
                                public boolean isValid() {
                                    return false;
                                }
                            };
                            return createErrorMultiResult(values, errorResult);
                        }

                        Iterator<RdmRowData<IRdmRowValidatorResult>> results = createMultiRowValidationResult(response);
                        // create a result with same error for all input rows
                        IRdmRowValidatorResult errorResult = new IRdmRowValidatorResult() {

                            @Override
                            public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
                                // nothing
                            }

                            @Override
                            public void getGlobalMsg(List<RdmMessageTO> msgs) {
                                msgs.add(messages.onlineValidationErrorWhenCallingParsingServiceResponse());
                            }

                            @Override
                            public boolean isValid() {
                                return false;
                            }
                        };

                        if (results == null) {
                            return createErrorMultiResult(values, errorResult);
                        }
                        return results;
                    }

                    // delegate to helper class 'RdmValidateHelper'
                    return RdmValidateHelper.validate(values, tran, TheValidator.this, mode);
                }
            };
        }
    }

    /**
     * A callback that writes the request body for a payload of type T. It lets the single-row and
     * multi-row builders share one envelope and error-handling path.
     */
    private interface ICreateRequest<T> {
        void createRequest(T data, XmlWriter xmlWriter) throws IOException;
    }
}
