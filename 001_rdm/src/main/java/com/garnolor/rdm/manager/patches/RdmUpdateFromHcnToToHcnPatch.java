/*
 * Fills the to-confirm-number column of every table's history table from the history data itself.
 * For each table the manager lists, one transaction builds three parts from the history-table
 * placeholders and executes the resulting update. A source subquery computes each row's to-number
 * with a window function. A where clause pairs each history row with its computed row by primary
 * key and confirm number, and a set list copies the computed value. An SQL failure on any table
 * stops the run as RdmSqlException.
 */
package com.garnolor.rdm.manager.patches;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmDataSourceProvider;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmPersistencyLayerProvider;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

/**
 * update value in from column to to value in history tables
 *
 */
public class RdmUpdateFromHcnToToHcnPatch implements IRdmPatch {
    @Override
    public String getName() {
        return "[->R10] Update value in from column to to value in history tables";
    }

    @Override
    public String patch(RdmManager dataManager, IRdmDataSourceProvider dsp, RdmColumnType usernameColumnType) {
        try {
            // One layer serves the whole run; each table below gets its own transaction from it.
            IRdmPersistenceLayer layer = RdmPersistencyLayerProvider.createDataLayer(dsp, new StdOutLogger());
            for (RdmTable t : dataManager.getTables()) {
                layer.createTransaction().run(tran -> {
                    RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = t.getPhysicalTable().getHistoryTable();

                    // Placeholders such as $historyTable$, $pk$ and the confirm-number columns are
                    // filled from this table's history description ht.
                    IRdmSqlBuilder srcSqlB = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("",
                                                                                                                              ht));
                    // srcSql: next hcn of the same pk becomes the to hcn
                    srcSqlB.at("(select case " +
                                       "when a.$toHistoryColumn$ is not null " +
                                       "and a.$toHistoryConfirmNumberColumn$ is null " +
                                       "then a.$historyConfirmNumberColumn$ " +
                                       "else a.$toHistoryConfirmNumberColumn$ end as $toHistoryConfirmNumberColumn$, " +
                                       "a.$pk$, a.$historyConfirmNumberColumn$ " +
                                       "from (select lead($historyConfirmNumberColumn$) over (partition by $pk$ " +
                                       "order by $historyConfirmNumberColumn$) as $toHistoryConfirmNumberColumn$, " +
                                       "$historyConfirmNumberColumn$, $pk$, $toHistoryColumn$ from $historyTable$) a)");
                    // For one pk with confirm numbers 5, 8 and 12, lead yields 8, 12 and null. The
                    // CASE keeps the lead value unless it is null and the row's to-history column
                    // is set; then the row's own number is used. So 5 gets 8, 8 gets 12, and 12
                    // gets 12 or null. The stored to-number values are never read, because the
                    // inner alias reuses that column name for the lead value.
                    IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(srcSqlB);

                    // where history.pk = n.pk and history.hcn = n.hcn
                    IRdmSqlBuilder whereClauseB = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("",
                                                                                                                                   ht));

                    // Matching on both pk and confirm number ties each history row to the computed
                    // row for the same pair.
                    whereClauseB.at("$historyTable$.$pk$ = n.$pk$" +
                                            " and $historyTable$.$historyConfirmNumberColumn$ = n.$historyConfirmNumberColumn$");

                    IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(whereClauseB);

                    // set to_hcn = n.to_hcn
                    Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns = Collections.singleton(new IRdmStatements.RdmUpdateColumnsPair(ht.getToHistoryConfirmNumberColumn(),
                                                                                                                                                ht.getToHistoryConfirmNumberColumn()));

                    // creation of the update statement
                    tran.createUpdate(ht.getPhysicalTable(), srcSql, whereClause, setColumns, new IRdmTableNaturalColumn[]{ht.getPrimaryKeyColumn(), ht.getGroupPrimaryKeyColumn()}).execute();
                    // The set pair names the to-number column on both sides, so the computed value
                    // goes into the same column; the pk and group-pk columns are also passed to
                    // createUpdate.
                    return null;
                });
            }

            return null;
        } catch (SQLException | RdmSqlException e) {
            // RdmSqlException is caught as well, so one raised inside a table's transaction
            // arrives wrapped in a further RdmSqlException.
            throw new RdmSqlException(e);
        }
    }

    @Override
    public boolean isApplicable() {
        return true;
    }
}
