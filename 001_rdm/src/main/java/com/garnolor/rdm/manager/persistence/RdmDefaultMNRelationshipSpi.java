/*
 * Keeps two auxiliary tables that split a child entity's serialized m:n attribute into one row per
 * referenced parent: one for published data and one for edit data. It also builds the SQL that
 * checks those rows against the parent table. createMNAuxTable must run first, because it
 * registers the columns, creates both temporary tables and fills the mn* fields, PhysicalTable
 * providers and serializers that every other method reads. The refresh methods delete aux rows,
 * then re-insert them by parsing the serialized value with RdmMNClientValue and deserializing each
 * unique-key part with its serializer. The validation selects read the aux rows (published rows,
 * overlaid by edit rows unless confirmedOnly is set), join them to the parent on the gid, and
 * their results go back to the child through the validation methods.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.mdm.shared.sql.RdmMNReferencesType;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.rdm.commons.mn.RdmMNClientValue;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalTableVariablesProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link IRdmMNRelationshipSpi}.
 */
public final class RdmDefaultMNRelationshipSpi implements IRdmMNRelationshipSpi {

    /**
     * Entity whose published table (getTable) and edit table (getEditTable) hold serializedColumn
     * and gidsColumn; it also supplies the gpk, delete and username columns used in the generated
     * SQL.
     */
    private final RdmPhysicalDescriptionsForEntity childTable;
    /**
     * Child-table column holding the serialized m:n value; the refresh methods parse it into aux
     * rows, and its name is used when validation messages are recorded.
     */
    private final IRdmTableNaturalColumn serializedColumn;
    private final IRdmTableSpi parentTableSpi;
    /**
     * Child-table column whose RdmMNReferencesType value supplies the gids paired with the
     * serialized value; createUpdateableRowsSelect looks for rows where it is null and
     * createEditUpdate writes it.
     */
    private final IRdmTableNaturalColumn gidsColumn;
    /**
     * Published (mnTable) and edit (editMnTable) aux tables; both are null until createMNAuxTable
     * runs, and they share the same columns because they come from one tables set.
     */
    private PhysicalTable mnTable;
    private PhysicalTable editMnTable;
    /**
     * Aux-table columns registered by createMNAuxTable: mnGidsColumn holds one parent id per row,
     * mnPrimaryKeyColumn holds the child's key, mnUkColumns holds copies of the unique-key
     * columns, and mnAllColumns lists all of them in insert order.
     */
    private IRdmTableNaturalColumn mnGidsColumn;
    private IRdmTableNaturalColumn mnPrimaryKeyColumn;
    private List<IRdmTableNaturalColumn> mnAllColumns;
    private List<IRdmTableNaturalColumn> mnUkColumns;
    /**
     * Aux-table copies of the child's business-date columns; they are set only when
     * childBusinessDates is non-null, and every use sits behind the same check.
     */
    private IRdmTableNaturalColumn fromColumn;
    private IRdmTableNaturalColumn toColumn;
    private final IRdmPersistenceLayer persistenceLayer;
    private final IRdmTableSpi childTableSpi;
    /**
     * Either may be null when an entity has no business dates; date columns are added only when
     * the child has them, and the interval join needs both.
     */
    private final IRdmBusinessDatesSpi parentBusinessDates;
    private final IRdmBusinessDatesSpi childBusinessDates;
    /**
     * One TXT serializer per unique-key column, in the same order as mnUkColumns, turning each
     * parsed string back into a column value.
     */
    private IStringSerializer[] ukColumnsSerializers;
    private IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner;

    /**
     * Creates a new instance of {@link RdmDefaultMNRelationshipSpi}.
     *
     * @param childTable          entity description
     * @param serializedColumn    a column that keeps serialized value of m:n attribute
     * @param parentTableSpi      parent table description
     * @param gidsColumn          a column that keeps information about m:n relationship
     * @param persistenceLayer    persistence layer
     * @param childTableSpi       child table description
     * @param afterTableCreateSqlRunner runner used when the auxiliary tables are created
     */
    RdmDefaultMNRelationshipSpi(RdmPhysicalDescriptionsForEntity childTable, IRdmTableNaturalColumn serializedColumn,
                                IRdmTableSpi parentTableSpi, IRdmTableNaturalColumn gidsColumn, IRdmPersistenceLayer persistenceLayer,
                                IRdmTableSpi childTableSpi, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) {
        this.childTable = childTable;
        this.serializedColumn = serializedColumn;
        this.parentTableSpi = parentTableSpi;
        this.gidsColumn = gidsColumn;
        this.persistenceLayer = persistenceLayer;
        this.childTableSpi = childTableSpi;
        parentBusinessDates = parentTableSpi.getBusinessDatesSpi();
        this.childBusinessDates = childTableSpi.getBusinessDatesSpi();
        this.afterTableCreateSqlRunner = afterTableCreateSqlRunner;
    }

    @Override
    public void createMNAuxTable(Collection<IRdmTableNaturalColumn> ukColumns, IRdmTableNaturalColumn primaryKeyColumn) {
        // These labels only identify the two tables inside the tables set; the same strings fetch
        // the tables back once the columns are in place.
        String name = "a";
        String editName = "b";

        // Both tables come from one set, so each common column registered below is added to both
        // with the same definition.
        IRdmPersistenceLayer.IRdmPhysicalTablesSet tablesSet = persistenceLayer.createTablesSet(new String[]{name, editName});

        // The gids column gets a name that cannot clash with the key, unique-key or date columns
        // copied next, since they all share one table.
        mnGidsColumn = tablesSet.registerCommonColumn(createGidsColumnName(primaryKeyColumn, ukColumns), RdmColumnType.LONG_INTEGER, null);
        mnPrimaryKeyColumn = tablesSet.registerCopyCommonColumn(primaryKeyColumn);

        // Column order is gids, unique-key copies, key, then the optional from and to; allColumns
        // hands this list to every insert and validation select.
        mnAllColumns = new ArrayList<IRdmTableNaturalColumn>();
        mnAllColumns.add(mnGidsColumn);
        mnUkColumns = new ArrayList<IRdmTableNaturalColumn>();
        for (IRdmTableNaturalColumn c : ukColumns) {
            IRdmTableNaturalColumn ac = tablesSet.registerCopyCommonColumn(c);
            mnAllColumns.add(ac);
            mnUkColumns.add(ac);
        }
        mnAllColumns.add(mnPrimaryKeyColumn);
        if (childBusinessDates != null) {
            mnAllColumns.add(fromColumn = tablesSet.registerCopyCommonColumn(childBusinessDates.getFromColumn()));
            mnAllColumns.add(toColumn = tablesSet.registerCopyCommonColumn(childBusinessDates.getToColumn()));
        }

        // The serializers are built from the source columns in the same iteration over ukColumns
        // as the copies above, so index i in insertMNValue pairs each copy with its own
        // serializer.
        ukColumnsSerializers = new IStringSerializer[ukColumns.size()];
        Iterator<IRdmTableNaturalColumn> mnUkColsIt = ukColumns.iterator();
        for (int i = 0; i < ukColumnsSerializers.length; i++) {
            ukColumnsSerializers[i] = mnUkColsIt.next().createSerializer(RdmSerializerType.TXT, null);
        }

        // Runs after every column is registered and before the tables are read out of the set.
        tablesSet.updateGeneratedColumns();
        // PhysicalTable's constructor reads mnPrimaryKeyColumn, so that field must already be
        // assigned here, or the $mnPrimaryKeyColumn$ variable would be bound to null.
        mnTable = new PhysicalTable(tablesSet.getTable(name));
        editMnTable = new PhysicalTable(tablesSet.getTable(editName));

        try {
            persistenceLayer.ensureTmpTable(mnTable.getPhysicalTable(), afterTableCreateSqlRunner);
            persistenceLayer.ensureTmpTable(editMnTable.getPhysicalTable(), afterTableCreateSqlRunner);
        } catch (SQLException e) {
            // The checked SQLException is rethrown wrapped, because this method declares no
            // checked exceptions.
            throw new RdmSqlException(e);
        }
    }

    /**
     * Returns "gids" if no child date, unique-key or key column has that name, otherwise the first
     * free name from "gidsa" through "gidsx"; at most 25 names are checked before
     * IllegalStateException. For example, with a key column named gids, the first pass fails and
     * the second returns "gidsa".
     */
    private String createGidsColumnName(IRdmTableNaturalColumn primaryKeyColumn, Collection<IRdmTableNaturalColumn> ukColumns) {
        String gidsColumnName = "gids";
        Collection<IRdmTableNaturalColumn> allColumns = new ArrayList<IRdmTableNaturalColumn>();
        if (childBusinessDates != null) {
            allColumns.add(childBusinessDates.getFromColumn());
            allColumns.add(childBusinessDates.getToColumn());
        }
        allColumns.addAll(ukColumns);
        allColumns.add(primaryKeyColumn);
        // try suffixed names until one does not clash with an existing column
        for (char p = 'a'; p < 'z'; p++) {
            if (!contains(allColumns, gidsColumnName)) {
                return gidsColumnName;
            }
            gidsColumnName = "gids" + p;
        }
        throw new IllegalStateException("Internal error.");
    }

    /**
     * Exact, case-sensitive comparison against each column's getName.
     */
    private boolean contains(Collection<IRdmTableNaturalColumn> allColumns, String gidsColumnName) {
        for (IRdmTableNaturalColumn c : allColumns) {
            if (gidsColumnName.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds one aux table from the child table: deletes the affected aux rows, then reads the
     * child rows (all rows, those listed in idsTable, or only id) and inserts one aux row per
     * valid parent reference. The column list below names the same columns createRefreshSelect
     * selects, in the same order.
     */
    private void refreshAuxTable(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable, PhysicalTable mnTableName, IRdmPersistenceLayer.IRdmPhysicalTable table,
                                 boolean editMode, Long id) {
        deleteAuxTable(tran, idsTable, mnTableName, id);
        IRdmBatchInsertStmt insert = tran.createInsert(mnTableName.getPhysicalTable(), allColumns(), 5000);

        List<IRdmTableNaturalColumn> columns = new ArrayList<IRdmTableNaturalColumn>();
        columns.add(gidsColumn);
        columns.add(serializedColumn);
        columns.add(childTable.getGpkColumn());
        if (childBusinessDates != null) {
            columns.add(fromColumn);
            columns.add(toColumn);
        }
        IRdmSelect select = tran.createSelect(createRefreshSelect(idsTable, table, editMode, id, fromColumn, toColumn, tran), columns.toArray(new IRdmTableNaturalColumn[0]), null);
        // With an id, this filter narrows the read to that one child; the public refresh always
        // passes null, so it reads every row the query admits.
        if (id != null) {
            RdmFilterDefinition filter = select.createFilter();
            filter.setRootExpression(filter.createBinaryOperator("=",
                    filter.createColumnExpression(childTable.getGpkColumn()),
                    filter.createLiteralExpression(id, childTable.getGpkColumn().getType())));
        }
        // The result set is closed in the finally block even when parsing or inserting throws.
        IRdmSelect.IRdmResultSet rs = select.selectBig();
        try {
            IRdmRow r;
            while ((r = (IRdmRow) rs.next()) != null) {
                String serializedValue = r.getString(serializedColumn);
                RdmMNReferencesType gids = r.getMNValue(gidsColumn);
                Long lid = r.getLong(childTable.getGpkColumn());
                Date fromValue = null;
                Date toValue = null;
                if (childBusinessDates != null) {
                    fromValue = r.getDatetime(fromColumn);
                    toValue = r.getDatetime(toColumn);
                }
                insertMNValue(childTable, insert, serializedValue, gids, lid, fromValue, toValue);
            }
        } finally {
            rs.close();
        }
        insert.close();
    }

    /**
     * Turns one child row into aux rows: checkConsistency1 pairs gids with serialized parts, and
     * each pair that has a gid and exactly one string per unique-key column becomes a row. For
     * example, with two unique-key columns, a pair with gid 7 and two strings gives a row with
     * gids 7, the child key, both deserialized values and the row's dates; a pair with one string
     * or a null gid is skipped without error.
     */
    private void insertMNValue(RdmPhysicalDescriptionsForEntity childTable, IRdmBatchInsertStmt insert, String serializedValue, RdmMNReferencesType gids, Long id,
                               Date fromValue, Date toValue) {
        RdmMNClientValue mnValue = new RdmMNClientValue(gids, serializedValue);
        List<RdmMNClientValue.RdmMNClientIdSerializedValue> parsedValues = mnValue.checkConsistency1();
        if (parsedValues != null) {
            // if there isn't consistency the mn attribute is invalid
            for (RdmMNClientValue.RdmMNClientIdSerializedValue pv : parsedValues) {
                Long gid = pv.getId();
                Collection<String> mnParentColumnsValues = pv.parse();
                if ((gid != null) && (mnParentColumnsValues != null) && (mnParentColumnsValues.size() == mnUkColumns.size())) {
                    // if mnParentColumnsValues doesn't have the appropriate size that means the mn attribute is invalid
                    Map<IRdmTableNaturalColumn, Object> insertValues = new HashMap<IRdmTableNaturalColumn, Object>();
                    insertValues.put(mnPrimaryKeyColumn, id);
                    insertValues.put(mnGidsColumn, gid);
                    // The child's dates are copied onto each row so the parent join can test
                    // intervals against them.
                    if (childBusinessDates != null) {
                        insertValues.put(fromColumn, fromValue);
                        insertValues.put(toColumn, toValue);
                    }

                    Iterator<IRdmTableNaturalColumn> mnUkColumnsIt = mnUkColumns.iterator();
                    int i = 0;
                    for (String mnParentValue : mnParentColumnsValues) {
                        // we can do it like that because we know that mnParentColumnsValues has correct size
                        insertValues.put(mnUkColumnsIt.next(), ukColumnsSerializers[i].deserialize(mnParentValue));
                        i++;
                    }

                    // Each row is handed to the batch insert, which the caller closes once all
                    // rows are written.
                    insert.insert(insertValues);
                }
            }
        }
    }

    /**
     * Clears aux rows by scope: a non-null id deletes that child's rows; otherwise a null idsTable
     * empties the table and a non-null one deletes rows whose key appears in idsTable's gpk
     * column. $table$ and $mnPrimaryKeyColumn$ come from the PhysicalTable provider.
     */
    private void deleteAuxTable(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable, PhysicalTable mnTable, Long id) {
        if (id != null) {
            IRdmExecute deleteExecute = tran.createExecute(tran.createSqlBuilder(mnTable).at("delete from $table$ where $mnPrimaryKeyColumn$ = ?"));
            deleteExecute.setValue(1, id, mnPrimaryKeyColumn.getType());
            deleteExecute.execute();
        } else if (idsTable == null) {
            tran.createExecute(tran.createSqlBuilder(mnTable).at("delete from $table$")).execute();
        } else {
            // The empty prefix keeps mnTable's variables unprefixed, while idsTable and its gpk
            // column become available as $idsTable$ and $idsColumn$.
            IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("", mnTable, "idsTable", idsTable, "idsColumn", idsTable.getGpkColumn()));
            tran.createExecute(b.at("delete from $table$ where $mnPrimaryKeyColumn$ in (select $idsColumn$ from $idsTable$)")).execute();
        }
    }

    /**
     * Builds the read of the child table aliased t: gids, serialized value, gpk and, with dates,
     * from and to. A non-null idsTable limits it through an inner join on the gpk, and editMode
     * keeps only rows whose delete column is null or 0.
     */
    private IRdmSqlBuilder createRefreshSelect(IRdmAuxiliaryGpksTableHandle idsTable, IRdmPersistenceLayer.IRdmPhysicalTable table, boolean editMode, Long id,
                                               IRdmTableNaturalColumn fromColumn, IRdmTableNaturalColumn toColumn, IRdmTransaction tran) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("select t.");
        b.append(gidsColumn).append(",");
        b.append("t.").append(serializedColumn).append(",");
        b.append("t.").append(childTable.getGpkColumn());
        if (childBusinessDates != null) {
            b.append(",t.").append(childBusinessDates.getFromColumn()).append(",");
            b.append("t.").append(childBusinessDates.getToColumn());
        }

        b.append(" from ").append(table).append(" t ");
        if (idsTable != null) {
            b.append(" inner join ").append(idsTable).append(" ids on ids.").append(idsTable.getGpkColumn());
            b.append(" = t.").append(childTable.getGpkColumn());
        }
        if (editMode) {
            b.append(" where t.");
            b.append(childTable.getDeleteColumn()).append(" is null or t.").append(childTable.getDeleteColumn()).append(" = ").append(0);
        }
        return b;
    }

    /**
     * EDIT rebuilds editMnTable from the child's edit table, skipping rows marked deleted;
     * PUBLISHED rebuilds mnTable from the published table; BOTH does edit first, then published.
     * Any other value does nothing.
     */
    @Override
    public void refreshAuxTable(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable, IRdmMNRelationshipSpi.RdmMNRelationshipAuxTableType auxTablesType) {
        switch (auxTablesType) {
            case EDIT:
                refreshAuxTable(tran, idsTable, editMnTable, childTable.getEditTable().getPhysicalTable(), true, null);
                break;
            case PUBLISHED:
                refreshAuxTable(tran, idsTable, mnTable, childTable.getTable().getPhysicalTable(), false, null);
                break;
            case BOTH:
                refreshAuxTable(tran, idsTable, editMnTable, childTable.getEditTable().getPhysicalTable(), true, null);
                refreshAuxTable(tran, idsTable, mnTable, childTable.getTable().getPhysicalTable(), false, null);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new array copy of mnAllColumns on each call, used as the insert column list and as
     * the result columns of the validation selects.
     */
    private IRdmTableNaturalColumn[] allColumns() {
        return mnAllColumns.toArray(new IRdmTableNaturalColumn[0]);
    }

    /**
     * Rebuilds one child's editMnTable rows from in-memory values instead of a query: its old rows
     * are deleted, then insertMNValue writes the new ones. A null id makes deleteAuxTable empty
     * the whole edit aux table.
     */
    @Override
    public void refreshAuxEditTable(IRdmTransaction tran, Long id, IRdmNaturalColumnsValuesProvider values) {
        deleteAuxTable(tran, null, editMnTable, id);
        IRdmBatchInsertStmt insert = tran.createInsert(editMnTable.getPhysicalTable(), allColumns(), 5000);

        String serializedValue = (String) values.getValue(serializedColumn);
        RdmMNReferencesType gids = (RdmMNReferencesType) values.getValue(gidsColumn);
        Date fromValue = null;
        Date toValue = null;
        if (childBusinessDates != null) {
            // Dates are looked up by the child's own date columns, because the values come from a
            // child row, not from the aux table.
            fromValue = (Date) values.getValue(childBusinessDates.getFromColumn());
            toValue = (Date) values.getValue(childBusinessDates.getToColumn());
        }
        insertMNValue(childTable, insert, serializedValue, gids, id, fromValue, toValue);

        insert.close();
    }

    /**
     * Passes no id, so idsTable alone decides between emptying editMnTable and deleting only the
     * listed children.
     */
    @Override
    public void deleteMNEditAuxTable(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
        deleteAuxTable(tran, idsTable, editMnTable, null);
    }

    /**
     * Finds aux rows whose copied unique-key values differ from those of the parent they point to.
     * The parent comes from appendToSql with false as its third argument and is inner-joined on
     * the gid and, when both sides have dates, on intersecting intervals.
     */
    @Override
    public IRdmSelect createValidateChildrenNamesSelect(IRdmTransaction tran, boolean confirmedOnly) {
        List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
        // mnUkColumns is passed to the template as a list, so the where clause below can expand
        // one comparison per column.
        IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("mnUkColumns", mnUkColumns));
        b.append("select ");
        appendColumns(b, "mn");
        b.append(" from ");
        appendSql(b, confirmedOnly);
        b.append(" mn inner join ");
        parentTableSpi.appendToSql(b, confirmedOnly, false, parameters);
        b.append(" p on ");

        appendJoinCondition(b, "p", "mn");

        // For unique-key columns A and B this renders where not (mn.A = p.A and mn.B = p.B); under
        // SQL three-valued logic, a null on either side makes the test unknown, so such rows are
        // not returned.
        b.at(" where not ($mnUkColumns:{c|mn.$c$ = p.$c$};separator=\" and \"$)");

        IRdmSelect select = tran.createSelect(b, allColumns(), null, parameters);

        return select;
    }

    /**
     * Finds aux rows whose gid has no matching parent (the left join leaves the parent gpk null)
     * or whose parent has its delete column set to 1; here appendToSql gets true as its third
     * argument.
     */
    @Override
    public IRdmSelect createValidateChildrenKeysSelect(IRdmTransaction tran, boolean confirmedOnly) {
        List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("select ");
        appendColumns(b, "mn");
        b.append(" from ");
        appendSql(b, confirmedOnly);
        b.append(" mn left join ");
        parentTableSpi.appendToSql(b, confirmedOnly, true, parameters);
        b.append(" p on ");

        appendJoinCondition(b, "p", "mn");

        b.append(" where p.").append(parentTableSpi.getTable().getGpkColumn()).append(" is null or p.");
        b.append(parentTableSpi.getTable().getDeleteColumn()).append(" = ").append(1);

        return tran.createSelect(b, allColumns(), null, parameters);
    }

    /**
     * Joins the aux gids to the parent gpk and adds the interval condition only when both entities
     * have business dates; that condition always uses aliases p and mn, which are the aliases both
     * callers pass.
     */
    private void appendJoinCondition(IRdmSqlBuilder b, String parentAlias, String childAlias) {
        b.append(" ").append(childAlias).append('.').append(mnGidsColumn).append(" = ").append(parentAlias).append(".");
        parentTableSpi.getTable().appendGPk(b);
        if ((parentBusinessDates != null) && (childBusinessDates != null)) {
            b.append(" and ");
            parentBusinessDates.appendIntersectsIntervals(childBusinessDates, b, "p", "mn");
        }
        b.append(" ");
    }

    /**
     * Writes the aux rows as a derived table. With confirmedOnly, only mnTable is read; otherwise,
     * published aux rows are kept only for children with no edit-table row, and all editMnTable
     * rows are appended with union all. An edited child is therefore checked by its edit rows
     * alone, and one whose edit row is marked deleted has no edit aux rows, so it drops out.
     */
    private void appendSql(IRdmSqlBuilder b, boolean confirmedOnly) {
        b.append("(select ");
        appendColumns(b, "c");
        b.append(" from ").append(mnTable.getPhysicalTable()).append(" c ");
        if (!confirmedOnly) {
            b.append(" left join ").append(childTable.getEditTable().getPhysicalTable()).append(" e on e.");
            b.append(childTable.getGpkColumn()).append(" = c.").append(childTable.getGpkColumn());
            b.append(" where e.").append(childTable.getGpkColumn()).append(" is null union all select ");
            appendColumns(b, "e");
            b.append(" from ").append(editMnTable.getPhysicalTable()).append(" e ");
        }
        b.append(") ");
    }

    /**
     * Writes the aliased column list: gids, key, unique-key copies, then the child's date columns
     * when present.
     */
    private void appendColumns(IRdmSqlBuilder b, String alias) {
        b.append(alias).append(".").append(mnGidsColumn).append(",");
        b.append(alias).append(".");
        b.append(mnPrimaryKeyColumn);
        for (IRdmTableNaturalColumn c : mnUkColumns) {
            b.append(",");
            b.append(alias).append(".");
            b.append(c);
        }
        if (childBusinessDates != null) {
            b.append(",");
            b.append(alias).append(".");
            b.append(childBusinessDates.getFromColumn());
            b.append(",");
            b.append(alias).append(".");
            b.append(childBusinessDates.getToColumn());
        }
    }

    /**
     * Clears child validations recorded under the "mn" key, the same key setChildrenValidations
     * writes with.
     */
    @Override
    public void clearChildrenValidations(IRdmTransaction tran) {
        childTableSpi.clearValidationsByIds(tran, "mn", null, null).execute();
    }

    /**
     * Records messages for one child under the "mn" key, against the serialized column's name.
     */
    @Override
    public void setChildrenValidations(IRdmTransaction tran, Long id, String messages) {
        childTableSpi.setValidations(tran, id, "mn", serializedColumn.getName(), messages, false, true);
    }

    /**
     * Selects the serialized value and key of this user's edit rows whose gids column is still
     * null. The "e" prefix exposes the edit table's variables as $eeditTable$, $epk$ and
     * $eusernameColumn$, next to serializedColumn and gidsColumn.
     */
    @Override
    public IRdmSelect createUpdateableRowsSelect(IRdmTransaction tran, CaseCapableString username) {
        IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("e", childTable.getEditTable(), "serializedColumn", serializedColumn,
                "gidsColumn", gidsColumn));
        b.at("select e.$serializedColumn$,e.$epk$ from $eeditTable$ e where e.$eusernameColumn$ = ? and e.$gidsColumn$ is null ");
        IRdmSelect select = tran.createSelect(b, new IRdmTableNaturalColumn[]{serializedColumn, childTable.getGpkColumn()}, null);
        // Binds the username to the one ? in the template, typed like the child's username column.
        select.createDirectSqlFilter().setValue(1, username, childTable.getUsernameColumn().getType());
        return select;
    }

    /**
     * Prepared update of the child's edit table: the first parameter is the new gids value, and
     * the second is the primary key as written by appendPk.
     */
    @Override
    public IRdmPreparedExecute createEditUpdate(IRdmTransaction tran) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("update ").append(childTable.getEditTable().getPhysicalTable()).append(" set ").append(gidsColumn).append(" = ? where ");
        childTable.appendPk(b).append(" = ? ");
        return tran.createPreparedExecute(b, 5000);
    }

    /**
     * Template-variable provider for one aux table, adding $table$ for the table itself and
     * $mnPrimaryKeyColumn$ for its key copy, both used by deleteAuxTable's SQL.
     */
    private class PhysicalTable extends RdmPhysicalTableVariablesProvider {

        PhysicalTable(IRdmPersistenceLayer.IRdmPhysicalTable t) {
            super(t);
            // mnPrimaryKeyColumn is read from the enclosing instance only here, at construction,
            // so later changes to the field are not seen by this provider.
            addVariables("table", this, "mnPrimaryKeyColumn", mnPrimaryKeyColumn);
        }

    }
}
