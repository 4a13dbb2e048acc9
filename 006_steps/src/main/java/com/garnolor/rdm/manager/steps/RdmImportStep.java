/*
 * Defines the main import step, which maps "in" endpoint columns and sends them, along with import
 * options, to the "importStepServlet" servlet. The constructor gives the err endpoint a locked
 * lineNo and error record format. validateStep rejects duplicate mapped column names and validates
 * each mapping against the "in" format. At run time the inner TheInstance inherits the row
 * transfer from RdmAbstractImportStepInstance and adds only the parameter bean. That bean carries
 * the table name, whether the error endpoint is connected, and the importTable, allowedEditStates,
 * moveToEditAction and incremental options.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.annotations.ConditionallyRequiredStep;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.Column;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.steps.to.RdmImportParametersTO;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.commons.types.RdmMoveToEditActionType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@DisplayName("rdm.importer")
@Algorithm(largeIcon = "icons/RDMTable.png", category = @AlgorithmCategory(value = "rdm.category", smallIcon = "icons/category.rdm.small.png"))
@ConditionallyRequiredStep("RDM")
@UnsupportedStep({ LaunchType.MAP_REDUCE, LaunchType.SPARK })
public class RdmImportStep extends RdmAbstractImportStep {

    // Overrides the getter only to attach this step's annotations, so the in column is required
    // and chosen from the "in" endpoint.
    public static class RdmImportStepColumnMapping extends RdmStepColumnMapping {

        @Override
        @Required
        @Column(sourceName = "in")
        @DisplayName("rdm.column.inColumn_property")
        public String getInColumn() {
            return super.getInColumn();
        }

    }

    // Import options with their defaults: no table import, every edit state allowed, EDIT as the
    // move-to-edit action, and incremental mode on.
    private boolean importTable = false;

    private RdmEditedState[] allowedEditStates = RdmEditedState.values();

    private RdmImportStepColumnMapping[] columns;

    private RdmMoveToEditActionType moveToEditAction = RdmMoveToEditActionType.EDIT;

    private boolean incremental = true;

    public RdmImportStep() {
        super("SEN0Tufqt", "importStepServlet");
        StandardRecordFormat fmt = new StandardRecordFormat();
        fmt.addColumn(new ColumnInfo(DataTypeEnum.INTEGER, "lineNo", AccessMode.RW));
        fmt.addColumn(new ColumnInfo(DataTypeEnum.STRING, "error", AccessMode.RW));
        // The error layout is locked before it is attached, so rejected rows always arrive as
        // lineNo plus error text.
        fmt.lock();
        err.setRecordFormat(fmt);
    }

    @Override
    protected void validateStep(IValidationContext vma) {
        // Base validation always runs; the column checks below are skipped when no mapping is set.
        super.validateStep(vma);

        if (columns == null) {
            return;
        }

        Set<String> columnNames = new HashSet<>();
        // Index of the mapping currently checked, used to build the columns[i] path each message
        // points at.
        int i = 0;
        for (RdmImportStepColumnMapping c : columns) {
            final PathContext columnPath = new PathContext().addProperty("columns").addIndex(i);
            // Set.add returns false for a name already seen, so names a, b, a give one error, at
            // columns[2] only; the first occurrence is not flagged.
            if (!columnNames.add(c.getName())) {
                vma.addMessage(Severity.ERROR, "rdm.unique_error", new Object[0], columnPath.toString());
            }
            // Each mapping is also checked against the "in" endpoint's current record format, even
            // when its name is a duplicate.
            c.validate(vma, columnPath, in.getRecordFormat());
            i++;
        }
    }

    @Override
    public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception {

        // Connects the "in" output queue, the parameters queue and the err input queue to a new
        // run-time instance.
        return new TheInstance(findOutQueue(in, epm), findOutParametersQueue(epm), findInQueue(err, epm, false), context.getProcessContext(), err);
    }

    // A non-static inner class, so it reads the outer step's configuration directly rather than
    // copying it.
    private class TheInstance extends RdmAbstractImportStepInstance {

        TheInstance(IQueueOutputEndpoint inQ, IQueueOutputEndpoint parametersQ, IQueueInputEndpoint errQ, IProcessContext processContext, EndPoint err) {
            // Gives the base instance the outer step, the parameters record format, the queues,
            // the err endpoint and the column mappings, which drive the row transfer.
            super(RdmImportStep.this, processContext, RdmImportStep.this.parameters.getRecordFormat(), parametersQ, inQ, errQ, err, RdmImportStep.this.columns);
        }

        @Override
        protected void writeParameters(final String username, final RdmStepCommunicationWriter writer) throws IOException {
            // Options are read when the parameters are written, not when the instance is created;
            // err.isConnected() tells the servlet whether an error output is wired.
            writer.writeBean(new RdmImportParametersTO(username, RdmImportStep.this.tablename, err.isConnected(), RdmImportStep.this.importTable,
                    RdmImportStep.this.allowedEditStates, RdmImportStep.this.moveToEditAction, RdmImportStep.this.incremental));
        }
    }

    // Column mapping table shown expanded on the columns tab; display priorities 20 to 60 set the
    // order of this step's properties.
    @Required
    @PropertyTab("rdm.tab.columns")
    @DisplayName("rdm.columnsMapping")
    @DisplayPriority(priority = 20)
    @Expanded
    public RdmImportStepColumnMapping[] getColumns() {
        return columns;
    }

    public void setColumns(RdmImportStepColumnMapping[] columns) {
        this.columns = columns;
    }

    @DisplayPriority(priority = 30)
    public boolean isImportTable() {
        return importTable;
    }

    public void setImportTable(boolean importTable) {
        this.importTable = importTable;
    }

    // Required and placed in the general category; the default returned by values() starts with
    // all states allowed.
    @Required
    @PropertyCategory(value = "propertyCategory.general", priority = 1)
    @DisplayPriority(priority = 40)
    public RdmEditedState[] getAllowedEditStates() {
        return allowedEditStates;
    }

    public void setAllowedEditStates(RdmEditedState[] allowedEditStates) {
        this.allowedEditStates = allowedEditStates;
    }

    @DisplayPriority(priority = 50)
    public RdmMoveToEditActionType getMoveToEditAction() {
        return moveToEditAction;
    }

    public void setMoveToEditAction(RdmMoveToEditActionType moveToEditAction) {
        this.moveToEditAction = moveToEditAction;
    }

    // Required even though it has a default of true.
    @Required
    @DisplayPriority(priority = 60)
    public boolean isIncremental() {
        return incremental;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }
}
