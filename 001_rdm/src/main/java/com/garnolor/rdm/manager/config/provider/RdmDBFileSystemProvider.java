/*
 * Stores versioned file-system content in a relational database using two tables: one for file
 * rows tagged with a version id, and one metadata table with one row per version holding its
 * description, creation time and state. The constructor registers both column layouts and checks
 * each against the database. It then builds the metadata storage and a sequence over the metadata
 * version column. createVersion takes the next id and records its metadata row. getFileSystem
 * wraps the file table for one version id, and delete clears that version's files and then its
 * metadata row in the caller's transaction.
 */
package com.garnolor.rdm.manager.config.provider;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmDeleteStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.rdm.dblayer.persistence.names.IRdmReservedNames;
import com.garnolor.rdm.dblayer.persistence.names.RdmReservedNamesCollection;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.rdm.utils.RdmUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RdmDBFileSystemProvider implements IRdmFileSystemProvider {
    /**
     * The version_id column name is used by both tables, so a file row can be matched to its
     * version's metadata row.
     */
    public static final String DEF_TABLE_NAME = "configrep";
    public static final String COL_NAME_PATH = "d_name";
    public static final String COL_NAME_TYPE = "d_type";
    public static final String COL_NAME_CONTENT = "d_content";
    public static final String COL_NAME_VERSION_ID = "version_id";
    public static final String COL_NAME_DESC = "m_desc";
    public static final String COL_NAME_DATE = "m_date";
    public static final String COL_NAME_STATE = "m_state";


    private final PhysicalTable table;
    private final PhysicalMetaTable metaTable;
    private final IVersionMetadataStorage metaStorage;
    /**
     * Supplies the id for each new version in createVersion; the sequence is bound to the metadata
     * table's version column.
     */
    private final IRdmSequence idGenerator;
    private final IRdmPersistenceLayer layer;

    public RdmDBFileSystemProvider(ISimpleServerMessageReporter reporter, IRdmPersistenceLayer layer) throws SQLException {
        this.layer = layer;
        metaTable = new PhysicalMetaTable(layer);
        table = new PhysicalTable(layer);
        // A column mismatch is only reported through the reporter; only an SQLException from the
        // layer aborts construction.
        ensureTable(reporter);

        // This constructor checks the metadata table and rethrows any SQLException as a
        // WrappingRuntimeException, not as the declared SQLException.
        metaStorage = new DBVersionMetadataStorage(layer, reporter);


        idGenerator = layer.createSequence(
                new IRdmPersistenceLayer.RdmSequenceCreatorParameters(
                        metaTable.getName(),
                        new IRdmPersistenceLayer.RdmTableColumn[]{new IRdmPersistenceLayer.RdmTableColumn(metaTable.columnVersion, metaTable.getName())}
                )
        );
    }

    /**
     * Layout of the metadata table: one row per version, keyed by the version column that the
     * sequence is built on.
     */
    private static class PhysicalMetaTable {

        private static final String META_TABLE_NAME = "configrepmeta";
        private final IRdmPersistenceLayer.IRdmPhysicalTable table;

        PhysicalMetaTable(IRdmPersistenceLayer layer) {
            table = layer.createTable(META_TABLE_NAME);
            columnVersion = table.registerColumn(COL_NAME_VERSION_ID, RdmColumnType.LONG_INTEGER, null, true, true);
            columnDescription = table.registerColumn(COL_NAME_DESC, RdmColumnType.STRING, null);
            columnDate = table.registerColumn(COL_NAME_DATE, RdmColumnType.DATETIME, null);
            columnState = table.registerColumn(COL_NAME_STATE, RdmColumnType.STRING, null);

        }

        /**
         * Despite its name, this returns the physical table object, not a string. Callers needing
         * the text name call getName().getName(), as ensureMetaTable does.
         */
        public IRdmPersistenceLayer.IRdmPhysicalTable getName() {
            return table;
        }

        /**
         * Builds a new array on each call in a fixed order (version, description, date, state).
         * The same array serves as the insert column list and the select column list.
         */
        public IRdmTableNaturalColumn[] getColumns() {
            return new IRdmTableNaturalColumn[]{columnVersion, columnDescription, columnDate, columnState};
        }

        private final IRdmTableNaturalColumn columnDescription;
        private final IRdmTableNaturalColumn columnDate;
        private final IRdmTableNaturalColumn columnState;
        private final IRdmTableNaturalColumn columnVersion;

    }

    /**
     * Layout of the file-content table: many rows may share one version id, each with a path, an
     * integer type and long text content.
     */
    static class PhysicalTable {
        public IRdmTableNaturalColumn getColVersionId() {
            return colVersionId;
        }

        public IRdmTableNaturalColumn getColContent() {
            return colContent;
        }

        public IRdmTableNaturalColumn getColName() {
            return colName;
        }

        public IRdmTableNaturalColumn getColType() {
            return colType;
        }

        /**
         * The columns collection is filled in registration order, so getColumns returns version,
         * content, path, type.
         */
        PhysicalTable(IRdmPersistenceLayer layer) {
            table = layer.createTable(DEF_TABLE_NAME);
            colVersionId = table.registerColumn(COL_NAME_VERSION_ID, RdmColumnType.LONG_INTEGER, null);
            colContent = table.registerColumn(COL_NAME_CONTENT, RdmColumnType.LONGTEXT, null);
            colName = table.registerColumn(COL_NAME_PATH, RdmColumnType.STRING, null);
            colType = table.registerColumn(COL_NAME_TYPE, RdmColumnType.INTEGER, null);
            columns.add(colVersionId);
            columns.add(colContent);
            columns.add(colName);
            columns.add(colType);
        }

        public IRdmPersistenceLayer.IRdmPhysicalTable getTable() {
            return table;
        }

        /**
         * Copies the collection into a new array on each call, so callers cannot change the stored
         * list through the result.
         */
        public IRdmTableNaturalColumn[] getColumns() {
            return columns.toArray(IRdmTableNaturalColumn.EMPTY_ARRAY);
        }

        private final IRdmTableNaturalColumn colVersionId;
        private final IRdmTableNaturalColumn colContent;
        private final IRdmTableNaturalColumn colName;
        private final IRdmTableNaturalColumn colType;
        final Collection<IRdmTableNaturalColumn> columns = new ArrayList<>();

        private final IRdmPersistenceLayer.IRdmPhysicalTable table;
    }


    @Override
    public IRdmFileSystem getFileSystem(long id, IRdmTransaction t) {
        return new RdmDBFileSystem(table, id, layer);
    }

    @Override
    public RdmFileSystemVersion createVersion(String desc, VersionProcessState versionProcessState, IRdmTransaction t) {
        RdmFileSystemVersion version = new RdmFileSystemVersion(desc, idGenerator.next(), new Date(), versionProcessState);
        metaStorage.add(version, t);
        return version;
    }

    @Override
    public IVersionMetadataStorage getMetadata() {
        return metaStorage;
    }


    /**
     * When the layer's diff reports a change, a general error is logged first and the diff details
     * follow it under the table's name.
     */
    private void ensureTable(ISimpleServerMessageReporter reporter) throws SQLException {
        IRdmTableDiff diff = layer.ensureTable(table.getTable(), IRdmAfterTableCreateSqlRunner.EMPTY);
        if (diff.changed()) {
            reporter.error("DB filesystem data physicalTable problem, see the errors below");
            layer.maybeReportDiff(table.getTable().getName(), diff, reporter);
        }
    }


    @Override
    public void delete(long id, IRdmTransaction t) {
        RdmDBFileSystem fs = new RdmDBFileSystem(table, id, layer);
        IRdmFileSystem.IRdmFileSystemWriter w = fs.getWriter(t);
        try {
            w.delete();
            this.getMetadata().delete(id, t);
        } finally {
            w.close();
        }
    }

    /**
     * All public methods are synchronized on this storage instance, so calls from different
     * threads run one at a time within this object.
     */
    private class DBVersionMetadataStorage implements IVersionMetadataStorage {
        private final IRdmPersistenceLayer layer;

        DBVersionMetadataStorage(IRdmPersistenceLayer layer, ISimpleServerMessageReporter reporter) {
            this.layer = layer;
            try {
                ensureMetaTable(reporter);
            } catch (SQLException e) {
                throw new WrappingRuntimeException("Cannot ensure metatable", e);
            }
        }


        @Override
        public synchronized void add(RdmFileSystemVersion version, IRdmTransaction t) {


            IRdmInsertStmt s = t.createInsert(metaTable.getName(), metaTable.getColumns());
            Map<IRdmTableNaturalColumn, Object> values = new HashMap<>();
            values.put(metaTable.columnVersion, version.getId());
            values.put(metaTable.columnDescription, version.getDescription());
            values.put(metaTable.columnDate, new Timestamp(version.getCreated() != null ? version.getCreated().getTime() : 0));
            values.put(metaTable.columnState, version.getState().name());
            s.insert(values);
        }

        @Override
        public synchronized void delete(long id, IRdmTransaction t) {
            IRdmDeleteStmt ds = t.createDelete(metaTable.getName(), metaTable.columnVersion);
            ds.delete(id);
        }

        @Override
        public synchronized void update(long id, VersionProcessState state, IRdmTransaction t) {
            IRdmExecute exec = t.createExecute(
                    t.createSqlBuilder()
                            .append("update ")
                            .append(metaTable.getName()).append(" set ")
                            .append(metaTable.columnState).append("=? where ")
                            .append(metaTable.columnVersion).append("=?"));
            exec.setValue(1, state.name(), metaTable.columnState.getType());
            exec.setValue(2, id, metaTable.columnVersion.getType());
            exec.execute();
        }

        @Override
        public synchronized List<RdmFileSystemVersion> getAllVersions(IRdmTransaction t) {
            return getVersions(t);
        }

        @Override
        public synchronized List<RdmFileSystemVersion> getVersionsByState(IRdmTransaction t, VersionProcessState... states) {
            return getVersions(t, states);
        }

        /**
         * The template expands columns into a comma-separated list and physicalTable into the
         * metadata table. For example, four columns yield "select a,b,c,d from t" with the layer's
         * rendering of each name.
         */
        private IRdmSqlBuilder createQueryVersions(IRdmTransaction t) {
            IRdmSqlBuilder queryVersions = t.createSqlBuilder();
            // template: comma-separated list of all metadata columns selected from the metadata table
            queryVersions
                    .append("select $columns:{c|$c$};separator=\",\"$ from $physicalTable$", new IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider() {
                        private final Map<String, Object> n2v = RdmUtil.asMap(
                                "columns", metaTable.getColumns(),
                                "physicalTable", metaTable.table
                        );

                        @Override
                        public Collection<String> variableNames() {
                            return n2v.keySet();
                        }

                        @Override
                        public Object getValue(String variable) {
                            return n2v.get(variable);
                        }
                    });
            return queryVersions;
        }

        @Override
        public synchronized RdmFileSystemVersion getFsById(long id, IRdmTransaction t) {
            IRdmSelect s = t.createSelect(createQueryVersions(t), metaTable.getColumns(), null);
            RdmFilterDefinition def = s.createDirectSqlFilter();
            RdmFilterDefinition.IRdmFilterExpression root = def.createBinaryOperator(
                    "=",
                    def.createColumnExpression(metaTable.columnVersion),
                    def.createLiteralExpression(id, metaTable.columnVersion.getType()));
            def.setRootExpression(root);

            List<IRdmRow> rows = s.select();
            if (rows.size() > 1) {
                throw new IllegalStateException("Internal error: found multiple versions with id='" + id + "'");
            }
            if (rows.size() == 1) {
                return toVersion(rows.get(0));
            }
            return null;

        }

        /**
         * VersionProcessState.valueOf throws IllegalArgumentException if a stored state string
         * does not name an enum constant, for example after a constant is renamed.
         */
        private RdmFileSystemVersion toVersion(IRdmRow row) {
            return new RdmFileSystemVersion(
                    row.getString(metaTable.columnDescription),
                    row.getLong(metaTable.columnVersion),
                    row.getDatetime(metaTable.columnDate),
                    VersionProcessState.valueOf(row.getString(metaTable.columnState))
            );
        }

        /**
         * With one or more states, an IN filter over their names is added. For example, two states
         * give "state IN (name1, name2)". Rows are returned in whatever order the select yields
         * them.
         */
        private synchronized List<RdmFileSystemVersion> getVersions(IRdmTransaction t, VersionProcessState... states) {
            IRdmSelect s = t.createSelect(createQueryVersions(t), metaTable.getColumns(), null);
            if (states.length > 0) {
                RdmFilterDefinition f = s.createDirectSqlFilter();
                f.setRootExpression(f.createInOperator(
                        f.createColumnExpression(metaTable.columnState),
                        Arrays.stream(states).map(Enum::name).collect(Collectors.toList()),
                        metaTable.columnState.getType())
                );
            }
            List<RdmFileSystemVersion> out = new ArrayList<>();
            for (IRdmRow row : s.select()) {
                out.add(toVersion(row));
            }
            return out;
        }

        /**
         * Works the same way as the outer ensureTable, but for the metadata table; the text name
         * comes from getName().getName().
         */
        private void ensureMetaTable(ISimpleServerMessageReporter reporter) throws SQLException {
            IRdmTableDiff d = layer.ensureTable(metaTable.table, IRdmAfterTableCreateSqlRunner.EMPTY);
            if (d.changed()) {
                reporter.error("DB Filesystem Metadata physicalTable problem, see the errors below");
                layer.maybeReportDiff(metaTable.getName().getName(), d, reporter);
            }
        }
    }

    /**
     * Declares both table names as reserved, so other parts of the persistence layer can avoid
     * clashing with them.
     */
    public static IRdmReservedNames getReservedNames() {
        RdmReservedNamesCollection rn = new RdmReservedNamesCollection();
        rn.registerTableName(RdmDBFileSystemProvider.DEF_TABLE_NAME);
        rn.registerTableName(PhysicalMetaTable.META_TABLE_NAME);
        return rn;
    }
}
