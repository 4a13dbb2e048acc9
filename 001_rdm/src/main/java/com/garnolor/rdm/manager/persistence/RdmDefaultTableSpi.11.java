package com.garnolor.rdm.manager.persistence;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.IRdmSelectRowProcessor;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.RdmUpdateColumnsPair;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.RdmUpdatePart;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmCompoundExecute;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Default table implementation. Among other things it queues history-table updates
 * (confirm numbers and group keys) into a compound execute and delegates the
 * waiting-for-confirm condition to the confirm strategy.
 */
public class RdmDefaultTableSpi implements IRdmTableSpi {

    protected final RdmPhysicalDescriptionsForEntity table;
    protected final IRdmConfirmStrategySpi confirmStrategySpi;

    /**
     * Queues a pass over the history table that links each version to the next version of the same
     * gpk. It sets the earlier row's to-confirm-number to the later row's confirm number.
     */
    private void addUpdatePrevHistoryConfirmNumber(final IRdmTransaction tran, final RdmPhysicalHistoryTableForEntity ht,
                                                   RdmCompoundExecute compoundExecute) {
        // Nothing is read or written until the compound execute runs this entry. This execute
        // takes no parameters, so setValue ignores its input.
        compoundExecute.addExecute(new IRdmExecute() {
            @Override
            public void setValue(int i, Object id, RdmColumnType type) {
            }

            @Override
            public long execute() {
                IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder(RdmDefaultTableSpi.this.table.getHistoryTable());
                b.at("select * from $historyTable$");
                // Only adjacent rows are compared below, so all rows of one gpk must come
                // consecutively in this order. Otherwise the chain breaks at each interruption.
                b.registerOrderColumn(ht.getPrimaryKeyColumn());
                b.registerOrderColumn(ht.getFromHistoryColumn());
                b.registerColumn(RdmDefaultTableSpi.this.table.getHistoryTable().getPrimaryKeyColumn());
                b.registerColumn(RdmDefaultTableSpi.this.table.getHistoryTable().getHistoryConfirmNumberColumn());
                IRdmSelect select = tran.createSelect(b);
                IRdmSqlBuilder bu = tran.createSqlBuilder(ht);
                bu.at("update $historyTable$ set $toHistoryConfirmNumberColumn$ = ? where $pk$ = ? and "
                        + "$historyConfirmNumberColumn$ = ? ");
                final IRdmPreparedExecute updatePrevHcn = tran.createPreparedExecute(bu, 1000);
                try {
                    select.selectBig(new IRdmSelectRowProcessor() {

                        private Long prevGpk = null;
                        private Long prevHistoryConfirmNumber = null;

                        @Override
                        public boolean process(IRdmRow r) {
                            Long gpk = RdmDefaultTableSpi.this.table.getGpk(r);
                            Long historyConfirmNumber = r.getLong(ht.getHistoryConfirmNumberColumn());
                            // The first row only starts a group. A row is updated only once a
                            // later row with the same gpk appears, so the last version of each gpk
                            // is left unchanged.
                            if (prevGpk == null) {
                                prevGpk = gpk;
                            } else {
                                // Example: gpk 7 with confirm numbers 3, 5 and 9. The row with 3
                                // gets 5, the row with 5 gets 9, and the row with 9 is not
                                // touched.
                                if (prevGpk.equals(gpk)) {
                                    int i = 1;
                                    updatePrevHcn.setValue(i++, historyConfirmNumber,
                                            ht.getToHistoryConfirmNumberColumn().getType());
                                    updatePrevHcn.setValue(i++, gpk, ht.getPrimaryKeyColumn().getType());
                                    updatePrevHcn.setValue(i++, prevHistoryConfirmNumber,
                                            ht.getHistoryConfirmNumberColumn().getType());
                                    updatePrevHcn.execute();
                                } else {
                                    prevGpk = gpk;
                                }
                            }
                            // This runs for every row, including the first of a new gpk, so the
                            // next comparison always refers to the row just read.
                            prevHistoryConfirmNumber = historyConfirmNumber;
                            return true;
                        }
                    });
                } finally {
                    // Runs even if selectBig throws, so the prepared update is always finished.
                    updatePrevHcn.finish();
                }
                // No row count is reported for this step.
                return 0L;
            }
        });
    }

    /**
     * Queues an update that gives history rows new pk and gpk values. For each combination of
     * groupingColumns, they come from the history rows with a negative pk. groupingColumns must
     * not be empty, because they form both the group by and the join condition.
     */
    private void addUpdateHistoryFromNotInPublishedData(final IRdmTransaction tran,
                                                        final Collection<IRdmTableNaturalColumn> groupingColumns, // group by hint
                                                        final RdmPhysicalHistoryTableForEntity ht,
                                                        RdmCompoundExecute compoundExecute) {

        IRdmSqlBuilder sql = tran.createSqlBuilder(new RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", table.getHistoryTable(),
                "groupingColumns", groupingColumns}));
        // With negative keys, max picks the one nearest zero, and the minus sign makes it
        // positive. For example, pks -12 and -5 give max -5, which becomes 5.
        sql.at("(select -max(h.$pk$) as $pk$, -max(h.$gpk$) as $gpk$, $groupingColumns:{c|h.$c$};separator=\",\"$ "
                + "from $historyTable$ h where h.$pk$ < 0 group by $groupingColumns:{c|$c$};separator=\",\"$)");
        RdmUpdatePart srcSql = new RdmUpdatePart(sql);

        sql = tran.createSqlBuilder(new RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", ht, "groupingColumns", groupingColumns}));
        // n is the alias of the grouped source; history rows match it on every grouping column.
        sql.at("$groupingColumns:{c|n.$c$ = $historyTable$.$c$};separator=\" and \"$ ");
        RdmUpdatePart whereClause = new RdmUpdatePart(sql);

        List<RdmUpdateColumnsPair> setColumns = Arrays.asList(new RdmUpdateColumnsPair(ht.getPrimaryKeyColumn(),
                ht.getPrimaryKeyColumn()), new RdmUpdateColumnsPair(ht.getGroupPrimaryKeyColumn(),
                ht.getGroupPrimaryKeyColumn()));

        final IRdmTableNaturalColumn[] dstKeyColumns = new IRdmTableNaturalColumn[]{ht.getPrimaryKeyColumn(),
                ht.getHistoryConfirmNumberColumn()};

        IRdmExecute executeUpdate = tran.createUpdate(ht.getPhysicalTable(), srcSql, whereClause, setColumns,
                dstKeyColumns);

        compoundExecute.addExecute(executeUpdate);

    }

    /**
     * Same update as above, but the new pk and gpk are the largest values in the published table
     * for each combination of groupingColumns.
     */
    private void addUpdateHistoryFromPublishedData(final IRdmTransaction tran,
                                                   final Collection<IRdmTableNaturalColumn> groupingColumns, // group by hint
                                                   final RdmPhysicalHistoryTableForEntity ht,
                                                   RdmCompoundExecute compoundExecute) {

        IRdmSqlBuilder sql = tran.createSqlBuilder(new RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", table.getTable(),
                "groupingColumns", groupingColumns}));
        sql.at("(select max($pk$) as $pk$, max($gpk$) as $gpk$, $groupingColumns:{c|$c$};separator=\",\"$ from $table$ "
                + "group by $groupingColumns:{c|$c$};separator=\",\"$)");
        RdmUpdatePart srcSql = new RdmUpdatePart(sql);

        sql = tran.createSqlBuilder(new RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", ht, "groupingColumns", groupingColumns}));
        sql.at("$groupingColumns:{c|n.$c$ = $historyTable$.$c$};separator=\" and \"$");
        RdmUpdatePart whereClause = new RdmUpdatePart(sql);

        List<RdmUpdateColumnsPair> setColumns = Arrays.asList(new RdmUpdateColumnsPair(ht.getPrimaryKeyColumn(),
                ht.getPrimaryKeyColumn()), new RdmUpdateColumnsPair(ht.getGroupPrimaryKeyColumn(),
                ht.getGroupPrimaryKeyColumn()));

        final IRdmTableNaturalColumn[] dstKeyColumns = new IRdmTableNaturalColumn[]{ht.getPrimaryKeyColumn(),
                ht.getHistoryConfirmNumberColumn()};

        IRdmExecute executeUpdate = tran.createUpdate(ht.getPhysicalTable(), srcSql, whereClause, setColumns,
                dstKeyColumns);

        compoundExecute.addExecute(executeUpdate);

    }


    @Override
    public void appendWaitingForConfirmCondition(IRdmSqlBuilder b, boolean appendAnd, String tableAlias) {
        confirmStrategySpi.appendWaitingForConfirmCondition(b, appendAnd, tableAlias);
    }

}
