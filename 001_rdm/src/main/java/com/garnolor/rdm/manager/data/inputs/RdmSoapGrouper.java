/*
 * Sends records to an external SOAP service for grouping and for representant selection, then
 * stores what the service returns. Each public method builds a request envelope through the
 * config, and while the envelope is written, an RdmExternalGrouper streams rows through a writer
 * that turns each row into an ns1:input element. The matching downloader sends the request. An
 * error description aborts the call; otherwise the result elements are turned into column-to-value
 * maps by createIterator and handed back to the same RdmExternalGrouper. IOExceptions from either
 * stage are rethrown as RdmSqlException.
 */
package com.garnolor.rdm.manager.data.inputs;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlWriter;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmRuntimeException;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.inputs.RdmSoapGrouperConfig;
import com.garnolor.rdm.manager.validations.RdmAbstractSoapConfig1;
import com.garnolor.rdm.soap.RdmSoapDownloader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

public class RdmSoapGrouper extends RdmAbstractGrouper implements IRdmGrouper {

    /**
     * Downloader used only by group; createRepresentants uses soapRepresentants instead.
     */
    private final RdmSoapDownloader soapGroup;
    private final RdmSoapDownloader soapRepresentants;
    /**
     * Builds both request envelopes and supplies the SOAP namespace used to find result elements,
     * plus the operation names passed to createRequestEnvelope.
     */
    private final RdmSoapGrouperConfig soapConfig;

    public RdmSoapGrouper(RdmSoapDownloader soap, RdmSoapDownloader soapRepresentants,
            RdmSoapGrouperConfig soapConfig) {
        this.soapGroup = soap;
        this.soapRepresentants = soapRepresentants;
        this.soapConfig = soapConfig;
    }

    @Override
    public boolean group(final IRdmTransaction tran, boolean incremental, final RdmSession session, IRdmServerMessages<RdmMessageTO> serverMessages) {
        try {
            // Created outside the callback so the instance that wrote the inputs is the one that
            // later reads the mappings; it is seeded with the inherited nextPkValue.
            final RdmExternalGrouper externalGrouper = new RdmExternalGrouper(nextPkValue);
            String requestStr = soapConfig.createRequestEnvelope(new RdmAbstractSoapConfig1.IRdmSoapRequestContentCreator() {
                @Override
                public void create(final XmlWriter w) {
                    // Registers the columns before any rows are written in this callback.
                    externalGrouper.addInputs(nonGeneratedDataColumns, gpkColumn, editStateColumn,  ggidColumn);
                    // Each configured input table is written with its own InputWriter, so its rows
                    // carry that table's name as inputName.
                    for (RdmGrouperInputTableParameters it : inputTables) {
                        RdmExternalGrouper.IRdmExternalGrouperWriter ew = new InputWriter(w, it);
                        externalGrouper.write(tran, ew, it, RdmSerializerType.SOAP, session.getUsername(), it.getOrderColumn());
                    }
                    // A null table makes InputWriter write an empty inputName, which marks these
                    // rows as coming from the grouper's own sql query rather than a named input
                    // table.
                    RdmExternalGrouper.IRdmExternalGrouperWriter ew = new InputWriter(w, null);
                    externalGrouper.write(tran, ew, nonGeneratedDataColumns, gpkColumn, sql, sqlParameters, RdmSerializerType.SOAP);
                }
            }, soapConfig.getGroupName());
            RdmSoapDownloader.RdmSoapResponse call = soapGroup.call(requestStr);
            // A non-null error description stops processing before any result is read, and the raw
            // text is wrapped in a server message.
            if (call.getErrorDescription() != null) {
                throw new RdmRuntimeException(serverMessages.raw(call.getErrorDescription()));
            }
            Element dataEl = call.getDataEl();
            // Only direct children named "mapping" in the SOAP envelope namespace are taken, so
            // other children of the data element are ignored.
            Element[] mappingsEls = XmlDomUtil.getChildElementsByTagNameNS(dataEl, soapConfig.getSoapEnvNamespace(), "mapping");
            externalGrouper.readMappings(tran, session, createIterator(mappingsEls), RdmSerializerType.SOAP, inputTables);
            // Every path that returns yields false, whatever the response contained.
            return false;
        } catch (IOException e) {
            throw new RdmSqlException(e);
        }
    }

    /**
     * Wraps the elements lazily, and each next call converts one element. The index starts at -1:
     * with two elements, hasNext checks 2>0, 2>1 and then 2>2, so exactly two maps are produced.
     * An empty array yields none.
     */
    private Iterator<Map<String, String>> createIterator(final Element[] mappingsEls) {
        return new Iterator<Map<String, String>>() {

            int i = -1;

            @Override
            public void remove() {
                // Removal is not supported; the elements are read only.
                throw new IllegalStateException();
            }

            @Override
            public Map<String, String> next() {
                Element mappingEl = mappingsEls[++i];
                Map<String, String> col2values = new HashMap<String, String>();
                for (Element el : XmlDomUtil.getChildElementsByNS(mappingEl, soapConfig.getSoapEnvNamespace())) {
                    // The key is the element's local name with the prefix dropped, and the value
                    // is its text passed through trimToNull. If two children share a local name,
                    // the later one overwrites the earlier in the HashMap.
                    col2values.put(el.getLocalName(), StringUtil.trimToNull(XmlDomUtil.getTextFromChilds(el)));
                }
                return col2values;
            }

            @Override
            public boolean hasNext() {
                return mappingsEls.length > i+1;
            }
        };
    }

    /**
     * Serializes one row per write call as an ns1:input element, with inputName first and then one
     * child element per column.
     */
    private class InputWriter implements RdmExternalGrouper.IRdmExternalGrouperWriter {

        private final XmlWriter w;
        private final RdmGrouperInputTableParameters it;

        InputWriter(XmlWriter w, RdmGrouperInputTableParameters it) {
            this.w = w;
            this.it = it;
        }

        @Override
        public void write(Map<String, String> col2values) {
            try {
                String rowName = "ns1:input";
                w.startTag(rowName, null);
                // The empty string here keeps the inputName element present even for rows from the
                // sql query.
                addColumn("inputName", it == null ? "" :  it.getName());
                // Columns appear in the iteration order of the map supplied by the grouper.
                for (Map.Entry<String,String> e : col2values.entrySet()) {
                    String name = e.getKey();
                    String value = e.getValue();
                    addColumn(name, value);
                }
                w.endTag(rowName);
            } catch (IOException ioe) {
                throw new RdmSqlException(ioe);
            }
        }

        private void addColumn(String name, String value) throws IOException {
            // The column name becomes the element name directly, so column city with value X is
            // written as <ns1:city>X</ns1:city>.
            String nsName = "ns1:"+name;
            w.startTag(nsName, null);
            w.text(value);
            w.endTag(nsName);
        }
    }

    @Override
    public void createRepresentants(final IRdmTransaction tran, final boolean incremental, final CaseCapableString username, IRdmServerMessages<RdmMessageTO> serverMessages) {
        try {
            final RdmExternalGrouper externalGrouper = new RdmExternalGrouper(nextPkValue);
            String request = soapConfig.createRequestEnvelope(new RdmAbstractSoapConfig1.IRdmSoapRequestContentCreator() {
                @Override
                public void create(final XmlWriter w) {
                    externalGrouper.addInputs(nonGeneratedDataColumns, gpkColumn, editStateColumn, ggidColumn);
                    // The first pass writes records from the sql query that lack representants,
                    // using a null table. The loop then writes such records from each input table.
                    externalGrouper.writeRecordsWithoutRepresentants(tran, inputTables, representantsTable, nonGeneratedDataColumns, sql,
                            createRepresentantsWriter(null, w), RdmSerializerType.SOAP, incremental, username);
                    for (RdmGrouperInputTableParameters it : inputTables) {
                        externalGrouper.writeRecordsWithoutRepresentants(tran, representantsTable, nonGeneratedDataColumns, it, createRepresentantsWriter(it, w),
                                RdmSerializerType.SOAP, username);
                    }
                }

                private RdmExternalGrouper.IRdmExternalGrouperWriter createRepresentantsWriter(final RdmGrouperInputTableParameters it, final XmlWriter w) {
                    return new RdmExternalGrouper.IRdmExternalGrouperWriter() {
                        @Override
                        public void write(Map<String, String> col2values) {
                            try {
                                String rowName = "ns1:input";
                                w.startTag(rowName, null);
                                for (Map.Entry<String,String> e : col2values.entrySet()) {
                                    String name = e.getKey();
                                    String value = e.getValue();
                                    addColumn(w, name, value);
                                }
                                // Unlike InputWriter, inputName is appended after the columns and
                                // left out entirely for sql-query rows, so the two requests differ
                                // in shape.
                                if (it != null) {
                                    addColumn(w, "inputName", it.getName());
                                }
                                w.endTag(rowName);
                            } catch (IOException ioe) {
                                throw new RdmSqlException(ioe);
                            }
                        }

                        private void addColumn(XmlWriter w, String name, String value) throws IOException {
                            String nsName = "ns1:"+name;
                            w.startTag(nsName, null);
                            w.text(value);
                            w.endTag(nsName);
                        }
                    };
                }
            }, soapConfig.getRepresentantsName());
            // Sent through the representants downloader, with the same error handling as group.
            RdmSoapDownloader.RdmSoapResponse call = soapRepresentants.call(request);
            if (call.getErrorDescription() != null) {
                throw new RdmRuntimeException(serverMessages.raw(call.getErrorDescription()));
            }
            Element dataEl = call.getDataEl();
            // Only representant children are read, and each becomes one map through the shared
            // iterator.
            Element[] representantEls = XmlDomUtil.getChildElementsByTagNameNS(dataEl, soapConfig.getSoapEnvNamespace(), "representant");
            externalGrouper.readRepresentants(tran, createIterator(representantEls), RdmSerializerType.SOAP, incremental, nonGeneratedDataColumns, representantsTable, username);
        } catch (IOException e) {
            throw new RdmSqlException(e);
        }
    }
}
