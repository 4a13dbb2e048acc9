package com.garnolor.rdm.manager.persistence;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmTableInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Builds SQL over the master table, its input tables and the representants table. Parameters are
 * always collected in the order their placeholders appear in the text.
 */
public class RdmDefaultTableSpi implements IRdmTableSpi {

    /**
     * Implementace rozhraní {@link IRdmTableSpi}.
     */

    /**
     * Pro účely union selectů
     */
    public static class InputColumn {
        private final RdmInputColumn inputColumn;
        private final IRdmTableNaturalColumn column;

        public InputColumn(RdmInputColumn inputColumn) {
            this.inputColumn = inputColumn;
            column = null;
        }

        public InputColumn(IRdmTableNaturalColumn column) {
            this.column = column;
            inputColumn = null;
        }

        public IRdmTableNaturalColumn getNaturalColumn() {
            if (inputColumn != null)
                return inputColumn.getNaturalColumn();
            else
                return column;
        }

        /**
         * For a wrapped input column, this returns the master column it is mapped to.
         */
        public IRdmTableNaturalColumn getMappedColumnName() {
            if (column != null)
                return column;
            else
                return inputColumn.getMappedColumn().asNaturalColumn();
        }

        public RdmColumnType getType() {
            if (inputColumn != null)
                return inputColumn.getType();
            else
                return column.getType();
        }

        public IRdmTableNaturalColumn getAlias(RdmCreateFindInputsMainRowsMessenger m) {
            if (inputColumn == null)
                return m.getAliasForColumn(column);
            return m.getAliasForColumn(inputColumn);
        }
    }


    /**
     * Pro účely union selectů
     */
    private class InputTableOrRepresentantTable {
        /**
         * null pro representantsTable
         */
        private final RdmTableInput input;
        private final List<InputColumn> columns = new ArrayList<InputColumn>();

        /**
         * The representants table takes the master's non-generated data columns.
         */
        InputTableOrRepresentantTable() {
            this.input = null;

            for (IRdmTableNaturalColumn c : table.getNonGeneratedDataColumns()) {
                this.columns.add(new InputColumn(c));
            }
        }

        InputTableOrRepresentantTable(RdmTableInput input) {
            this.input = input;

            for (RdmInputColumn c : input.getInputColumns(true)) {
                this.columns.add(new InputColumn(c));
            }
        }

        public boolean hasOrderColumn() {
            return input != null;
        }

        public IRdmTableNaturalColumn getOrderColumn() {
            return input != null ? input.getOrderColumn() : null;
        }

        public String getName() {
            if (input == null)
                return table.getRepresentantsTable().getSqlName();
            else
                return input.getName();
        }

        /**
         * An input with a username column is wrapped in a subselect limited to that user. The
         * username parameter is added at the same point as its placeholder.
         */
        public void appendFromSelect(IRdmSqlBuilder b, Collection<IRdmSelect.RdmSelectParameter> parameters,
                CaseCapableString username,
                RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {
            if (input != null) {
                if (input.getUsernameColumn() == null) {
                    b.append(input.getPhysicalTable().getTable());
                } else {
                    b.append("(")
                            .append("select * from ").append(input.getPhysicalTable().getTable()).append(" where ")
                            .append(input.getUsernameColumn()).append(" = ?")
                            .append(")");
                    parameters.add(new IRdmSelect.RdmSelectParameter(input.getUsernameColumn().getType(), username));
                }
            } else {
                appendRepresentantsTable(username, representantsTable, b, parameters);
            }
        }

        public boolean isMappedColumn(IRdmTableNaturalColumn c) {
            // The representants table shares the master's columns, so every column counts as
            // mapped.
            if (input == null)
                return true;
            return input.getMappedColumn(c) != null;
        }

        public IRdmTableNaturalColumn getUsernameColumn() {
            if (input != null) {
                return input.getUsernameColumn();
            }
            return null;
        }

        public IRdmTableNaturalColumn getPrimaryKeyColumn() {
            if (input == null)
                return table.getGpkColumn();
            else
                return input.getPhysicalTable().getPrimaryColumn();
        }

        public IRdmTableNaturalColumn getGroupPrimaryColumn() {
            if (input == null)
                return table.getGgidColumn();
            else
                return null;
        }

        /**
         * A null name list means no filtering, and all columns are returned.
         */
        public Collection<InputColumn> getMappedInputColumns(Collection<String> columnNames) {
            Collection<InputColumn> comparedColumns = new ArrayList<>();

            if (columnNames == null)
                return columns;

            for (InputColumn ic : this.columns) {
                if (columnNames.contains(ic.getNaturalColumn().getName()))
                    comparedColumns.add(ic);
            }
            return comparedColumns;
        }
    }

    protected final IRdmPersistenceLayer persistenceLayer;
    protected final RdmPhysicalDescriptionsForEntity table;

    /**
     * History columns are added only when reading confirmed data (not edited mode) at a given
     * history date.
     */
    private boolean inputsHistoryMode(boolean editedMode, Date historyDate) {
        return !editedMode && historyDate != null;
    }

    private void appendTableUnionRepresentantsTableToSql(boolean editedMode, final Date historyDate, IRdmSqlBuilder b,
            Collection<IRdmSelect.RdmSelectParameter> parameters, boolean showRepresentants,
            IRdmAuxiliaryGpksTableHandle idsTable, RdmInfiniteDate businessDate, CaseCapableString username,
            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {
        // Both halves of the union all must list the same columns in the same order. The
        // representant half supplies a typed null under the confirm number column's name to match
        // the first half.
        b.append("(select ");
        //appedjoin columns společné
        GwtIterableUtils.appendJoinArray(b, getTable().getColumns(), ",",
                new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn i) {
                b.append("ii.").append(i);
            }
        });

        //sloupec s verzní historií
        if (inputsHistoryMode(editedMode, historyDate))
            b.append(",").append("ii.").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn());

        b.append(" from ");
        appendTableToSql(b, !editedMode, historyDate, parameters, false, idsTable, businessDate);
        b.append(" ii ");

        if (showRepresentants) {
            b.append(" union all select ");
            //appedjoin columns společné

            GwtIterableUtils.appendJoinArray(b, getTable().getColumns(), ",",
                    new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
                @Override
                public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn i) {
                    b.append("r.").append(i);
                }
            });

            //sloupec s verzní historií
            if (inputsHistoryMode(editedMode, historyDate)) {
                b.append(",");
                persistenceLayer.appendNullLiteral(b, parameters,
                        getTable().getHistoryTable().getHistoryConfirmNumberColumn());
                b.append(" as ").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn());
            }

            b.append(" from ");
            appendRepresentantsTable(username, representantsTable, b, parameters);
            // Only representants whose gpk satisfies the imported-record condition are added to
            // the master data.
            b.append(" r where r.").append(table.getGpkColumn()).append(RdmSqlUtil.isImportedRecordNewByGpkCondition());
        }
        // The caller appends the alias for this derived table right after the closing parenthesis.
        b.append(") ");
    }

    private void appendSelectedInputs(IRdmSqlBuilder b, RdmTableInput input) {
        b.append(input.getPhysicalTable().getTable());
    }

    private RdmCreateFindInputsMainRowsMessenger createInputsMainAliases(Collection<RdmTableInput> selectedInputTables,
            boolean mappedOnly, IRdmStatements.IRdmSqlSelectBuilder b) {

        RdmCreateFindInputsMainRowsMessenger m = new RdmCreateFindInputsMainRowsMessenger();

        // One counter runs over master columns and then input columns, so every alias is distinct.
        // For example, the third master column gets i3, and its changed-flag column gets ci3.
        int aliasIndex = 1;

        //hlavní tabulka
        //k tomu alias na změněny columns
        for (IRdmTableNaturalColumn c : getTable().getColumns()) {
            String alias = "i" + (aliasIndex++);
            IRdmTableNaturalColumn aliasCol =
                    b.generateNonExistingColumns(new Object[] { alias, c.getType() })[0];

            IRdmTableNaturalColumn aliasChangedCol = b.generateNonExistingColumns(
                    new Object[] { "c" + alias, RdmColumnType.STRING })[0];

            // Master columns also get a string changed-flag alias. Input columns get only a value
            // alias.
            m.put(c, aliasCol, getTable().isNonGenerated(c), aliasChangedCol);
        }
        for (RdmTableInput it : selectedInputTables) {
            for (RdmInputColumn c : it.getInputColumns(mappedOnly)) {
                String alias = "i" + (aliasIndex++);
                IRdmTableNaturalColumn aliasCol =
                        b.generateNonExistingColumns(new Object[] { alias, c.getType() })[0];

                m.put(c, aliasCol);
            }
        }
        return m;
    }

    private void appendAllIdsSelect(IRdmSqlBuilder b, boolean confirmedOnly, Date historyDate, Collection<IRdmSelect.RdmSelectParameter> nullColumnTypes, RdmInfiniteDate businessDate) {
        if (confirmedOnly) {
            b.append(" select ");
            b.append(table.getGpkColumn()).append(" from ");
            appendConfirmedTableClause(b, historyDate, nullColumnTypes, businessDate);
        } else {
            appendAllEditedIdsSelect(b);
        }
    }

    @Override
    public void appendAllEditedIdsSelect(IRdmSqlBuilder b) {
        appendAllEditedIdsSelect(b, true, false);
    }

    /**
     * Each half of the union must emit ggid when gpk is true, so both halves keep the same column
     * count. Plain union removes gpks that appear in both tables.
     */
    private void appendAllEditedIdsSelect(IRdmSqlBuilder b, boolean gpk, boolean editedRowsOnlyInEditedState) {
        b.append(" select c.");
        b.append(table.getGpkColumn());
        if (gpk)
            b.append(",c.").append(table.getGgidColumn());

        b.append(" from ").append(getTable().getTable()).append(" c ");
        // In this mode the result is master rows with no edit record, plus edit rows whose
        // workflow state is Edited.
        if (editedRowsOnlyInEditedState) {
            //left join
            b.append(" left join ").append(table.getEditTable()).append(" e on e.").append(table.getGpkColumn())
            .append(" = c.").append(table.getGpkColumn());
            //ktere nemaji zaznam v editacni tabulce
            b.append(" where e.").append(table.getGpkColumn()).append(" is null ");
        }

        b.append(" union select e.").append(table.getGpkColumn());
        if (gpk)
            b.append(", e.").append(table.getGgidColumn());

        b.append(" from ").append(getTable().getEditTable()).append(" e ");
        if (editedRowsOnlyInEditedState)
            b.append(" where e.").append(table.getWorkflowStateColumn()).append(" = '").append("Edited").append("'");
    }

    private void createInputsMainRowsColumns(IRdmStatements.IRdmSqlSelectBuilder b, RdmCreateFindInputsMainRowsMessenger m, Collection<RdmTableInput> selectedInputTables,
            final Date historyDate, boolean confirmedOnly, boolean mappedOnly, boolean addChangedColumns) {

        b.registerColumn(getTable().getGpkColumn());
        b.registerColumn(getTable().getGgidColumn());
        b.registerColumn(getTable().getEditStateColumn());

        if (historyDate != null && confirmedOnly) {
            //v historickem modu se vraci i ConfirmNumber
            b.registerColumn(getTable().getHistoryTable().getHistoryConfirmNumberColumn());
        }

        //hlavní tabulka
        for (IRdmTableNaturalColumn c : getTable().getColumns()) {
            IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
            b.registerColumn(alias);

            if (addChangedColumns) {
                IRdmTableNaturalColumn changedAlias = m.getChangedAliasForColumn(c);
                b.registerColumn(changedAlias);
            }
        }
        for (RdmTableInput unionIt : selectedInputTables) {
            for (RdmInputColumn c : unionIt.getInputColumns(mappedOnly)) {
                b.registerColumn(m.getAliasForColumn(c));
            }
        }

        // Arguments come in name/type pairs. The result holds source id at index 0, row id at 1
        // and order at 2.
        IRdmTableNaturalColumn[] generatedColumns = b.generateNonExistingColumns(
                new Object[] { IRdmSelect.RdmGeneratedColumnNames.SOURCEID, RdmColumnType.STRING, IRdmSelect.RdmGeneratedColumnNames.ROWID_COLUMN, RdmColumnType.LONG_INTEGER,
                        IRdmSelect.RdmGeneratedColumnNames.ORDER_COLUMN, RdmColumnType.LONG_INTEGER });

        b.registerColumn(m.setSourceIdColumn(generatedColumns[0]));
        b.registerColumn(generatedColumns[1]);
        b.registerColumn(m.setOrderColumn(generatedColumns[2]));
    }

    /**
     * Vrací select řádků ze vstupních tabulek (a případně representantů) pro jeden gpk,
     * porovnaných s hlavní tabulkou.
     */
    @Override
    public RdmCreateFindInputsMainRowsMessenger createFindInputsDependentRows(IRdmTransaction tran,
            Collection<RdmTableInput> selectedInputTables, int offset, int count, CaseCapableString username, Long gpk,
            boolean editMode, final Date historyDate, boolean showRepresentants, Collection<String> comparedColumnNames,
            RdmInfiniteDate businessDate,
            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {

        // Builds the comparison of input rows, and optionally representant rows, against the
        // master row for one gpk. Each result row carries a row-level edit state and a per-column
        // changed flag. Offset and count are applied later through the filter, not in the SQL
        // text.
        IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();

        // mappedOnly is false here, so every input column gets an alias. This must match the union
        // branches below, which all call getInputColumns(false); otherwise an alias lookup would
        // find nothing.
        RdmCreateFindInputsMainRowsMessenger m = createInputsMainAliases(selectedInputTables, false, b);
        createInputsMainRowsColumns(b, m, selectedInputTables, null, !editMode, false, true);

        IRdmTableNaturalColumn rowIdColumn = b.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.ROWID_COLUMN);
        IRdmTableNaturalColumn sourceIdColumn = m.getSourceIdColumn();
        IRdmTableNaturalColumn orderColumn = m.getOrderColumn();


        b.append("select ");

        //nasstavuje zmenovy stavy
        b.append("case when '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' = a.")
        .append(getTable().getEditStateColumn()).append(" then '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER);
        b.append("' when ");

        Collection<IRdmTableNaturalColumn> comparedColumns = table.getColumns(comparedColumnNames);
        appendInputsEqualsCondition(b, "a", "m", m, comparedColumns);

        b.append(" then '").append(RdmRowEditState.UNCHANGED.toString()).append("' ");
        b.append(" else '").append(RdmRowEditState.CHANGED.toString()).append("' ");
        b.append(" end ").append(getTable().getEditStateColumn());
        b.append(",a.").append(table.getGpkColumn()).append(",");
        b.append("a.").append(table.getGgidColumn()).append(",");
        b.append("a.").append(orderColumn).append(",");
        b.append("a.").append(rowIdColumn).append(",");

        // The confirm number is a null parameter, so the outer column list keeps the shape of the
        // history-mode master select.
        if (inputsHistoryMode(editMode, historyDate)) {
            b.append("? as ").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(",");
            b.registerParameter(getTable().getHistoryTable().getHistoryConfirmNumberColumn().getType(), null);
        }

        for (IRdmTableNaturalColumn alias : m.getAllAliases()) {
            b.append("a.").append(alias).append(",");
        }

        b.append("a.").append(sourceIdColumn);



        for (IRdmTableNaturalColumn cn : m.getColumns()) {
            b.append(",");

            IRdmTableNaturalColumn al = m.getAliasForColumn(cn);
            IRdmTableNaturalColumn alc = m.getChangedAliasForColumn(cn);

            // A null compared set means every column is compared. Columns outside the set are
            // always reported unchanged.
            if (comparedColumns == null ||comparedColumns.contains(cn)) {
                b.append("case when ");
                appendEqualsCond(b, "a", "m", al, cn);
                b.append(" then '").append(RdmRowEditState.UNCHANGED, RdmRowEditState.APPENDER)
                .append("' else '").append(RdmRowEditState.CHANGED, RdmRowEditState.APPENDER).append("' end ");
            } else {
                b.append("'").append(RdmRowEditState.UNCHANGED, RdmRowEditState.APPENDER).append("'");
            }
            b.append(" as ").append(alc);
        }

        // Every union all branch must give the same columns in the same order: primary key, ggid,
        // order, row id, edit state, optional confirm number, source id, one alias per master
        // column, then one alias per column of every selected input. For example, with 4 master
        // columns and inputs of 2 and 3 columns, each branch has 9 alias columns.
        b.append(" from (");

        //namapovane na default columny

        GwtIterableUtils.appendJoinCollection(b, selectedInputTables, "union all",
                new GwtIterableUtils.IRdmItemAppender<RdmTableInput, IRdmStatements.IRdmSqlSelectBuilder>() {

            @Override
            public void append(IRdmStatements.IRdmSqlSelectBuilder b, RdmTableInput unionIt) {

                b.append(" select ");
                b.append("i.").append(unionIt.getPhysicalTable().getPrimaryColumn()).append(",");
                persistenceLayer.appendNullLiteral(b, b.getParameters(), table.getGgidColumn());
                b.append(" as ").append(table.getGgidColumn()).append(",");

                // The input's order column fills both the order and the row id columns.
                b.append("i.").append(unionIt.getPhysicalTable().getOrderColumn()).append(" as ").append(orderColumn).append(",");
                b.append("i.").append(unionIt.getPhysicalTable().getOrderColumn()).append(" as ").append(rowIdColumn).append(",");

                //stav upravy
                b.append("i.").append(getTable().getEditStateColumn()).append(",");

                //prazdne cislo potvrzeni pro historicky mod
                if (historyDate != null) {
                    b.append("? as ").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(",");
                    b.registerParameter(getTable().getHistoryTable().getHistoryConfirmNumberColumn().getType(), null);
                }

                persistenceLayer.appendStringLiteral(b, unionIt.getName(), sourceIdColumn);
                b.append(" as ").append(sourceIdColumn);

                for (IRdmTableNaturalColumn c : getTable().getColumns()) {
                    IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
                    // A master column the input does not map becomes a typed null, so the branch
                    // still has one value per master alias.
                    RdmInputColumn mappedColumn = unionIt.getMappedColumn(c);
                    b.append(",");
                    if (mappedColumn != null) {
                        b.append("i.");
                        b.append(c);
                    } else {
                        persistenceLayer.appendNullLiteral(b, b.getParameters(), c);
                    }

                    b.append(" as ").append(alias);
                }

                //namapovane natural
                for (RdmTableInput it : selectedInputTables) {
                    // A branch fills only its own input's aliases with real values. The aliases of
                    // all other inputs are nulls, which keeps the branches aligned for the union.
                    if (ObjectUtils.objectsEqual(it, unionIt)) {
                        //vzdy vse
                        for (RdmInputColumn c : it.getInputColumns(false)) {
                            IRdmTableNaturalColumn alias = m.getAliasForColumn(c);

                            b.append(", i.").append(c.getNaturalColumn());
                            b.append(" as ").append(alias);
                        }
                    } else {
                        for (RdmInputColumn c : it.getInputColumns(false)) {
                            IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
                            b.append(",");
                            persistenceLayer.appendNullLiteral(b, b.getParameters(), c.getNaturalColumn());
                            b.append(" as ").append(alias);
                        }
                    }
                }
                b.append(" from ");
                appendSelectedInputs(b, unionIt);
                b.append(" i ");

                // Registering a parameter right after its "?" keeps the parameter list in the same
                // order as the placeholders. Any reordering of the appends must move the two
                // together.
                b.append(" where  i.").append(unionIt.getPhysicalTable().getPrimaryColumn()).append(" = ? ");
                b.registerParameter(getTable().getGpkColumn().getType(), gpk);

                if (unionIt.getUsernameColumn() != null) {
                    b.append(" and i.").append(unionIt.getUsernameColumn()).append(" = ? ");
                    b.registerParameter(unionIt.getUsernameColumn().getType(), username);
                }

            }
        });


        if (showRepresentants) {
            // The union keyword is needed only when input branches were written before this one.
            // With no selected inputs, the representant select stands alone.
            if (selectedInputTables.size() > 0)
                b.append(" union all ");

            b.append(" select ");
            b.append("i.").append(table.getGpkColumn()).append(",");
            b.append("i.").append(table.getGgidColumn()).append(",");
            // Representant rows have no order column of their own, so the gpk serves as both the
            // order and the row id.
            b.append("i.").append(table.getGpkColumn()).append(" as ").append(orderColumn).append(",");
            b.append("i.").append(table.getGpkColumn()).append(" as ").append(rowIdColumn).append(",");

            //stav upravy
            b.append("i.").append(getTable().getEditStateColumn()).append(",");

            if (historyDate != null) {
                b.append("? as ").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(",");
                b.registerParameter(getTable().getHistoryTable().getHistoryConfirmNumberColumn().getType(),
                        null);
            }

            persistenceLayer.appendStringLiteral(b, table.getRepresentantsTable().getSqlName(), sourceIdColumn);
            b.append(" as ").append(sourceIdColumn);

            for (IRdmTableNaturalColumn c : getTable().getColumns()) {
                IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
                b.append(",i.").append(c).append(" as ").append(alias);
            }

            for (RdmTableInput it : selectedInputTables) {
                for (RdmInputColumn c : it.getInputColumns(false)) {
                    IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
                    b.append(",");
                    persistenceLayer.appendNullLiteral(b, b.getParameters(), c.getNaturalColumn());
                    b.append(" as ").append(alias);
                }
            }

            b.append(" from ");
            appendRepresentantsTable(username, representantsTable, b, b.getParameters());
            b.append(" i ");

            b.append(" where i.").append(table.getGpkColumn()).append(" > 0 ");
        }

        // The inner join with the master restricted to the requested gpk drops all input rows when
        // that gpk has no master or representant row.
        b.append(") a inner join ");
        //join s mastrem
        appendTableUnionRepresentantsTableToSql(editMode, historyDate, b, b.getParameters(), showRepresentants, null, businessDate,
                username, representantsTable);

        b.append(" m on m.").append(table.getGpkColumn()).append(" = ? and a.").append(table.getGpkColumn())
        .append(" = m.").append(table.getGpkColumn());
        b.registerParameter(getTable().getGpkColumn().getType(), gpk);

        IRdmSelect select = tran.createSelect(b);
        RdmFilterDefinition filter = select.createFilter(offset, count);
        // Lets filters written against master column names be translated to the generated aliases.
        filter.setColumnNamesTranslator(m);

        m.setFilter(filter);
        m.setSelect(select);

        return m;
    }
}
