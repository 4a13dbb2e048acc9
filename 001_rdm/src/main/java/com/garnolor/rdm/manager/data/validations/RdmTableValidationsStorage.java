package com.garnolor.rdm.manager.data.validations;

import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;

import java.util.Collections;

/**
 * Stored validation results of one table, written by validators that run on behalf of the table
 * but are started by changes of other tables. Results are kept per row under a validation type and
 * a validation name, like the table's own results.
 */
public class RdmTableValidationsStorage {
    private final IRdmTableSpi tableSpi;
    private final RdmColumn[] columns;
    private final String tableName;

    public RdmTableValidationsStorage(IRdmTableSpi tableSpi, RdmColumn[] columns, String tableName) {
        this.tableSpi = tableSpi;
        this.columns = columns;
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public RdmColumn[] getColumns() {
        return columns;
    }

    /**
     * Deletes the stored results of the given type and name on every row of the table.
     */
    public void clearValidations(IRdmTransaction tran, String validationType, String name) {
        tableSpi.clearValidationsById(tran, validationType, Collections.singleton(name), null).execute();
    }

    /**
     * Stores the result of one row under the type and name, replacing a result stored there
     * before. A valid result stores nothing.
     */
    public void storeValidations(IRdmTransaction tran, Long id, String validationType, String name,
            IRdmRowValidator.IRdmRowValidatorResult result) {
        RdmValidationResultBean bean = new RdmValidationResultBean(result, columns);
        tableSpi.setValidations(tran, id, validationType, name, bean.serialize(), false, !result.isValid());
    }
}
