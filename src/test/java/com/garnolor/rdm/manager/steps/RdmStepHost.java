/*
 * Runs a single configured step without a plan. Records given per input endpoint name fill a
 * closed queue with a locked record format, the step is validated and its complex step run, and
 * each output queue is drained into arrays of values keyed by endpoint name. input must be called
 * for every input endpoint before run. errors and outputs can be read after run.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.auth.AuthUtil;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.RecordQueue;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.environment.AlgorithmContext;
import com.garnolor.dqc.model.environment.ModelContext;
import com.garnolor.dqc.model.environment.ProcessContext;
import com.garnolor.dqc.model.environment.RuntimeErrors;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.dqc.model.environment.contribution.UrlResourceSupport;
import com.garnolor.dqc.tasks.common.config.ComplexStepConfigBase;
import com.garnolor.dqc.tasks.common.validation.StepValidationContext;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the plan engine for one step run: the URL resource "rdm" (the server, user admin), the
 * records of the input endpoints, validation, the step's instance run, then the records of the
 * output endpoints and the problems the run reported.
 */
class RdmStepHost {

    /**
     * The name under which the server's URL resource is registered. Steps must have their url set
     * to it.
     */
    static final String URL = "rdm";

    private final UrlResourceSupport urls = new UrlResourceSupport();
    /**
     * Keyed by endpoint name. Each entry holds the raw rows, header row included.
     */
    private final Map<String, Object[][]> inputs = new HashMap<>();

    /**
     * Passed into the run's ProcessContext, so everything the step reports ends up here.
     */
    final RuntimeErrors errors = new RuntimeErrors();
    /**
     * Filled only by run, keyed by output endpoint name.
     */
    final Map<String, List<Object[]>> outputs = new HashMap<>();

    RdmStepHost(String serverUrl) {
        // The server is reached as user admin with an empty password.
        urls.addUrl(URL, new UrlResource(serverUrl, AuthUtil.getAuthConfig("admin", "")));
    }

    /**
     * Records of an input endpoint: the first row names the columns, the types come from the
     * values of the second (String, Integer, BigInteger, Date, Boolean).
     */
    RdmStepHost input(String endPoint, Object[]... rows) {
        // A second call for the same endpoint replaces its rows. Returns this for chaining.
        inputs.put(endPoint, rows);
        return this;
    }

    /**
     * Connects every endpoint of the step to a queue, validates the step, runs its instance and
     * keeps the output records (values in column order).
     */
    RdmStepHost run(ComplexStepConfigBase step) throws Exception {
        ModelContext model = new ModelContext();
        model.addContributedSupport(IUrlResourceSupport.class, urls);
        List<EndPointMapping> epm = new ArrayList<>();
        Map<EndPoint, RecordQueue> outQueues = new HashMap<>();
        // Input endpoints are fed before the step is created, so each input queue is full and
        // closed when the step runs.
        for (EndPoint ep : step.getEndpoints()) {
            RecordQueue queue = new RecordQueue();
            if (ep.isInputEndPoint()) {
                feed(ep, queue);
            } else {
                outQueues.put(ep, queue);
            }
            // Every endpoint, input or output, gets exactly one mapping.
            epm.add(new EndPointMapping(ep, queue));
        }
        // Validation runs after feed has set the record format of every input endpoint.
        StepValidationContext validation = new StepValidationContext(step, model);
        step.validate(validation);
        if (validation.hasErrors()) {
            // On any validation error the step is not run, and the messages go into the exception
            // text.
            throw new IllegalStateException("Invalid step: " + validation.getMessages());
        }
        StdOutLogger logger = new StdOutLogger();
        step.createComplexStep(epm.toArray(new EndPointMapping[0]), new AlgorithmContext(new ProcessContext(model, errors, logger), logger)).run();
        for (Map.Entry<EndPoint, RecordQueue> out : outQueues.entrySet()) {
            List<Object[]> records = new ArrayList<>();
            // The column count comes from the output endpoint's record format and sets the length
            // of each value array.
            int columns = out.getKey().getRecordFormat().getColumns().length;
            // The queue is closed before draining, and the loop reads batches until getBatch
            // returns null.
            out.getValue().close();
            IRecord[] batch;
            while ((batch = out.getValue().getBatch()) != null) {
                for (IRecord r : batch) {
                    Object[] values = new Object[columns];
                    for (int i = 0; i < columns; i++) {
                        values[i] = r.internalGet(i);
                    }
                    records.add(values);
                }
            }
            // An output endpoint that got no records still gets an empty list.
            outputs.put(out.getKey().getName(), records);
        }
        return this;
    }

    private void feed(EndPoint ep, RecordQueue queue) throws InterruptedException {
        Object[][] rows = inputs.get(ep.getName());
        // Every input endpoint of the step needs rows, or the run stops here.
        if (rows == null) {
            throw new IllegalStateException("No records for input '" + ep.getName() + "'.");
        }
        StandardRecordFormat fmt = new StandardRecordFormat();
        // Needs a header row and at least one data row. Types come from the first data row, for
        // example {"a","b"},{1,"x"} gives INTEGER and STRING. A null there gives STRING.
        for (int i = 0; i < rows[0].length; i++) {
            fmt.addColumn(new ColumnInfo(typeOf(rows[1][i]), (String) rows[0][i], AccessMode.RW));
        }
        // Locked before records are created from it.
        fmt.lock();
        // The format is set on the endpoint, where the step reads it.
        ep.setRecordFormat(fmt);
        // One record for each row after the header, so with three rows there are two records.
        IRecord[] records = new IRecord[rows.length - 1];
        for (int r = 1; r < rows.length; r++) {
            records[r - 1] = fmt.createNewRecord();
            for (int i = 0; i < rows[r].length; i++) {
                records[r - 1].internalSet(i, rows[r][i]);
            }
        }
        // All records go in one batch and the queue is then closed, which marks the end of input.
        queue.putBatch(records);
        queue.close();
    }

    /**
     * Integer maps to INTEGER, BigInteger to LONG, Date to DATETIME and Boolean to BOOLEAN. Any
     * other value, null included, gives STRING.
     */
    private static DataTypeEnum typeOf(Object value) {
        if (value instanceof Integer) {
            return DataTypeEnum.INTEGER;
        } else if (value instanceof BigInteger) {
            return DataTypeEnum.LONG;
        } else if (value instanceof Date) {
            return DataTypeEnum.DATETIME;
        } else if (value instanceof Boolean) {
            return DataTypeEnum.BOOLEAN;
        }
        return DataTypeEnum.STRING;
    }
}
