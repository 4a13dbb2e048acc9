/*
 * Defines an import step that streams mapped input columns to the "importHistoryStepServlet"
 * servlet, where each column mapping can be flagged as the from column, the to column or a
 * grouping column. Step validation scans the columns array to require exactly one from column,
 * exactly one to column and at least one grouping column, and each flagged from or to column must
 * have the DATETIME type. createComplexStep uses the same scans to give
 * RdmHistoryImportStepInstance the grouping column names in mapping order and the from and to
 * column names. Rejected rows go to the err endpoint, whose record format the constructor fixes to
 * lineNo and error.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.annotations.ConditionallyRequiredStep;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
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
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

import java.util.ArrayList;

/**
 * Definition of Import history step of RDM plugin.
 */
@DisplayName("rdm.importer.history")
@Algorithm(largeIcon = "icons/RDMHistory.png", category = @AlgorithmCategory("rdm.category"))
@ConditionallyRequiredStep("RDM")
@UnsupportedStep({LaunchType.MAP_REDUCE, LaunchType.SPARK})
public class RdmImportHistoryStep extends RdmAbstractImportStep {

    /**
     * Definition of Column mapping used for history importer step import of RDM plugin.
     */
    public static class RdmHistoryImportStepColumnMapping extends RdmStepColumnMapping {

        /**
         * Repeats the inherited getter only to attach the history step's annotations, so the in
         * column is required and is picked from the "in" endpoint's columns.
         */
        @Override
        @Required
        @Column(sourceName = "in")
        @DisplayName("rdm.column.inColumn_property")
        public String getInColumn() {
            return super.getInColumn();
        }

        /**
         * All three flags start false, so a mapping takes part in history handling only when it is
         * switched on; one column may carry several flags at once.
         */
        private boolean fromColumn = false;
        private boolean toColumn = false;
        private boolean groupingColumn = false;

        public boolean isFromColumn() {
            return fromColumn;
        }

        public void setFromColumn(boolean fromColumn) {
            this.fromColumn = fromColumn;
        }

        public boolean isToColumn() {
            return toColumn;
        }

        public void setToColumn(boolean toColumn) {
            this.toColumn = toColumn;
        }

        public boolean isGroupingColumn() {
            return groupingColumn;
        }

        public void setGroupingColumn(boolean groupingColumn) {
            this.groupingColumn = groupingColumn;
        }

        @Override
        public void validate(IValidationContext vma, PathContext path, IRecordFormat fmt) {
            // Runs the inherited column checks first, then adds the history-specific type rules.
            super.validate(vma, path, fmt);

            // The from and to checks are independent, so a non-DATETIME column flagged as both
            // from and to gets two errors, both attached to its type property.
            if (fromColumn && !RdmStepDataType.DATETIME.equals(getType())) {
                vma.addMessage(Severity.ERROR, "rdm.from_column_must_be_of_datetime_type", new Object[0], path.addProperty("type"));
            }

            if (toColumn && !RdmStepDataType.DATETIME.equals(getType())) {
                vma.addMessage(Severity.ERROR, "rdm.to_column_must_be_of_datetime_type", new Object[0], path.addProperty("type"));
            }
        }
    }

    // Stays null until setColumns is called; every scan below treats null as having no flagged
    // columns.
    private RdmHistoryImportStepColumnMapping[] columns;

    /**
     * Constructor for RDM history importer step.
     */
    public RdmImportHistoryStep() {
        // The constructor arguments are passed to RdmAbstractImportStep unchanged; the second one
        // names the servlet that receives this step's data.
        super("SEN0Tufqt", "importHistoryStepServlet");
        StandardRecordFormat fmt = new StandardRecordFormat();
        fmt.addColumn(new ColumnInfo(DataTypeEnum.INTEGER, "lineNo", AccessMode.RW));
        fmt.addColumn(new ColumnInfo(DataTypeEnum.STRING, "error", AccessMode.RW));
        // Locking fixes the two-column layout (lineNo, error) before it is attached to the err
        // endpoint, so the format rejected rows are written in cannot change afterwards.
        fmt.lock();
        err.setRecordFormat(fmt);
    }

    @Override
    protected void validateStep(IValidationContext vma) {
        // Every step-level message below is attached to the columns property as a whole rather
        // than to a single mapping.
        final PathContext columnsPath = new PathContext().addProperty("columns");
        // Hands the columns array and its path to the base class's validation before the
        // history-specific rules run.
        super.validateStep(vma, columns, columnsPath);

        final HistoryColumnMessenger fromColumn = getFromColumn();
        // A null result means no mapping has the from flag, including when columns is null; a
        // count above one means several do, and that count becomes the message argument.
        if (fromColumn == null) {
            vma.addMessage(Severity.ERROR, "rdm.no_from_column", new Object[0], columnsPath);
        } else if (fromColumn.getCount() > 1) {
            vma.addMessage(Severity.ERROR, "rdm.more_than_one_from_column", new Object[] {fromColumn.getCount()}, columnsPath);
        }

        final HistoryColumnMessenger toColumn = getToColumn();
        if (toColumn == null) {
            vma.addMessage(Severity.ERROR, "rdm.no_to_column", new Object[0], columnsPath);
        } else if (toColumn.getCount() > 1) {
            vma.addMessage(Severity.ERROR, "rdm.more_than_one_to_column", new Object[] {toColumn.getCount()}, columnsPath);
        }

        // A null columns array also yields an empty array here, so a missing mapping always
        // produces this error as well.
        if (getGroupingColumns().length == 0) {
            vma.addMessage(Severity.ERROR, "rdm.no_grouping_column", new Object[0], columnsPath);
        }
    }

    @Override
    public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception {

        // Column names come from the scan helpers at the moment the instance is built, so they
        // reflect the columns array as it is at run time.
        return new RdmHistoryImportStepInstance(this, findOutQueue(in, epm), findOutParametersQueue(epm), findInQueue(err, epm, false), context.getProcessContext(), err, columns,
                getGroupingColumns(), getFromColumn().getName(), getToColumn().getName());
    }

    // Collects the names of grouping-flagged mappings in array order; for example, mappings
    // A(grouping), B, C(grouping) give {"A", "C"}.
    private String[] getGroupingColumns() {
        if (columns == null) {
            return new String[0];
        }

        ArrayList<String> groupingColumns = new ArrayList<>();
        for (RdmHistoryImportStepColumnMapping c : columns) {
            if (c.isGroupingColumn()) {
                groupingColumns.add(c.getName());
            }
        }

        return groupingColumns.toArray(new String[] {});
    }

    private HistoryColumnMessenger getToColumn() {
        if (columns == null) {
            return null;
        }

        // Keeps the last flagged name and counts every flagged mapping; for example, A(to), B,
        // C(to) gives name "C" and count 2, which validation reports as more than one to column.
        String columnName = null;
        int count = 0;

        for (RdmHistoryImportStepColumnMapping c : columns) {
            if (c.isToColumn()) {
                count++;
                columnName = c.getName();
            }
        }

        // Returns null when no mapping is flagged, so callers can tell "none" apart from "too
        // many".
        return columnName == null ? null : new HistoryColumnMessenger(columnName, count);
    }

    // Same scan as getToColumn, but over the from flag.
    private HistoryColumnMessenger getFromColumn() {
        if (columns == null) {
            return null;
        }

        String columnName = null;
        int count = 0;

        for (RdmHistoryImportStepColumnMapping c : columns) {
            if (c.isFromColumn()) {
                count++;
                columnName = c.getName();
            }
        }

        return columnName == null ? null : new HistoryColumnMessenger(columnName, count);
    }

    // Pairs the last flagged column name with the number of mappings that carry the flag, so one
    // scan serves both the existence check and the uniqueness check.
    private static class HistoryColumnMessenger {
        private final String name;
        private final int count;

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }

        HistoryColumnMessenger(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    // The annotations place the mapping table on the columns tab, expanded, at display priority
    // 20.
    @Required
    @PropertyTab("rdm.tab.columns")
    @DisplayName("rdm.columnsMapping")
    @DisplayPriority(priority = 20)
    @Expanded
    public RdmHistoryImportStepColumnMapping[] getColumns() {
        return columns;
    }

    public void setColumns(RdmHistoryImportStepColumnMapping[] columns) {
        this.columns = columns;
    }

}
