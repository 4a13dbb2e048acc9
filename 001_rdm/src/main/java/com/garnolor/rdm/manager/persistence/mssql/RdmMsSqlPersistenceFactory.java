/*
 * Supplies MS SQL variants of the table, input-table and view SPIs that the default persistence
 * factory would otherwise create, and hands every constructor argument to the default factory
 * unchanged. The private table SPI alters three pieces of generated SQL. Text values in unions are
 * cast to varchar, the next-row lookup is built from row_number() self-joins, and the
 * representant-row update carries a hash join query hint. The view SPI supplies MS SQL date
 * literals for the lowest and highest dates, and the input-table SPI is the MS SQL subclass built
 * on the same persistence layer.
 */
package com.garnolor.rdm.manager.persistence.mssql;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.rdm.dblayer.persistence.IRdmDbInfo;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmSqlTextHint;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.IRdmUsersProviderConfig;
import com.garnolor.rdm.manager.config.security.IRdmRolesDefinitionsProvider;
import com.garnolor.rdm.manager.data.IRdmConfirmStrategy;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.model.view.IRdmViewSpi;
import com.garnolor.rdm.manager.model.view.RdmDefaultViewSpi;
import com.garnolor.rdm.manager.persistence.IRdmConfirmStrategySpi;
import com.garnolor.rdm.manager.persistence.IRdmInputTableSpi;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.RdmDefaultPersistenceFactory;
import com.garnolor.rdm.manager.persistence.RdmDefaultTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;

import java.util.List;

/**
 * Persistence factory for MS SQL connections.
 */
public class RdmMsSqlPersistenceFactory extends RdmDefaultPersistenceFactory {

    /**
     * Creates persistence factory with given properties.
     *
     * @param persistenceLayer         {@link IRdmPersistenceLayer} used for persistence access
     * @param securityPersistenceLayer {@link IRdmPersistenceLayer} used for access to security tables
     * @param usersProvider            {@link IRdmUsersProviderConfig} definition of where
     *                                 users and roles can be loaded
     * @param dbInfo                   {@link IRdmDbInfo} dbinfo for running server
     * @param confirmStrategy          {@link IRdmConfirmStrategy confirm strategy}
     * @param rolesDefinitionsProvider {@link IRdmRolesDefinitionsProvider roles def provider}
     * @param afterTableCreateSqlRunner {@link IRdmAfterTableCreateSqlRunner} run after a table is created
     * @param usernameValuesProvider      {@link UsernameValuesProvider} providing the username and its roles
     * @param serverMessages            {@link IRdmServerMessages}
     */
    public RdmMsSqlPersistenceFactory(IRdmPersistenceLayer persistenceLayer,
                                      IRdmPersistenceLayer securityPersistenceLayer,
                                      IRdmUsersProviderConfig usersProvider,
                                      IRdmDbInfo dbInfo,
                                      IRdmConfirmStrategy confirmStrategy,
                                      IRdmRolesDefinitionsProvider rolesDefinitionsProvider,
                                      IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner,
                                      UsernameValuesProvider usernameValuesProvider,
                                      IRdmServerMessages<RdmMessageTO> serverMessages) {
        super(persistenceLayer, securityPersistenceLayer, usersProvider, dbInfo, confirmStrategy, rolesDefinitionsProvider,
                afterTableCreateSqlRunner, usernameValuesProvider, serverMessages);
    }

    @Override
    public IRdmTableSpi createTableSpi(RdmPhysicalDescriptionsForEntity t) {
        // The confirm strategy first builds a table strategy for this entity, and that strategy's
        // SPI controls which rows the new table SPI treats as confirmed.
        return new RdmMssqlTableSpi(getPersistenceLayer(), t, confirmStrategy.createTableStrategy(t).createStrategySpi());
    }

    /**
     * Table SPI that inherits all default table SQL and replaces only the union text cast, the
     * next-row subquery and the hint on the representant update.
     */
    private static class RdmMssqlTableSpi extends RdmDefaultTableSpi {

        RdmMssqlTableSpi(IRdmPersistenceLayer persistenceLayer,
                         RdmPhysicalDescriptionsForEntity table,
                         IRdmConfirmStrategySpi confirmStrategy) {
            super(persistenceLayer, table, confirmStrategy);
        }

        @Override
        protected IRdmSqlBuilder convertTextInUnion(IRdmSqlBuilder value,
                                                    IRdmTableNaturalColumn column,
                                                    IRdmSqlBuilder b) {

            // Each text value placed in a union is wrapped by the persistence layer in a cast to
            // varchar, so every branch of the union yields the same text type; column is not
            // consulted.
            return persistenceLayer.appendCast(value, b, "varchar");
        }

        /**
         * Emits a parenthesised derived table in which each row c carries the following row n of
         * the same group, with n's nextRowColumns exposed under nextRowColumnsAliases, and matches
         * rows by consecutive row numbers. Example with group A rows numbered 1,2 and group B rows
         * 3,4: row 1 gets row 2 as next, row 2 finds number 3 but a different group key and gets
         * nulls, and row 3 gets row 4.
         */
        @Override
        protected void appendTableValuesNextFromRow(IRdmSqlBuilder b,
                                                    boolean confirmedOnly,
                                                    List<IRdmSelect.RdmSelectParameter> parameters,
                                                    IRdmTableNaturalColumn[] nextRowColumns,
                                                    String[] nextRowColumnsAliases,
                                                    IRdmTableNaturalColumn fromColumn, String rowNumberColumn) {
            // Internal alias for the numbering column inside the numbered subqueries, kept apart
            // from the caller's rowNumberColumn, which here carries a first-row flag rather than a
            // sequence.
            String rowNumberColumnInt = "rownumberc";
            b.append("(select c.*");
            for (int i = 0; i < nextRowColumns.length; i++) {
                b.append(",n.").append(nextRowColumns[i]).append(" as ").append(nextRowColumnsAliases[i]);
            }
            // When the caller asks for rowNumberColumn, it becomes 1 for the first row of a group
            // (no previous row p was joined, so p's group key is null) and 2 for every later row.
            if (rowNumberColumn != null) {
                b.append(",case when p.");
                table.appendGPk(b).append(" is null then 1 else 2 end as ").append(rowNumberColumn);
            }
            b.append(" from ");
            // The same numbered subquery is emitted again for c, n and optionally p, so all copies
            // number the rows identically and their row numbers can be compared.
            appendTableRowNumberedSelect(b, rowNumberColumnInt, parameters, confirmedOnly, fromColumn);
            b.append(" c left join ");
            appendTableRowNumberedSelect(b, rowNumberColumnInt, parameters, confirmedOnly, fromColumn);
            b.append(" n on c.");
            table.appendGPk(b);
            b.append(" = n.");
            table.appendGPk(b);

            // Besides sharing the group key, n must be numbered exactly one higher than c; a left
            // join keeps the last row of each group, which then has null next-row columns.
            b.append(" and c.").append(rowNumberColumnInt).append(" + 1 = n.").append(rowNumberColumnInt);

            // The previous-row join p is needed only to compute the first-row flag, so it is left
            // out when no rowNumberColumn is requested.
            if (rowNumberColumn != null) {
                b.append(" left join ");
                appendTableRowNumberedSelect(b, rowNumberColumnInt, parameters, confirmedOnly, fromColumn);
                b.append(" p on c.");
                table.appendGPk(b);
                b.append(" = p.");
                table.appendGPk(b);
                b.append(" and c.").append(rowNumberColumnInt).append(" - 1 = p.").append(rowNumberColumnInt);
            }

            b.append(" ) ");
        }

        /**
         * Wraps the table SQL in a select that adds a row_number() column named by
         * rowNumberColumn. The numbering is not partitioned but is ordered by group key first, so
         * each group's rows get contiguous numbers and adjacent numbers within one group are
         * neighbors in fromColumn order.
         */
        private void appendTableRowNumberedSelect(IRdmSqlBuilder b,
                                                  String rowNumberColumn,
                                                  List<IRdmSelect.RdmSelectParameter> parameters,
                                                  boolean confirmedOnly,
                                                  IRdmTableNaturalColumn fromColumn) {
            //CHECKSTYLE:OFF
            b.append("(select t.*");
            b.append(", row_number() over (");
            b.append(" order by t.");
            table.appendGPk(b);
            b.append(",");
            // fromColumn is qualified with t. in a separate builder, and the persistence layer
            // appends it as an order-by term, after the group key.
            persistenceLayer.appendOrderByColumn(b, b.createBuilder().append("t.").append(fromColumn), true, true);
            b.append(",t.");
            // The primary key comes last in the ordering and breaks ties between rows with equal
            // group key and fromColumn values.
            table.appendPk(b);
            b.append(") as ").append(rowNumberColumn);
            b.append(" from (select tt.* from ");
            // The table SQL is wrapped as tt inside an outer select aliased t, so the numbering
            // can refer to its columns through t.
            appendTableToSql(b, confirmedOnly, null, parameters, false, null);
            b.append(" tt ");
            b.append(") t ");
            b.append(" ) ");
            //CHECKSTYLE:ON
        }

        @Override
        protected IRdmBatchUpdate updateRepresentantRowsFromInsertedEditedRows(IRdmTransaction tran,
                                                                               long gpkIncrement,
                                                                               RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable,
                                                                               CaseCapableString username) {
            // Builds the default update by calling the overload with false, then attaches the SQL
            // Server query hint option(hash join), which asks the server to run every join in that
            // statement as a hash join.
            IRdmBatchUpdate updateStmt = updateRepresentantRowsFromInsertedEditedRows(tran, gpkIncrement, representantsTable, username, false);
            updateStmt.hints(new RdmSqlTextHint("option(hash join)"));
            return updateStmt;
        }
    }

    @Override
    public IRdmInputTableSpi createInputTableSpi(List<RdmInputColumn> inputColumns,
                                                 boolean addUsernameColumn,
                                                 RdmPhysicalDescriptionsForInput physicalInputTable) {
        // The shared columns description from this factory is passed along, and the returned SPI
        // runs on the same persistence layer as the table SPIs.
        return new RdmMsSqlInputTableSpi(persistenceLayer, inputColumns, getSharedColumnsDescription(), addUsernameColumn,
                physicalInputTable);
    }

    @Override
    public IRdmViewSpi createViewSpi() {
        // Anonymous default view SPI whose only change is the SQL text used for the lowest and
        // highest possible dates.
        return new RdmDefaultViewSpi(persistenceLayer) {
            @Override
            protected String veryLowDateToString() {
                // The date literal uses the unseparated yyyymmdd form, which SQL Server reads as
                // the same date whatever the session's language or date format settings are.
                return "cast('19000101' as date)";
            }

            @Override
            protected String veryHighDateToString() {
                // Highest-date counterpart, written in the same yyyymmdd literal form and cast to
                // date.
                return "cast('22991231' as date)";
            }
        };
    }
}
