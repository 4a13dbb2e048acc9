/*
 * Maps table names to that table's row results and merges whole result sets table by table.
 * addValidations routes a row container to its table's rows container, creating that rows
 * container on first use. merge either adopts another set's table entries by reference or folds
 * their rows in through mergeInto.
 */
package com.garnolor.rdm.manager.data.validations;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RdmValidationResultTablesRowsContainer {
    //----------------------------------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------------------------------

    private final Map<String, RdmValidationResultRowsContainer> tableToRows;

    //----------------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------------

    public RdmValidationResultTablesRowsContainer() {
        tableToRows = new HashMap<>();
    }

    //----------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------

    public void addValidations(String tableName, RdmValidationResultContainer results) {
        // Creates and registers the table entry on first use, then lets the rows container decide
        // whether to store or merge the result.
        RdmValidationResultRowsContainer tableValidateResults = ensureResults(tableName);
        tableValidateResults.merge(results);
    }

    /**
     * Returns the existing rows container, or registers a new empty one under this name.
     */
    public RdmValidationResultRowsContainer ensureResults(String tableName) {
        RdmValidationResultRowsContainer idsResults = tableToRows.get(tableName);
        if(idsResults == null){
            return createTableValidationsContainer(tableName);
        } else {
            return idsResults;
        }
    }

    public void merge(RdmValidationResultTablesRowsContainer mergedFromContainer) {
        for(Map.Entry<String, RdmValidationResultRowsContainer> e: mergedFromContainer.getTableToRowsValidations()) {
            String mfcTable = e.getKey();
            RdmValidationResultRowsContainer validationResultRowsContainer = tableToRows.get(mfcTable);
            if(validationResultRowsContainer == null) {
                // Tables absent here take the other set's rows container object itself, so the two
                // sets share it from then on.
                tableToRows.put(mfcTable, e.getValue());
            } else {
                // Tables present in both fold the other set's rows into the one held here.
                e.getValue().mergeInto(validationResultRowsContainer);
            }
        }
    }

    /**
     * Replaces any container already registered under this name.
     */
    public RdmValidationResultRowsContainer createTableValidationsContainer(String tableName) {
        RdmValidationResultRowsContainer container = new RdmValidationResultRowsContainer();
        tableToRows.put(tableName, container);
        return container;
    }

    /**
     * Returns the map's live entry set.
     */
    public Set<Map.Entry<String, RdmValidationResultRowsContainer>> getTableToRowsValidations() {
        return tableToRows.entrySet();
    }

    public RdmValidationResultRowsContainer getRowsValidations(String tableName) {
        return tableToRows.get(tableName);
    }

    public Set<String> getTableNames() {
        return tableToRows.keySet();
    }

    public int getValidationsTablesCount() {
        return tableToRows.size();
    }
}
