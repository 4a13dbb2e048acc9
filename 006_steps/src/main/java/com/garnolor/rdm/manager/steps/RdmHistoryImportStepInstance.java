/*
 * Import step instance for history tables. On top of its base class's import handling, it keeps
 * the grouping columns and the from and to column names. It sends them, together with the username
 * and the configured table name, as the parameters bean.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.steps.to.RdmHistoryImportParametersTO;

import java.io.IOException;

class RdmHistoryImportStepInstance extends RdmAbstractImportStepInstance {
    final String[] groupingColumns;
    final String fromColumn;
    final String toColumn;

    RdmHistoryImportStepInstance(RdmAbstractImportStep step, IQueueOutputEndpoint inQ, IQueueOutputEndpoint parametersQ, IQueueInputEndpoint errQ,
                                 IProcessContext processContext, EndPoint err, RdmStepColumnMapping[] columns, String[] groupingColumns, String fromColumn, String toColumn) {
        // The parameters record format comes from the step's parameters endpoint.
        super(step, processContext, step.parameters.getRecordFormat(), parametersQ, inQ, errQ, err, columns);
        this.groupingColumns = groupingColumns;
        this.fromColumn = fromColumn;
        this.toColumn = toColumn;
    }

    @Override
    protected void writeParameters(String username, RdmStepCommunicationWriter writer) throws IOException {
        writer.writeBean(new RdmHistoryImportParametersTO(username, importStepConfig.getTablename(), fromColumn, toColumn, groupingColumns));
    }
}
