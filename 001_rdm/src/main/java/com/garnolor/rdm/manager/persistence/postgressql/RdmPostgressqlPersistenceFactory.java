/*
 * Builds PostgreSQL-specific persistence objects on top of the default factory. Each table SPI
 * gets its own confirm-strategy SPI, and input table SPIs are the PostgreSQL input subclass. View
 * SPIs use the Oracle-style greatest/least helpers from RdmSqlUtil and fixed timestamp literals
 * for the very high and very low dates. The after-create runner asks the name matcher whether a
 * newly created table is an edit table. If it is, it sets statistics to 0 on that table's deleted
 * and primary-key columns inside a transaction.
 */
package com.garnolor.rdm.manager.persistence.postgressql;

import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmDbInfo;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.IRdmUsersProviderConfig;
import com.garnolor.rdm.manager.config.security.IRdmRolesDefinitionsProvider;
import com.garnolor.rdm.manager.data.IRdmConfirmStrategy;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.model.view.IRdmViewSpi;
import com.garnolor.rdm.manager.model.view.RdmDefaultViewSpi;
import com.garnolor.rdm.manager.persistence.IRdmInputTableSpi;
import com.garnolor.rdm.manager.persistence.IRdmPersistenceFactory;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.RdmDefaultPersistenceFactory;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;

import java.sql.SQLException;
import java.util.List;

public class RdmPostgressqlPersistenceFactory extends RdmDefaultPersistenceFactory {
    static final SemanticLogger log = SemanticLoggerFactory.getLogger(RdmPostgressqlPersistenceFactory.class);

    /**
     * Creates default factory.
     *
     * @param persistenceLayer           persistence layer
     * @param securityPersistenceLayer   security persistence layer
     * @param usersProvider              users provider configuration
     * @param dbInfo                     information about DB
     * @param confirmStrategy            confirm strategy
     * @param rolesDefinitionsProvider   roles definition provider
     * @param afterTableCreateSqlRunner  executor for sql right after table create in transaction
     * @param usernameValuesProvider     username values provider
     * @param serverMessages             server messages
     */
    public RdmPostgressqlPersistenceFactory(final IRdmPersistenceLayer persistenceLayer,
                                            IRdmPersistenceLayer securityPersistenceLayer, final IRdmUsersProviderConfig usersProvider,
                                            final IRdmDbInfo dbInfo, final IRdmConfirmStrategy confirmStrategy,
                                            final IRdmRolesDefinitionsProvider rolesDefinitionsProvider,
                                            IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner,
                                            UsernameValuesProvider usernameValuesProvider,
                                            IRdmServerMessages<RdmMessageTO> serverMessages) {
        super(persistenceLayer, securityPersistenceLayer, usersProvider, dbInfo, confirmStrategy,
                rolesDefinitionsProvider, afterTableCreateSqlRunner, usernameValuesProvider, serverMessages);
    }

    @Override
    public IRdmTableSpi createTableSpi(RdmPhysicalDescriptionsForEntity table) {
        // A new confirm-strategy SPI is built from the configured confirm strategy for every
        // table, so table SPIs never share one. This method reads the layer via
        // getPersistenceLayer(), while the other factory methods read the persistenceLayer field
        // directly.
        return new RdmPostgresTableSpi(getPersistenceLayer(), table, confirmStrategy.createTableStrategy(table).createStrategySpi());
    }

    @Override
    public IRdmInputTableSpi createInputTableSpi(List<RdmInputColumn> inputColumns, boolean addUsernameColumn,
                                                 RdmPhysicalDescriptionsForInput physicalInputTable) {
        // Input columns, the username flag and the physical input table are passed on unchanged
        // together with the factory's shared columns description.
        return new RdmPostgressqlInputTableSpi(persistenceLayer, inputColumns, getSharedColumnsDescription(),
                addUsernameColumn, physicalInputTable);
    }

    @Override
    public IRdmViewSpi createViewSpi() {
        // Anonymous subclass of the default view SPI that overrides only the greatest/least
        // functions and the two date bounds; everything else comes from RdmDefaultViewSpi.
        return new RdmDefaultViewSpi(persistenceLayer) {
            @Override
            protected String greatestFunction(List<String> cols, boolean canBeNull, String nullDefaultValue, IRdmSqlBuilder builder) {
                // Delegates to the Oracle-style helper and does not use the builder; canBeNull and
                // nullDefaultValue are passed through unchanged.
                return RdmSqlUtil.greatestOracleFunction(cols, canBeNull, nullDefaultValue);
            }

            @Override
            protected String leastFunction(List<String> cols, boolean canBeNull, String nullDefaultValue, IRdmSqlBuilder builder) {
                return RdmSqlUtil.leastOracleFunction(cols, canBeNull, nullDefaultValue);
            }

            @Override
            protected String veryHighDateToString() {
                // Upper date bound, with surrounding spaces so it can be concatenated straight
                // into SQL without extra separators.
                return " timestamp '2299-12-31 00:00' ";
            }

            @Override
            protected String veryLowDateToString() {
                // Lower date bound, padded with spaces like the upper bound.
                return " timestamp '1900-01-01 00:00' ";
            }
        };

    }

    @Override
    public IRdmAfterTableCreateSqlRunner createPersistenceAfterCreateRunner(final IRdmPersistenceFactory.ITableNamesMatcher matcher) {
        return new IRdmAfterTableCreateSqlRunner() {

            @Override
            public void run(String tableName, String sqlTableName, Connector conn) throws SQLException {
                // A non-null result is the logical name of an edit table; null means the created
                // table is not one, and nothing is altered.
                String logicalTable = matcher.matchesEditTable(tableName);
                if (logicalTable != null) {
                    // Either column name may come back null; disableStatisticsForColumns skips
                    // null names, so the remaining column is still altered.
                    disableStatisticsForColumns(persistenceLayer, sqlTableName, matcher.getEditDeletedColumnForTable(logicalTable), matcher.getEditPkColumnForTable(logicalTable));
                }
            }
        };
    }

    /**
     * Runs in a new transaction from the persistence layer, not on the connection handed to the
     * runner. Table and column names are concatenated into the statement exactly as given, without
     * quoting.
     */
    private static void disableStatisticsForColumns(IRdmPersistenceLayer persistenceLayer, String sqlTable, final String... columns) throws SQLException {
        persistenceLayer.createTransaction().run(new IRdmTransaction.Callable<Boolean>() {
            @Override
            public Boolean call(IRdmTransaction transaction) throws SQLException {
                for (String column : columns) {
                    if (column != null) {
                        // Example: table T and column C give "alter table T alter column C set
                        // STATISTICS 0"; a target of 0 makes PostgreSQL collect no statistics for
                        // that column.
                        String cmd = "alter table " + sqlTable + " alter column " + column + " set STATISTICS 0";
                        log.messageId("PqSQL customizer: " + cmd).debug();
                        transaction.createExecute(transaction.createSqlBuilder().append(cmd)).execute();
                    }
                }
                // The result is always true; a failing statement propagates as SQLException
                // instead.
                return true;
            }
        });
    }

}
