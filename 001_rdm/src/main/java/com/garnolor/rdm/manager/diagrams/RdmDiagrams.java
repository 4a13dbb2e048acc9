/*
 * Saves, lists, loads and deletes diagrams in a "saved_diagrams" table keyed by owner, type and
 * name, and hands out diagram object providers that check table security. The constructor builds
 * the table definition and runs ensureTable before any query, reporting schema drift instead of
 * altering the table. Providers are added through registerProvider and picked by getProvider,
 * which wraps them so each call runs through the operations scheduler and reads tables through
 * security-filtered sub-selects. save and delete share deleteInternal, and save runs its insert in
 * the transaction that deleteInternal opened.
 */
package com.garnolor.rdm.manager.diagrams;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.rdm.dblayer.persistence.names.IRdmReservedNames;
import com.garnolor.rdm.dblayer.persistence.names.RdmReservedNamesCollection;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmConfigurationContainer;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.diagrams.IRdmDiagramObjectsProviderConfigInstance;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObject;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramRelation;
import com.garnolor.rdm.manager.data.validations.RdmTableValidatorConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RDM diagrams bean.
 */
public class RdmDiagrams implements IRdmDiagrams {
    /**
     * getReservedNames registers this same constant, so the created table and the reserved name
     * cannot drift apart.
     */
    private static final String SAVED_DIAGRAMS_TABLE_NAME = "saved_diagrams";
    private static final String OWNER_COLUMN = "owner";
    private static final String NAME_COLUMN = "name";
    private static final String TYPE_COLUMN = "type";
    private static final String CONTENT_COLUMN = "content";

    /**
     * Kept in registration order; getProvider walks it and returns the first entry that passes
     * hasPermission. A later entry with the same name is reached only if earlier ones fail the
     * check.
     */
    private final Collection<DiagramProvider> providers = new ArrayList<>();
    private final IRdmConfigurationContainer configurationContainer;
    private final PhysicalTable diagramsPhysicalTable;
    private final IRdmPersistenceLayer persistenceLayer;
    private final RdmOperationsScheduler scheduler;

    public RdmDiagrams(IRdmConfigurationContainer configurationContainer, IRdmPersistenceLayer persistenceLayer, ISimpleServerMessageReporter reporter, RdmOperationsScheduler scheduler) {
        this.configurationContainer = configurationContainer;
        this.persistenceLayer = persistenceLayer;
        this.scheduler = scheduler;

        // The column definitions must be registered before ensureTable compares the table with the
        // database.
        this.diagramsPhysicalTable = new PhysicalTable(persistenceLayer);

        try {
            IRdmTableDiff diff = persistenceLayer.ensureTable(this.diagramsPhysicalTable.getPhysicalTable(), configurationContainer.getAfterTableCreationRunner());
            // A changed table is only reported, not migrated; construction still completes, and
            // the message asks for the table to be dropped so it can be recreated.
            if (diff.changed()) {
                reporter.error("Table " + SAVED_DIAGRAMS_TABLE_NAME + " has changed, drop it to recreate.");
                persistenceLayer.maybeReportDiff(this.diagramsPhysicalTable.getPhysicalTable().getName(), diff, reporter);
            }
        } catch (SQLException e) {
            // Wraps the checked SQLException in the unchecked RdmSqlException, so the constructor
            // declares no checked exception.
            throw new RdmSqlException(e);
        }
    }

    public void registerProvider(IRdmDiagramObjectsProviderConfigInstance dop, String name) {
        // Duplicates are not rejected; registering the same name twice gives two entries, and both
        // appear in getDiagramTypeNames.
        providers.add(new DiagramProvider(dop, name));
    }

    @Override
    public Collection<String> getDiagramTypeNames() {
        // Lists every registered name in order, duplicates included, with no permission check, so
        // a listed type can still make getProvider return null.
        Collection<String> ret = new ArrayList<>();
        for (DiagramProvider dp : providers) {
            ret.add(dp.getName());
        }
        return ret;
    }

    @Override
    public IRdmDiagramObjectsProvider getProvider(String diagramType, IRdmSecurityFilterProvider securityFilterProvider) {
        for (DiagramProvider dp : providers) {
            if (dp.hasPermission(diagramType, securityFilterProvider)) {
                // The lambda maps a table name to a parenthesised sub-select so the provider can
                // embed it as a derived table. The changeRowsOnly and parameters arguments are
                // ignored; only selectionMode and the caller's security filter shape the query.
                return dp.createProvider((tableName, changeRowsOnly, selectionMode, parameters) -> {
                    RdmTable table = configurationContainer.getTable(tableName, true);

                    // select restricted by the security filter of the table
                    IRdmStatements.IRdmSqlSelectBuilder selectBuilder = table.createSqlSelectQuery(selectionMode, null, false, false, null, null, securityFilterProvider.getSecurityFilter(table));

                    // For example, select text "select a from t" comes back as "(select a from
                    // t)".
                    return "(" + selectBuilder.getText() + ")";
                });
            }
        }
        // Returned when no provider has this name, or when every provider with this name uses a
        // table that has no security filter.
        return null;
    }

    @Override
    public void save(RdmSavedDiagramBean bean) {
        save(bean.owner, bean.type, bean.name, bean.content);
    }

    /**
     * Works as an upsert by key: any row with the same owner, type and name is deleted, then the
     * new row is inserted in the same transaction. Through this path each key holds at most one
     * row.
     */
    private void save(String diagramOwner, String diagramType, String diagramName, String content) {
        IRdmTransaction tran = null;
        try {
            // If deleteInternal throws, it has already finished the transaction with false and
            // tran stays null, so the finally block does not finish it a second time.
            tran = deleteInternal(diagramOwner, diagramType, diagramName);

            IRdmInsertStmt insert = tran.createInsert(diagramsPhysicalTable.getPhysicalTable(), new IRdmTableNaturalColumn[]{diagramsPhysicalTable.colOwner, diagramsPhysicalTable.colType, diagramsPhysicalTable.colName, diagramsPhysicalTable.colContent});
            Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
            col2values.put(diagramsPhysicalTable.colOwner, diagramOwner);
            col2values.put(diagramsPhysicalTable.colType, diagramType);
            col2values.put(diagramsPhysicalTable.colName, diagramName);
            col2values.put(diagramsPhysicalTable.colContent, content);

            // The finally block calls the no-argument finish whether this insert returns or
            // throws.
            insert.insert(col2values);
        } finally {
            if (tran != null) {
                tran.finish();
            }
        }
    }

    @Override
    public void delete(String diagramOwner, String diagramType, String diagramName) {
        IRdmTransaction tran = null;
        try {
            // Same pattern as save without the insert; deleting a key that has no row executes the
            // delete and finishes normally.
            tran = deleteInternal(diagramOwner, diagramType, diagramName);
        } finally {
            if (tran != null) {
                tran.finish();
            }
        }
    }

    /**
     * Opens a transaction, runs the keyed delete and returns the transaction still open; the
     * caller owns it and must finish it. On a RuntimeException or Error it calls finish(false) and
     * rethrows, so the caller never receives a transaction in that case.
     */
    private IRdmTransaction deleteInternal(String diagramOwner, String diagramType, String diagramName) {

        IRdmTransaction tran = persistenceLayer.createTransaction();

        try {
            IRdmSqlBuilder b = tran.createSqlBuilder();
            // Builds roughly "delete from saved_diagrams where owner = ? and type = ? and name =
            // ?", with the table and column names rendered by the builder.
            b.append("delete from ").append(diagramsPhysicalTable.getPhysicalTable()).append(" where ").append(diagramsPhysicalTable.colOwner).append(" = ? and ").append(diagramsPhysicalTable.colType).append(" = ? and ").append(diagramsPhysicalTable.colName).append(" = ?");

            IRdmExecute delete = tran.createExecute(b);
            // Placeholder indexes are 1-based and follow the order of the three "= ?" conditions
            // in the SQL above.
            delete.setValue(1, diagramOwner, diagramsPhysicalTable.colOwner.getType());
            delete.setValue(2, diagramType, diagramsPhysicalTable.colType.getType());
            delete.setValue(3, diagramName, diagramsPhysicalTable.colName.getType());

            delete.execute();
        } catch (RuntimeException | Error e) {
            tran.finish(false);
            throw e;
        }
        return tran;
    }

    @Override
    public Collection<String> getSavedDiagramNames(String diagramOwner, String diagramType) {
        // The query has no ordering, so names come back in whatever order the database returns
        // them.
        IRdmSelect select = persistenceLayer.createSelect(
                persistenceLayer.createSqlBuilder().append("select ").append(diagramsPhysicalTable.colType).append(",")
                        .append(diagramsPhysicalTable.colName).append(",").append(diagramsPhysicalTable.colContent)
                        .append(" from ").append(diagramsPhysicalTable.getPhysicalTable()),
                new IRdmTableNaturalColumn[]{diagramsPhysicalTable.colType, diagramsPhysicalTable.colName, diagramsPhysicalTable.colContent},
                null);

        // The filter is attached to this select and must be set up before select() runs; it ANDs
        // the owner and type equality conditions, with each literal typed by its column.
        RdmFilterDefinition filter = select.createDirectSqlFilter();

        RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
        // owner filter
        andOp.addExpression(
                filter.createBinaryOperator("=",
                        filter.createColumnExpression(diagramsPhysicalTable.colOwner),
                        filter.createLiteralExpression(diagramOwner, diagramsPhysicalTable.colOwner.getType())));
        // type filter
        andOp.addExpression(filter.createBinaryOperator("=",
                filter.createColumnExpression(diagramsPhysicalTable.colType),
                filter.createLiteralExpression(diagramType, diagramsPhysicalTable.colType.getType())));

        filter.setRootExpression(andOp);

        List<IRdmRow> rows = select.select();

        Collection<String> names = new ArrayList<>(rows.size());
        for (IRdmRow r : rows) {
            names.add(r.getString(diagramsPhysicalTable.colName));
        }
        // A read-only view; it is empty when the owner has no diagrams of this type.
        return Collections.unmodifiableCollection(names);
    }

    @Override
    public RdmSavedDiagramBean getSavedDiagram(String diagramOwner, String diagramType, String diagramName) {
        IRdmSelect select = persistenceLayer.createSelect(
                persistenceLayer.createSqlBuilder().append("select ").append(diagramsPhysicalTable.colOwner).append(",").append(diagramsPhysicalTable.colType).append(",")
                        .append(diagramsPhysicalTable.colName).append(",").append(diagramsPhysicalTable.colContent)
                        .append(" from ").append(diagramsPhysicalTable.getPhysicalTable()),
                new IRdmTableNaturalColumn[]{diagramsPhysicalTable.colOwner, diagramsPhysicalTable.colType, diagramsPhysicalTable.colName, diagramsPhysicalTable.colContent},
                null);

        RdmFilterDefinition filter = select.createDirectSqlFilter();

        // Matches the full owner, type and name key, the same three columns that deleteInternal
        // uses.
        RdmFilterDefinition.IRdmMultiOperator operator = filter.createMultiOperator("and");
        operator.addExpression(filter.createBinaryOperator("=",
                filter.createColumnExpression(diagramsPhysicalTable.colOwner),
                filter.createLiteralExpression(diagramOwner, diagramsPhysicalTable.colOwner.getType())));
        operator.addExpression(filter.createBinaryOperator("=",
                filter.createColumnExpression(diagramsPhysicalTable.colType),
                filter.createLiteralExpression(diagramType, diagramsPhysicalTable.colType.getType())));
        operator.addExpression(filter.createBinaryOperator("=",
                filter.createColumnExpression(diagramsPhysicalTable.colName),
                filter.createLiteralExpression(diagramName, diagramsPhysicalTable.colName.getType())));

        filter.setRootExpression(operator);

        List<IRdmRow> rows = select.select();

        // When no diagram matches, null is returned.
        if (rows.isEmpty()) {
            return null;
        }
        // Only the first row is read; because save deletes before inserting, rows written through
        // save are unique per key.
        IRdmRow r = rows.get(0);
        String owner = r.getString(diagramsPhysicalTable.colOwner);
        String type = r.getString(diagramsPhysicalTable.colType);
        String name = r.getString(diagramsPhysicalTable.colName);
        String content = r.getString(diagramsPhysicalTable.colContent);
        return new RdmSavedDiagramBean(owner, type, name, content);
    }

    /**
     * Static, so the reserved table name can be collected without creating the bean or touching
     * the database.
     */
    public static IRdmReservedNames getReservedNames() {
        RdmReservedNamesCollection rn = new RdmReservedNamesCollection();
        rn.registerTableName(SAVED_DIAGRAMS_TABLE_NAME);
        return rn;
    }


    /**
     * Represents a diagram with content
     */
    public static class RdmSavedDiagramBean {
        private final String owner;
        private final String type;
        private final String name;
        private final String content;

        /**
         * The username argument is stored as the owner, which is the value save writes to the
         * owner column.
         */
        public RdmSavedDiagramBean(String username, String type, String name, String content) {
            this.owner = username;
            this.type = type;
            this.name = name;
            this.content = content;
        }

        public String getOwner() {
            return owner;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getContent() {
            return content;
        }
    }

    /**
     * An inner class, so it can reach configurationContainer and scheduler from the enclosing
     * bean.
     */
    private class DiagramProvider {
        private final IRdmDiagramObjectsProviderConfigInstance provider;
        private final String name;

        DiagramProvider(IRdmDiagramObjectsProviderConfigInstance provider, String name) {
            this.provider = provider;
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Requires an exact, case-sensitive name match and a non-null security filter for every
         * table that the provider uses. A single table without a filter denies the whole type, and
         * a provider that uses no tables passes once its name matches.
         */
        boolean hasPermission(String diagramTypeName, IRdmSecurityFilterProvider securityFilterProvider) {
            if (!name.equals(diagramTypeName)) {
                return false;
            }
            for (String tn : provider.usedTables()) {
                // Each table is looked up with the same getTable(tn, true) call that the
                // sub-select lambda uses, so the permission check and the query see the same table
                // objects.
                if (securityFilterProvider.getSecurityFilter(configurationContainer.getTable(tn, true)) == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Every method runs the wrapped provider call through scheduler.runSynchronously with the
         * caller's session and a short description. The scheduler's lambda argument is ignored,
         * and the same tablesSqlSelectProvider is reused for every call.
         */
        IRdmDiagramObjectsProvider createProvider(RdmTableValidatorConfig.IRdmTablesSqlSelectProvider tablesSqlSelectProvider) {
            return new IRdmDiagramObjectsProvider() {
                @Override
                public Collection<IRdmDiagramObject> getAvailableObjects(RdmRowSelectionInfo.RdmViewMode mode, RdmSession session) {
                    return scheduler.runSynchronously(
                            ignored -> provider.getAvailableObjects(tablesSqlSelectProvider, mode),
                            session,
                            "Get diagram available objects.");
                }

                @Override
                public Collection<IRdmDiagramRelation> getRelations(RdmRowSelectionInfo.RdmViewMode mode, RdmSession session) {
                    return scheduler.runSynchronously(
                            ignored -> provider.getRelations(tablesSqlSelectProvider, mode),
                            session,
                            "Get diagram relations.");
                }

                @Override
                public Collection<IRdmDiagramObject> getObjectsData(Collection<String> ids, RdmRowSelectionInfo.RdmViewMode mode, RdmSession session) {
                    return scheduler.runSynchronously(
                            ignored -> provider.getObjectsData(tablesSqlSelectProvider, mode, ids),
                            session,
                            "Get diagram objects.");
                }
            };
        }
    }

    /**
     * Created once in the constructor and shared by every query; it holds the column handles that
     * the SQL builders, filters and row readers use.
     */
    private static class PhysicalTable {
        private final IRdmTableNaturalColumn colOwner;
        private final IRdmTableNaturalColumn colType;
        private final IRdmTableNaturalColumn colName;
        private final IRdmTableNaturalColumn colContent;
        private final IRdmPersistenceLayer.IRdmPhysicalTable physicalTable;

        PhysicalTable(IRdmPersistenceLayer layer) {
            this.physicalTable = layer.createTable(SAVED_DIAGRAMS_TABLE_NAME);

            // The three key columns are STRING, and the content column below is LONGTEXT so it can
            // hold the saved diagram body.
            this.colOwner = this.physicalTable.registerColumn(OWNER_COLUMN, RdmColumnType.STRING, null);
            this.colType = this.physicalTable.registerColumn(TYPE_COLUMN, RdmColumnType.STRING, null);
            this.colName = this.physicalTable.registerColumn(NAME_COLUMN, RdmColumnType.STRING, null);
            this.colContent = this.physicalTable.registerColumn(CONTENT_COLUMN, RdmColumnType.LONGTEXT, null);
        }

        IRdmPersistenceLayer.IRdmPhysicalTable getPhysicalTable() {
            return this.physicalTable;
        }
    }
}
