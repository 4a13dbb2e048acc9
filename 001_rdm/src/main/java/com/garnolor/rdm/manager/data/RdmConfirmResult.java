/*
 * Collects the outcome of a confirm operation: validation results grouped by table and then by row
 * gpk, per-table change records, and one optional final validation error. Callers fill it through
 * registerChanges, registerValidations and setFinalValidationError, then read it back per table or
 * per row. isError and toString both combine the per-table validation containers with the final
 * error, so setting either one makes the result count as failed.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultRowsContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultTablesRowsContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RdmConfirmResult extends RdmOperationChangingTablesResult {

    /**
     * Two-level index from table name to row gpk to validation container, filled by
     * registerValidations.
     */
    private RdmValidationResultTablesRowsContainer table2gpk2Validations = new RdmValidationResultTablesRowsContainer();
    private Map<String, RdmConfirmChanges> table2Changes = new HashMap<>();
    /**
     * Null means there is no final error; setFinalValidationError stores a non-null message
     * whenever an error is flagged.
     */
    private String finalValidationError;

    public Collection<String> getValidationsTables() {
        return table2gpk2Validations.getTableNames();
    }

    public Collection<String> getChangesTables() {
        return table2Changes.keySet();
    }

    /**
     * Returns an empty list rather than null for a table with no validations, so callers can
     * iterate the result directly.
     */
    public Collection<Long> getGpks(String tableName) {
        RdmValidationResultRowsContainer id2Validations = table2gpk2Validations.getRowsValidations(tableName);
        if (id2Validations != null) {
            return id2Validations.getGpks();
        }
        return Collections.emptyList();
    }

    /**
     * Null when the table has no validations; the row lookup is delegated to that table's rows
     * container.
     */
    public RdmValidationResultContainer getValidations(String tableName, Long gpk) {
        RdmValidationResultRowsContainer gpk2Validations = table2gpk2Validations.getRowsValidations(tableName);
        if (gpk2Validations == null) {
            return null;
        }
        return gpk2Validations.getResultForRow(gpk);
    }

    public RdmConfirmChanges getChanges(String tableName) {
        return table2Changes.get(tableName);
    }

    /**
     * A second registration for the same table replaces the first.
     */
    public void registerChanges(String tableName, RdmConfirmChanges changes) {
        table2Changes.put(tableName, changes);
    }

    /**
     * An incoming container with no tables is ignored and merge is not called.
     */
    public void registerValidations(RdmValidationResultTablesRowsContainer newTable2id2Validations) {
        if (newTable2id2Validations.getValidationsTablesCount() == 0) {
            return;
        }
        table2gpk2Validations.merge(newTable2id2Validations);
    }

    private RdmValidationResultRowsContainer ensureId2Validations(String tableName) {
        RdmValidationResultRowsContainer gpk2Validations = table2gpk2Validations.getRowsValidations(tableName);
        if (gpk2Validations == null) {
            gpk2Validations = table2gpk2Validations.createTableValidationsContainer(tableName);
        }
        return gpk2Validations;
    }

    /**
     * True as soon as any table's rows container reports an error; otherwise the result depends
     * only on whether a final error message is set.
     */
    public boolean isError() {
        for (Map.Entry<String, RdmValidationResultRowsContainer> gpk2r : table2gpk2Validations.getTableToRowsValidations()) {
            if (gpk2r.getValue().isError()) {
                return true;
            }
        }
        return finalValidationError != null;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Each table adds a header line followed only by its error rows, each written as Id:'gpk'
        // and then the container's own text; the final error, if any, is appended last.
        for (String tableName : table2gpk2Validations.getTableNames()) {
            b.append("Table errors:\n");
            RdmValidationResultRowsContainer id2validations = table2gpk2Validations.getRowsValidations(tableName);
            for (RdmValidationResultContainer e: id2validations.getResults()) {
                if (e.isError()) {
                    b.append("Id:'").append(e.getGpk()).append("'\n");
                    b.append(e);
                }
            }
        }
        if (finalValidationError != null) {
            b.append("\n").append("Final validation error message:'").append(finalValidationError).append("'");
        }
        return b.toString();
    }

    public String getFinalValidationError() {
        return finalValidationError;
    }

    public void setFinalValidationError(boolean error, String finalValidationError) {
        // Example: (true, null) stores Unknown error., (true, "x") stores x, and (false, anything)
        // clears the message to null, so the text argument alone never marks an error.
        this.finalValidationError = error ? (finalValidationError == null ? "Unknown error." : finalValidationError) : null;
    }

    /**
     * Counts every table that holds a validation container, not only tables whose rows have
     * errors.
     */
    public int getTablesCountWithErrors() {
        return table2gpk2Validations.getValidationsTablesCount();
    }

    /**
     * Sums the per-table error counts over all tables with validations; the sum is zero when none
     * were registered.
     */
    public int getTablesErrorsCount() {
        int count = 0;
        for (String tableName : table2gpk2Validations.getTableNames()) {
            count += getTablesErrorsCount(tableName);
        }
        return count;
    }

    public int getTablesErrorsCount(String tableName) {
        RdmValidationResultRowsContainer rowsValidations = table2gpk2Validations.getRowsValidations(tableName);
        if (rowsValidations != null) {
            return rowsValidations.getErrorCount();
        }
        return 0;
    }
}
