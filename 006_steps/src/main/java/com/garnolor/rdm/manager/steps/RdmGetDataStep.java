/*
 * Defines a step that asks a remote service for data by an id taken from a parameters record, then
 * routes each table in the response to the output endpoint with the same name. The configured data
 * entries drive computeOutputs, which keeps the eps map in sync: the parameters endpoint plus one
 * output endpoint per named entry, each with a record format built from the entry's typed columns.
 * At run time, createComplexStep builds one DataWriter per entry. TheInstance sends the id and
 * username, reads table headers in a loop, streams each matching table into a batched queue and
 * skips the rest. When the response ends, every writer is closed, and a writer that received no
 * table reports a warning.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.annotations.ConditionallyRequiredStep;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport;
import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.Column;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.LongBinding;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.steps.to.RdmGetDataParametersTO;
import com.garnolor.rdm.commons.steps.to.RdmGetDataTableTO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@DisplayName("rdm.reader")
@Algorithm(largeIcon = "icons/RDMReader.png", category = @AlgorithmCategory("rdm.category"))
@ConditionallyRequiredStep("RDM")
@UnsupportedStep({LaunchType.MAP_REDUCE, LaunchType.SPARK})
public class RdmGetDataStep extends RdmAbstractWithParametersStep {
    // Configuration of one output table: a name, which is matched against table names sent by the
    // service, and the columns that make up its record format.
    public static class RdmGetDataStepData {
        private String name;
        private RdmStepColumn[] columns;

        @Required
        @DisplayPriority(priority = 20)
        @Expanded
        public RdmStepColumn[] getColumns() {
            return columns;
        }

        /**
         * Adds an error at the index of each column whose name repeats an earlier one. Null names
         * are skipped but still counted, so indexes match positions in the array. For example,
         * names a, b, a give one error at index 2.
         */
        public void validate(IValidationContext vma, PathContext pc) {
            if (columns == null) {
                return;
            }
            Set<String> names = new HashSet<>();
            int i = 0;
            for (RdmStepColumn c : columns) {
                if (c.getName() != null) {
                    if (!names.add(c.getName())) {
                        vma.addMessage(Severity.ERROR, "non_unique_column_names",
                                new String[]{c.getName()}, pc.addIndex(i));
                    }
                }
                i++;
            }
        }

        public void setColumns(RdmStepColumn[] columns) {
            this.columns = columns;
        }

        @Required
        @DisplayPriority(priority = 20)
        @DisplayName("rdm.getName_property")
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    // One entry per output table; setData recomputes the endpoints whenever this array changes.
    private RdmGetDataStepData[] data;
    // Endpoints keyed by name: the parameters endpoint and one output per named data entry, kept
    // current by computeOutputs.
    private Map<String, EndPoint> eps = new HashMap<>();

    public RdmGetDataStep() {
        super("SEN0Tufqt", "getdata", true);
        // Data is still null here, so this registers only the parameters endpoint.
        computeOutputs();
    }

    @Override
    protected void validateStep(IValidationContext vma) {
        super.validateStep(vma);
        if (data == null || data.length == 0) {
            return;
        }
        // Duplicate entry names would share one endpoint and one key in name2Writer, so each
        // repeat is flagged. Column checks run only for named entries.
        Set<String> names = new HashSet<>();
        PathContext pc = new PathContext();
        pc.addProperty("data");
        int i = 0;
        for (RdmGetDataStepData t : data) {
            if (t.getName() != null) {
                PathContext pcData = pc.addIndex(i);
                if (!names.add(t.getName())) {
                    vma.addMessage(Severity.ERROR, "rdm.non_unique_data", new String[]{ t.getName() }, pcData);
                }
                t.validate(vma, pcData);
            }
            i++;
        }
    }

    @Override
    public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception {
        // Writers are created in entry order, and each looks up its output endpoint by the entry's
        // name.
        DataWriter[] writers = new DataWriter[data.length];
        for (int i = 0; i < writers.length; i++) {
            RdmGetDataStepData d = data[i];
            writers[i] = new DataWriter(d, epm, context.getProcessContext().getErrorProcessingSupport());
        }
        return new TheInstance(writers, findOutParametersQueue(epm), context.getProcessContext());
    }

    // Streams tables received for one data entry into that entry's output queue, and remembers
    // whether any table arrived.
    private class DataWriter {
        private final QueueBatcher batcher;
        private final String name;
        private boolean used = false;
        private final IRuntimeErrorProcessingSupport errors;
        private final IRecordFormat fmt;
        private RdmStepColumn[] columns;

        DataWriter(RdmGetDataStepData d, EndPointMapping[] epm, IRuntimeErrorProcessingSupport errors) {
            this.errors = errors;
            EndPoint ep = getEp(d.getName());
            this.fmt = ep.getRecordFormat();
            // Records go downstream in batches of 25 through the queue mapped to this output
            // endpoint.
            this.batcher = new QueueBatcher(findInQueue(ep, epm, true), 25);
            this.name = d.getName();
            this.columns = d.getColumns();
        }

        /**
         * Only non-input endpoints can match. An entry with no matching output endpoint, such as
         * one with a null name, ends in IllegalStateException.
         */
        private EndPoint getEp(String name) {
            for (EndPoint ep : eps.values()) {
                if (!ep.isInputEndPoint() && ep.getName().equals(name)) {
                    return ep;
                }
            }
            throw new IllegalStateException("Internal error.");
        }

        public String getName() {
            return name;
        }

        public void write(RdmStepCommunicationReader reader) throws Exception {
            // The flag is set before reading, so close does not warn even when the table holds no
            // rows.
            used = true;
            RdmStepCommunicationReader.RdmStepCommunicationIterator it = reader.readTable();
            RdmStepDataReader dataReader = new RdmStepDataReader(fmt, columns, batcher);
            dataReader.read(it);
        }


        /**
         * Closing the batcher ends this output. A writer that never got a table reports a warning
         * naming its entry rather than failing the run.
         */
        public void close() throws InterruptedException {
            batcher.close();
            if (!used) {
                errors.reportError(RuntimeErrorSeverity.WARNING, "",
                        "rdm.no_data_for_output", new Object[]{ name });
            }
        }
    }

    private class TheInstance extends RdmStepInstanceBase {
        /**
         * Maps table names sent by the service to writers. If two writers share a name, only the
         * last one is kept.
         */
        private final Map<String, DataWriter> name2Writer = new HashMap<>();
        private final LongBinding idBinding;

        TheInstance(DataWriter[] writers, IQueueOutputEndpoint parametersQ, IProcessContext processContext) {
            super(processContext, getInstance(), parametersQ, parameters.getRecordFormat(), stepUrlName);
            // The column chosen by getIdColumn is read as a long from each parameters record.
            idBinding = parameters.getRecordFormat().createLongBinding(idColumn, AccessMode.READ);
            for (DataWriter w : writers) {
                name2Writer.put(w.getName(), w);
            }
        }


        @Override
        protected void internalRun(CommonHttpClient client, HttpClientRequest request, IRuntimeErrorProcessingSupport errorSupport, IRecord parameterRecord, String username) throws Exception {
            // The request body carries only the id and username bean. Writing is finished before
            // callReturnReader is invoked.
            RdmStepCommunicationWriter writer = new RdmStepCommunicationWriter(request);
            RdmGetDataParametersTO parameters = new RdmGetDataParametersTO();
            parameters.setId(idBinding.getLong(parameterRecord));
            parameters.setUsername(username);
            writer.writeBean(parameters);
            writer.close();
            RdmStepCommunicationReader reader = callReturnReader(client, request);
            RdmGetDataTableTO tableName;
            // The response is a sequence of table headers, each followed by that table's content,
            // and readBean returns null after the last header. For example, with tables A and B
            // where only B is configured, A is consumed by readToNull and B goes to its writer.
            while ((tableName = (RdmGetDataTableTO) reader.readBean(new RdmGetDataTableTO())) != null) {
                DataWriter dataWriter = name2Writer.get(tableName.getName());
                if (dataWriter != null) {
                    dataWriter.write(reader);
                } else {
                    reader.readToNull();
                }
            }
            // Writers are closed only after the whole response has been read. This includes
            // writers that received no table, which then warn.
            for (DataWriter w : name2Writer.values()) {
                w.close();
            }
        }
    }

    @Override
    public EndPoint[] getEndpoints() {
        // The returned order follows HashMap iteration, not the order of the data entries.
        return eps.values().toArray(new EndPoint[0]);
    }

    @Required
    @PropertyTab("rdm.tab.tables")
    @DisplayName("rdm.tables")
    @Expanded
    public RdmGetDataStepData[] getData() {
        return data;
    }

    // Setting data rebuilds the endpoints so that they follow the configured tables.
    public void setData(RdmGetDataStepData[] data) {
        this.data = data;
        computeOutputs();
    }

    // Adds the parameters endpoint if it is missing, and drops any endpoint whose name is neither
    // the parameters name nor an entry name. It then creates or reuses one output endpoint per
    // named entry. A reused endpoint keeps its identity while its record format is replaced.
    private void computeOutputs() {
        if (!eps.containsKey(parameters.getName())) {
            eps.put(parameters.getName(), parameters);
        }
        Set<String> current = new HashSet<>();
        current.add(parameters.getName());
        if (data != null) {
            for (RdmGetDataStepData t : data) {
                current.add(t.getName());
            }
        }
        // Removing keys through keySet also removes the endpoints from eps. For example, renaming
        // entry A to B leaves the parameters endpoint plus a new B endpoint after the loop below.
        eps.keySet().retainAll(current);

        if (data == null || data.length == 0) {
            return;
        }

        for (RdmGetDataStepData t : data) {
            if (t.getName() != null) {
                EndPoint ep = eps.get(t.getName());
                if (ep == null) {
                    ep = new EndPoint(this, t.getName(), false, false, 1);
                    eps.put(t.getName(), ep);
                }
                StandardRecordFormat fmt = new StandardRecordFormat();
                if (t.getColumns() != null) {
                    for (RdmStepColumn c : t.getColumns()) {
                        // Columns with no type, a null type or no name are left out, so the output
                        // can have fewer columns than configured.
                        if (c.getType() != null && !c.getType().getType().isNull() && c.getName() != null) {
                            fmt.addColumn(new ColumnInfo(c.getType().getType(), c.getName(), AccessMode.RW));
                        }
                    }
                }
                // The format is locked before it is attached to the endpoint.
                fmt.lock();
                ep.setRecordFormat(fmt);
            }
        }

    }

    // Name of the long column in the parameters input that holds the id sent to the service.
    private String idColumn;

    @Required
    @Column(expectedColumnTypes = DataTypeEnum.LONG, sourceName = "parameters")
    @DisplayPriority(priority = 40)
    @DisplayName("rdm.processId_property")
    @PropertyCategory(value = "propertyCategory.general", priority = 1)
    public String getIdColumn() {
        return idColumn;
    }

    public void setIdColumn(String id) {
        this.idColumn = id;
    }


}
