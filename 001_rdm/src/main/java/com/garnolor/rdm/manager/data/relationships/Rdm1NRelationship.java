/*
 * Models one one-to-many link between a parent table and a child table. A list of child columns
 * mirrors the same number of parent columns, and a generated foreign-key column on the child holds
 * the parent's group id. After construction, init must be called to obtain the persistence SPI
 * that the SQL-building, validation and update methods use. Validation runs three queries and
 * merges per-row messages into one container keyed by child table name. The queries find children
 * whose parent is missing or deleted, children with an empty fk but filled natural columns, and
 * children whose natural values disagree with the joined parent. The stored variants then replace
 * earlier "fk" validations for the same scope. Other methods resolve the fk id from natural
 * values, push parent edits down to child rows, look up parent rows through filters, and append
 * join conditions for other query builders.
 */
package com.garnolor.rdm.manager.data.relationships;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.Value;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmLookupType;
import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.manager.config.RdmFilterConfig;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.IRdmDefaultValueContext;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmBulkOperationSelector;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmEditRowMessenger;
import com.garnolor.rdm.manager.data.RdmNaturalColumnsValuesContainer;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.RdmRowResultSet;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmStorageExpressionOperator;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageType;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultRowsContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultTablesRowsContainer;
import com.garnolor.rdm.manager.persistence.IRdm1NRelationshipSpi;
import com.garnolor.rdm.manager.persistence.IRdmBusinessDatesSpi;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi;
import com.garnolor.rdm.manager.persistence.IRdmPersistenceFactory;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The constructor gives each child column a back reference to its relationship, so the columns can
 * reach it later.
 */
public class Rdm1NRelationship {

    /**
     * Both flags are written into the SQL case expression built in
     * createValidateChildKeysByParents and read back by the stateful validator. Zero means the
     * parent version's business interval intersects the child's.
     */
    private static final int INTERSECTED = 0;
    private static final int NOT_INTERSECTED = 1;

    /**
     * Parallel with parentColumns: the child value at index i must equal the parent value at the
     * same index. The constructor asserts that both arrays are non-empty and equal in length, so
     * index 0 is always valid.
     */
    private final RdmColumn[] childColumns;
    private final RdmColumn[] parentColumns;
    /**
     * Child column storing the parent's group generated id. A null here with filled natural
     * columns is reported by validateEmptyGgids and is what the updateChildRows... methods fill
     * in.
     */
    private final IRdmTableNaturalColumn fkGgidColumn;
    /**
     * Read only when a caller asks for the hidden value (RdmGidValue) or passes fkHidden=true to
     * the join helpers.
     */
    private final IRdmTableNaturalColumn hiddenFkGgidColumn;
    private final String name;
    private final String label;

    private final RdmPhysicalDescriptionsForEntity childPhTable;
    private final RdmPhysicalDescriptionsForEntity parentPhTable;
    /**
     * Null until init runs; every SQL builder that goes through relSpi needs init to have been
     * called first.
     */
    private IRdm1NRelationshipSpi relSpi;
    private final RdmLookupType lookupType;
    private final RdmTable parentTable;
    /**
     * Optional extra native SQL condition on the parent. When present, the bulk fk update
     * reselects each child row, and parent lookups add it as a native expression whose
     * placeholders are bound to child column values.
     */
    private String filterNativeSql;
    private final RdmTable childTable;
    /**
     * Parent filter that carries only the configured default ordering. It is passed into every
     * createParentFilter call so that parent lookups share that ordering.
     */
    private RdmTableFilter defaultOrderFilter;
    /**
     * Cached result of computeDefaultValue; findDefaultParentRow returns null at once when it is
     * false.
     */
    private final boolean hasDefaultValue;

    private final IRdmServerMessages<RdmMessageTO> messages;

    /**
     * Validates the column arrays before storing them, links each child column back to this
     * relationship, and derives the order filter, native SQL and default-value flag. The SPI is
     * not created here; see init.
     */
    public Rdm1NRelationship(String name,
                             String label,
                             RdmColumn[] childColumns,
                             RdmColumn[] parentColumns,
                             IRdmTableNaturalColumn fkGeneratedColumn,
                             IRdmTableNaturalColumn hiddenFkNaturalGeneratedColumn,
                             RdmPhysicalDescriptionsForEntity parentPhTable,
                             RdmTable parentTable,
                             RdmPhysicalDescriptionsForEntity childPhTable,
                             RdmTable childTable,
                             RdmLookupType lookupType,
                             RdmFilterConfig filterConfig,
                             RdmEntityConfig.RdmColumnOrderConfig[] defaultOrderColumns,
                             IRdmServerMessages<RdmMessageTO> messages) {
        this.name = name;
        this.label = label;
        this.parentPhTable = parentPhTable;
        this.parentTable = parentTable;
        this.childPhTable = childPhTable;
        this.childTable = childTable;
        this.lookupType = lookupType;

        // A null or empty child array, or a parent array of a different length, fails here before
        // any field that depends on the pairing is set.
        AssertUtil.assertTrue(childColumns != null && childColumns.length > 0, "Validation error.");
        AssertUtil.assertTrue(parentColumns != null && parentColumns.length == childColumns.length, "Validation error.");

        this.childColumns = childColumns;
        this.parentColumns = parentColumns;
        this.fkGgidColumn = fkGeneratedColumn;
        this.hiddenFkGgidColumn = hiddenFkNaturalGeneratedColumn;
        for (RdmColumn cc : childColumns) {
            cc.setRelationship(this);
        }

        //order by
        this.defaultOrderFilter = parentTable.createFilter(null);
        // The filter comes from the parent table because it is later merged into parent lookups,
        // not child ones.
        defaultOrderFilter.addConfigOrders(defaultOrderColumns);

        this.filterNativeSql = filterConfig != null ? filterConfig.getNativeSql() : null;

        // Must stay after the childColumns assignment above, since computeDefaultValue iterates
        // that field.
        this.hasDefaultValue = computeDefaultValue();
        this.messages = messages;
    }

    /**
     * True as soon as one child column declares a default value, and false when none does.
     */
    private boolean computeDefaultValue() {
        for (RdmColumn c : childColumns) {
            if (c.hasDefaultValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the SPI bound to both physical descriptions and the fk column; call it once after
     * construction and before any validation, update or join method.
     */
    public void init(IRdmPersistenceFactory persistenceFactory) {
        this.relSpi = persistenceFactory.create1NRelationshipSpi(parentPhTable, childPhTable, fkGgidColumn);
    }

    /**
     * Snapshot of the fk values of one child row. The hidden value is read only when requested and
     * stays null otherwise.
     */
    public class RdmGidValue {

        private final Long ggid;
        private final Long hiddenGgid;

        public RdmGidValue(IRdmRow r, boolean getHiddenValue) {
            this.ggid = r.getLong(Rdm1NRelationship.this.fkGgidColumn);
            this.hiddenGgid = getHiddenValue ? r.getLong(Rdm1NRelationship.this.hiddenFkGgidColumn) : null;
        }

        public Long getGgid() {
            return ggid;
        }

        public Long getHiddenGgid() {
            return hiddenGgid;
        }
    }

    /**
     * Inner-class factory; the value reads this relationship's fk columns from the given row.
     */
    public RdmGidValue createGidValue(IRdmRow r, boolean getHiddenValue) {
        return new RdmGidValue(r, getHiddenValue);
    }

    public IRdmTableNaturalColumn getFkGgidColumn() {
        return fkGgidColumn;
    }

    /**
     * Taken from the first parent column; the constructor's assertion guarantees that element
     * exists.
     */
    public String getParentTableName() {
        return parentColumns[0].getTableName();
    }

    public String getParentTableLabel() {
        return parentColumns[0].getTable().getLabel();
    }

    /**
     * Converts child columns to their natural columns in relationship order, so element i pairs
     * with parent column i.
     */
    public List<IRdmTableNaturalColumn> getChildColumns() {
        List<IRdmTableNaturalColumn> columns = new ArrayList<>();

        for (RdmColumn childColumn : childColumns) {
            columns.add(childColumn.asNaturalColumn());
        }
        return columns;
    }

    /**
     * Each pair joins the parent and child column at the same index, in declaration order.
     */
    public Collection<IRdmColumn.RdmParentChildColumnPair> getParentChildColumns() {
        final Collection<IRdmColumn.RdmParentChildColumnPair> pairs = new ArrayList<IRdmColumn.RdmParentChildColumnPair>();
        for (int i = 0; i < parentColumns.length; i++) {
            pairs.add(new IRdmColumn.RdmParentChildColumnPair(parentColumns[i], childColumns[i]));
        }
        return pairs;
    }

    /**
     * The name and label arrays keep index order, so getChildColumnNames()[i] corresponds to
     * getParentColumnNames()[i].
     */
    public String[] getChildColumnNames() {
        String[] childColumnNames = new String[childColumns.length];
        for (int i = 0; i < childColumnNames.length; i++) {
            childColumnNames[i] = childColumns[i].getName();
        }
        return childColumnNames;
    }

    public String[] getChildColumnsLabels() {
        String[] childColumnLabels = new String[childColumns.length];
        for (int i = 0; i < childColumns.length; i++) {
            childColumnLabels[i] = childColumns[i].getLabel();
        }
        return childColumnLabels;
    }

    public String[] getParentColumnNames() {
        String[] parentColumnNames = new String[parentColumns.length];
        for (int i = 0; i < parentColumnNames.length; i++) {
            parentColumnNames[i] = parentColumns[i].getName();
        }
        return parentColumnNames;
    }

    public String[] getParentColumnsLabels() {
        String[] parentColumnLabels = new String[parentColumns.length];
        for (int i = 0; i < parentColumns.length; i++) {
            parentColumnLabels[i] = parentColumns[i].getLabel();
        }
        return parentColumnLabels;
    }

    public String getChildTableName() {
        return childColumns[0].getTableName();
    }

    public String getChildTableLabel() {
        return childColumns[0].getTable().getLabel();
    }

    public RdmColumnType getFkGeneratedType() {
        return fkGgidColumn.getType();
    }

    public IRdmTableNaturalColumn getHiddenFkGgidColumn() {
        return hiddenFkGgidColumn;
    }

    public String getName() {
        return name;
    }

    /**
     * Reports every child row whose fk is null while at least one natural child column is filled,
     * meaning values point at a parent but no parent id was resolved. Each child column of the
     * relationship gets the message, and the result is merged per child gpk into the child table's
     * container.
     */
    private void validateEmptyGgids(final IRdmTransaction tran, boolean confirmedOnly, final RdmValidationResultTablesRowsContainer validateResults, Long childGpk, final Long parentGgid, IRdmAuxiliaryGpksTableHandle childGpksAuxTable, IRdmAuxiliaryGpksTableHandle parentGpksTable) {
        Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();

        // The SQL builder fills parameters, and the same collection is passed to createSelect so
        // placeholder values reach the query. Only the child gpk column is selected.
        final IRdmSelect select = tran.createSelect(createEmptyGgidsSql(confirmedOnly, childGpk, parentGgid, childGpksAuxTable, parentGpksTable, tran, parameters),
                new IRdmTableNaturalColumn[]{childPhTable.getGpkColumn()}, null, parameters);
        RdmValidationResultRowsContainer idsResults = ensureResults(validateResults);
        IRdmSelect.IRdmResultSet rs = null;
        IRdmRow r;
        try {
            // Rows are streamed. The finally block closes the result set even if building a
            // message throws.
            rs = select.selectBig();
            while ((r = rs.next()) != null) {
                RdmValidationResultContainer vcr;
                vcr = new RdmValidationResultContainer(childPhTable.getGpk(r));
                for (RdmColumn cc : childColumns) {
                    vcr.addColumnMessage(cc.getName(), messages.relationshipNoParentRowIsJoined(), RdmValidationColumnMessageType.SERVER);
                }
                idsResults.merge(vcr);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Reports child rows whose fk joins a parent but whose natural column values do not all equal
     * that parent's values. It uses the same streaming and closing pattern as validateEmptyGgids,
     * with a different message.
     */
    private void validateNaturalKeyNames(final IRdmTransaction tran, boolean confirmedOnly, final RdmValidationResultTablesRowsContainer validateResults, Long childGpk, final Long parentGgid, IRdmAuxiliaryGpksTableHandle childGpksAuxTable, IRdmAuxiliaryGpksTableHandle parentGpksTable) {
        Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
        final IRdmSelect select = tran.createSelect(createNaturalKeyNamesSql(confirmedOnly, childGpk, parentGgid, childGpksAuxTable, parentGpksTable, tran, parameters),
                new IRdmTableNaturalColumn[]{childPhTable.getGpkColumn()}, null, parameters);
        RdmValidationResultRowsContainer idsResults = ensureResults(validateResults);
        IRdmSelect.IRdmResultSet rs = null;
        IRdmRow r;
        try {
            rs = select.selectBig();
            while ((r = rs.next()) != null) {
                RdmValidationResultContainer vcr;
                vcr = new RdmValidationResultContainer(childPhTable.getGpk(r));
                for (RdmColumn cc : childColumns) {
                    vcr.addColumnMessage(cc.getName(), messages.relationshipInconsistentChildParentValues(), RdmValidationColumnMessageType.SERVER);
                }
                idsResults.merge(vcr);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Produces SQL of the form "select c.<pk> from <child source> c where <fk> is null and (c.a is
     * not null or c.b is not null )". With one child column the or-list has a single term.
     */
    private IRdmSqlBuilder createEmptyGgidsSql(boolean confirmedOnly, Long childGpk, final Long parentGid, IRdmAuxiliaryGpksTableHandle childGpksTable, IRdmAuxiliaryGpksTableHandle parentGpksTable, IRdmTransaction tran, Collection<IRdmSelect.RdmSelectParameter> parameters) {
        final IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("select ");

        b.append(" c.");
        childPhTable.appendPk(b);
        b.append(" from ");

        // Child source from the SPI; any placeholders it adds go into parameters, in text order.
        relSpi.appendChildToSql(b, confirmedOnly, parameters, childGpk, null, null);
        b.append(" c where ");

        b.append(fkGgidColumn);
        b.append(" is null");
        b.append(" and ").append("(");
        GwtIterableUtils.appendJoinArray(b, childColumns, " or ", new GwtIterableUtils.IRdmItemAppender<RdmColumn, IRdmSqlBuilder>() {
            // Appends one "is not null" term per child column; appendJoinArray puts " or " between
            // terms.
            @Override
            public void append(IRdmSqlBuilder b, RdmColumn c) {
                b.append("c.").append(c.asNaturalColumn()).append(" is not null ");
            }
        });
        b.append(")");
        return b;
    }

    /**
     * Joins each child to its parent and keeps rows where none of three groups holds: all natural
     * pairs equal, all child values null, or all parent values null. Example: a child (X,1) joined
     * to a parent (X,2) fails the first group and has no all-null side, so it is returned. A child
     * (null,null) matches the second group and is skipped.
     */
    private IRdmSqlBuilder createNaturalKeyNamesSql(boolean confirmedOnly, Long childGpk, final Long parentGid, IRdmAuxiliaryGpksTableHandle childGpksTable, IRdmAuxiliaryGpksTableHandle parentGpksTable, IRdmTransaction tran, Collection<IRdmSelect.RdmSelectParameter> parameters) {
        final IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("select ");
        relSpi.appendSelectUseHashHint(b, "c", "p", "ids");
        b.append(" c.");
        childPhTable.appendPk(b);
        b.append(" from ");

        relSpi.appendChildToSql(b, confirmedOnly, parameters, childGpk, null, null);

        b.append(" c inner join ");
        relSpi.appendParentToSql(b, confirmedOnly, false, parameters);
        b.append(" p on ");
        // Child and parent sources come from the SPI; the join condition between aliases p and c
        // is also produced by the SPI.
        relSpi.appendJoinCondition(b, "p", "c", true);

        // Either aux table, when given, narrows the checked rows to the ids it lists via an inner
        // join.
        appendChildIdsFilterJoin(b, childGpksTable, null);
        appendParentIdsFilterJoin(b, parentGpksTable);

        b.append(" where not ( ");

        b.append("(");
        for (int i = 0; i < childColumns.length; i++) {
            if (i > 0) {
                b.append(" and ");
            }
            IRdmTableNaturalColumn cn = childColumns[i].asNaturalColumn();
            IRdmTableNaturalColumn pn = parentColumns[i].asNaturalColumn();
            b.append("c.").append(cn).append(" = ").append("p.").append(pn);
        }
        b.append(") or (");

        for (int i = 0; i < childColumns.length; i++) {
            if (i > 0) {
                b.append(" and ");
            }
            IRdmTableNaturalColumn cn = childColumns[i].asNaturalColumn();
            b.append(" c.").append(cn).append(" is null ");
        }
        b.append(") or (");

        for (int i = 0; i < childColumns.length; i++) {
            if (i > 0) {
                b.append(" and ");
            }
            IRdmTableNaturalColumn pn = parentColumns[i].asNaturalColumn();
            b.append(" p.").append(pn).append(" is null ");
        }
        b.append(")");

        b.append(" )");

        // Restricts to one parent group id. The value is added to parameters after the ones the
        // SPI appended, matching the order of '?' in the text.
        if (parentGid != null) {
            b.append(" and ").append("p.");
            parentPhTable.appendGPk(b).append(" = ? ");
            parameters.add(new IRdmSelect.RdmSelectParameter(parentPhTable.getGpkColumn().getType(), parentGid));
        }
        return b;
    }

    /**
     * Consumes the rows of the children-key query in select order. potentialErrorRow is called per
     * row with the previous row's child gpk, and finish is called once after the last row so
     * buffered state can be flushed.
     */
    private interface IChildrenKeysValidator {
        void potentialErrorRow(RdmValidationResultRowsContainer idsResults, Long childGeneratedPk, Long prevChildGeneratedPkOut, IRdmRow r, Long childFkGid);

        void finish(RdmValidationResultRowsContainer idsResults, Long prevChildGeneratedPk);
    }

    /**
     * The flag is true when the parent has business dates. In that case the query returns every
     * child/parent-version pair ordered by child gpk, and a stateful validator aggregates them per
     * child. Otherwise the query's where clause already keeps only faulty rows, so each row is
     * reported directly.
     */
    private IChildrenKeysValidator createChildrenKeysValidator(final IRdmTableNaturalColumn parentGpkColumn, final IRdmTableNaturalColumn intersectedColumn, boolean useInnerJoin) {
        if (useInnerJoin) {
            return new IChildrenKeysValidator() {
                // Per-child state, valid for the child gpk currently being read and cleared by
                // resetChildGpk whenever the gpk changes.
                private boolean parentRowNotFound = true;
                private boolean intersectedWithDeleted = false;
                private final Collection<Interval> deleteIntersectedIntervals = new ArrayList<Interval>();

                {
                    // Initialiser puts the state in its per-child starting values before the first
                    // row arrives.
                    resetChildGpk();
                }

                // Flushes the last child, which no following row would otherwise trigger.
                @Override
                public void finish(RdmValidationResultRowsContainer idsResults, Long prevChildGeneratedPk) {
                    switchedToNextRow(idsResults, prevChildGeneratedPk);
                }

                @Override
                public void potentialErrorRow(RdmValidationResultRowsContainer idsResults, Long childGeneratedPk, Long prevChildGeneratedPk, IRdmRow r, Long childFkGid) {
                    // Relies on rows arriving grouped by child gpk, which registerOrderColumn
                    // ensures. Example: for rows with gpks 5,5,7 the first row of 7 flushes child
                    // 5 and resets state before 7's row is evaluated.
                    boolean switchedToNextGpk = prevChildGeneratedPk != null && !childGeneratedPk.equals(prevChildGeneratedPk);
                    if (switchedToNextGpk) {
                        switchedToNextRow(idsResults, prevChildGeneratedPk);
                        resetChildGpk();
                    }

                    // The delete flag counts only when the value read equals BigInteger 1, and
                    // intersection only when it equals the Integer INTERSECTED, because
                    // Number.equals also compares the class.
                    Number deletedInt = r.getNumber(parentPhTable.getDeleteColumn());
                    Number intersectedInt = r.getNumber(intersectedColumn);
                    Long parentGpk = r.getLong(parentGpkColumn);

                    // Cleared once any row for this child has a matched parent gpk from the left
                    // join, or when the child fk is null. Example: fk 10 with no parent match on
                    // every row leaves it true and yields the non-existing-parent message.
                    if (parentRowNotFound && (parentGpk != null || childFkGid == null)) {
                        parentRowNotFound = false;
                    }
                    boolean deleted = deletedInt != null && deletedInt.equals(BigInteger.valueOf(1L));
                    boolean intersected = intersectedInt != null && intersectedInt.equals(Rdm1NRelationship.INTERSECTED);
                    Date parentFromDate = r.getDatetime(parentPhTable.getBusinessFromColumn());
                    Date parentToDate = r.getDatetime(parentPhTable.getBusinessToColumn());
                    // A parent version is a border one when it starts at the table's from-infinity
                    // or ends at its to-infinity.
                    boolean isParentBorder = ObjectUtils.objectsEqual(parentPhTable.getFromInfinity(), parentFromDate) || ObjectUtils.objectsEqual(parentPhTable.getToInfinity(), parentToDate);
                    // When the child table has no business dates, a deleted border version of the
                    // parent is ignored rather than reported.
                    boolean ignoreParentDeletedBorder = !childPhTable.hasBusinessDates() && isParentBorder;
                    // Remembers each deleted parent version that overlaps the child, so its
                    // interval can be listed in the message.
                    if (intersected && deleted && !ignoreParentDeletedBorder) {
                        intersectedWithDeleted = true;
                        deleteIntersectedIntervals.add(new Interval(parentFromDate, parentToDate));
                    }
                }

                // A null previous gpk means no row was read, so there is nothing to report. A
                // missing parent takes precedence over the deleted-intersection message; at most
                // one of the two is added.
                private void switchedToNextRow(RdmValidationResultRowsContainer idsResults, Long prevChildGeneratedPk) {
                    if (prevChildGeneratedPk == null) {
                        return;
                    }
                    RdmValidationResultContainer vcr = new RdmValidationResultContainer(prevChildGeneratedPk);
                    if (parentRowNotFound) {
                        for (RdmColumn cc : childColumns) {
                            vcr.addColumnMessage(cc.getName(), messages.relationshipRowWithNonExistingParent(), RdmValidationColumnMessageType.SERVER);
                        }
                        idsResults.merge(vcr);
                    }
                    else if (intersectedWithDeleted) {
                        for (RdmColumn cc : childColumns) {
                            vcr.addColumnMessage(cc.getName(), messages.relationshipChildRowWithExistingParentIntersectsNotCoveringInterval(Interval.toString(deleteIntersectedIntervals)), RdmValidationColumnMessageType.SERVER);
                        }
                        idsResults.merge(vcr);
                    }
                }

                private void resetChildGpk() {
                    parentRowNotFound = true;
                    intersectedWithDeleted = false;
                    deleteIntersectedIntervals.clear();
                }


            };
        } else {
            // Every row the filtered query returns is already an error, so it is reported at once
            // and finish has nothing left to flush.
            return new IChildrenKeysValidator() {
                @Override
                public void potentialErrorRow(RdmValidationResultRowsContainer idsResults, Long childGeneratedPk, Long prevChildGeneratedPkOut, IRdmRow r, Long childFkGid) {
                    RdmValidationResultContainer vcr = new RdmValidationResultContainer(childGeneratedPk);
                    for (RdmColumn cc : childColumns) {
                        vcr.addColumnMessage(cc.getName(), messages.relationshipRowWithNonExistingParent(), RdmValidationColumnMessageType.SERVER);
                    }
                    idsResults.merge(vcr);
                }

                @Override
                public void finish(RdmValidationResultRowsContainer idsResults, Long prevChildGeneratedPk) {
                }


            };
        }
    }

    /**
     * Parent business interval used only in messages. Each interval is printed half-open as
     * "<from, to)", with null ends shown as -Inf or +Inf.
     */
    private static class Interval {

        private final Date from;
        private final Date to;

        Interval(Date from, Date to) {
            this.from = from;
            this.to = to;
        }

        /**
         * A null or empty collection gives an empty string; otherwise items are joined with ", ".
         */
        public static String toString(Collection<Interval> intervals) {
            StringBuilder b = new StringBuilder();
            if (intervals != null) {
                GwtIterableUtils.appendJoinCollection(b, intervals, ", ", new GwtIterableUtils.IRdmItemToString<Interval>() {
                    @Override
                    public void append(StringBuilder b, Interval i) {
                        b.append("<").append(Interval.dateToStr(i.from, true)).append(", ").append(Interval.dateToStr(i.to, false)).append(")");
                    }
                });
            }
            return b.toString();
        }

        private static String dateToStr(Date d, boolean from) {
            // Dates are formatted by DateUtil.formatUsDate. For a null date the side decides the
            // text: "-Inf" for from, "+Inf" for to.
            return d != null ? DateUtil.formatUsDate(d) : from ? "-Inf" : "+Inf";
        }
    }

    /**
     * Keeps a built select together with the validator that matches its columns. The validator
     * reads the generated parent gpk and intersection aliases that only that builder knows.
     */
    private static class CreateValidateChildKeysMessenger {


        private final IRdmStatements.IRdmSqlSelectBuilder selectBuilder;
        private final IChildrenKeysValidator validator;

        CreateValidateChildKeysMessenger(IChildrenKeysValidator validator, IRdmStatements.IRdmSqlSelectBuilder selectBuilder) {
            this.validator = validator;
            this.selectBuilder = selectBuilder;
        }
    }

    /**
     * Streams the query through a row processor. The one-element array keeps the previous child
     * gpk, because the anonymous processor can only capture effectively final locals. The finish
     * call after streaming flushes the last child.
     */
    private void validateChildrenKeys(final IRdmTransaction tran, boolean confirmedOnly, final RdmValidationResultTablesRowsContainer validateResults, final Long childGpk, Long parentGgid, IRdmAuxiliaryGpksTableHandle childIdsTable, IRdmAuxiliaryGpksTableHandle parentIdsTable) {
        final CreateValidateChildKeysMessenger messenger = createValidateChildKeysByParents(confirmedOnly, parentIdsTable, tran, parentGgid, childGpk, childIdsTable);
        final IRdmSelect select = tran.createSelect(messenger.selectBuilder);
        RdmValidationResultRowsContainer idsResults = ensureResults(validateResults);

        final IChildrenKeysValidator childrenKeysValidator = messenger.validator;
        final Long[] prevChildGeneratedPkOut = new Long[1];
        select.selectBig(new IRdmSelect.IRdmSelectRowProcessor() {
            @Override
            public boolean process(IRdmRow r) {
                Long childGeneratedPk = childPhTable.getGpk(r);
                childrenKeysValidator.potentialErrorRow(idsResults, childGeneratedPk, prevChildGeneratedPkOut[0], r, r.getLong(fkGgidColumn));
                prevChildGeneratedPkOut[0] = childGeneratedPk;
                return true;
            }
        });
        childrenKeysValidator.finish(idsResults, prevChildGeneratedPkOut[0]);
    }

    /**
     * Builds the children-key query in one of two shapes. If the parent has business dates, it
     * selects the delete flag, parent gpk, an intersection flag and both tables' dates, has no
     * where clause and orders by child gpk. Otherwise it left-joins and filters to missing or
     * deleted parents with a non-null fk.
     */
    private CreateValidateChildKeysMessenger createValidateChildKeysByParents(boolean confirmedOnly, IRdmAuxiliaryGpksTableHandle parentIdsTable, IRdmTransaction tran, Long parentGgid, Long childGpk, IRdmAuxiliaryGpksTableHandle childIdsTable) {
        IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
        b.registerColumn(childPhTable.getGpkColumn());

        IRdmTableNaturalColumn parentGpkColumn = null;
        b.append("select c.").append(childPhTable.getGpkColumn());

        // The divided shape is chosen whenever the parent has business dates; its flag value also
        // selects the validator and the join-condition mode.
        boolean useDividedLeftJoinCondition = parentPhTable.hasBusinessDates();

        IRdmTableNaturalColumn intersectedColumn = null;
        if (useDividedLeftJoinCondition) {

            b.append(",p.").append(b.registerColumn(parentPhTable.getDeleteColumn()));
            // generateNonExistingColumns yields names not yet used in the builder. That lets the
            // parent gpk be read separately from the child gpk selected above.
            parentGpkColumn = b.registerColumn(b.generateNonExistingColumns("pgpk", parentPhTable.getGpkColumn().getType())[0]);
            b.append(",p.").append(parentPhTable.getGpkColumn()).append(" as ").append(parentGpkColumn);

            b.append(", ");
            // When the child also has dates, the SPI decides per row whether the two intervals
            // intersect. Without child dates every pair is marked intersected.
            intersectedColumn = b.registerColumn(b.generateNonExistingColumns("ints", RdmColumnType.INTEGER)[0]);
            if (childPhTable.hasBusinessDates()) {
                b.append(" case when ");
                relSpi.appendIntersectsIntervals(b, "p", "c");
                b.append(" then ").append(Rdm1NRelationship.INTERSECTED).append(" else ").append(" ").append(Rdm1NRelationship.NOT_INTERSECTED).append(" end ");
            } else {
                b.append(Rdm1NRelationship.INTERSECTED);
            }
            b.append(" as ").append(intersectedColumn);
        }
        if (parentPhTable.hasBusinessDates()) {
            b.append(",p.").append(b.registerColumn(parentPhTable.getBusinessFromColumn()));
            b.append(",p.").append(b.registerColumn(parentPhTable.getBusinessToColumn()));
        }
        if (childPhTable.hasBusinessDates()) {
            // Child business dates get generated aliases so they do not clash with the parent date
            // columns selected just before.
            IRdmTableNaturalColumn[] generatedChildBdColumns = b.generateNonExistingColumns("f", childPhTable.getBusinessFromColumn().getType(), "t", childPhTable.getBusinessToColumn().getType());
            b.append(",c.").append(childPhTable.getBusinessFromColumn()).append(" as ").append(b.registerColumn(generatedChildBdColumns[0]));
            b.append(",c.").append(childPhTable.getBusinessToColumn()).append(" as ").append(b.registerColumn(generatedChildBdColumns[1]));
        }

        // The fk is selected so validators can tell a null fk from a missing parent.
        b.append(",c.").append(b.registerColumn(fkGgidColumn));
        b.append(" from ");

        // The fk column and parent group id are handed to the SPI with the child source; its
        // parameters go into the builder's own list.
        relSpi.appendChildToSql(b, confirmedOnly, b.getParameters(), childGpk, fkGgidColumn, parentGgid);

        b.append(" c ");
        b.append(" left ");
        b.append(" join ");
        relSpi.appendParentToSql(b, confirmedOnly, true, b.getParameters());

        b.append(" p on ");
        // The last argument is true only for the non-divided shape; in the divided shape the SPI
        // gets false.
        relSpi.appendJoinCondition(b, "p", "c", !useDividedLeftJoinCondition);

        // Limits to children whose fk is among the parent ids in the aux table. distinct keeps a
        // repeated id from duplicating child rows.
        if (parentIdsTable != null) {
            b.append(" inner join ");
            b.append("(select distinct ").append(parentIdsTable.getGgidColumn()).append(" as ").append(parentIdsTable.getGgidColumn());
            b.append(" from ").append(parentIdsTable).append(") ids on ids.").append(parentIdsTable.getGgidColumn()).append(" = c.").append(fkGgidColumn);
        }

        appendChildIdsFilterJoin(b, childIdsTable, b.getParameters());


        // Only the non-divided shape filters in SQL; the divided shape evaluates all rows in the
        // stateful validator.
        if (!useDividedLeftJoinCondition) {
            appendValidateChildKeysCondition(b);

        }

        if (useDividedLeftJoinCondition) {
            // Required ordering for the stateful validator's gpk-change detection.
            b.registerOrderColumn(childPhTable.getGpkColumn());
        }

        return new CreateValidateChildKeysMessenger(
                createChildrenKeysValidator(parentGpkColumn, intersectedColumn, useDividedLeftJoinCondition),
                b);
    }

    /**
     * Appends "where (p.<pk> is null or p.<delete> = 1) and c.<fk> is not null". Children with a
     * null fk are left to validateEmptyGgids.
     */
    private void appendValidateChildKeysCondition(IRdmSqlBuilder b) {
        b.append(" where ");
        b.append("(");
        //parent does not exist
        b.append("p.");
        parentPhTable.appendPk(b).append(" is null");
        b.append(" or ");
        //parent is deleted
        b.append("p.").append(parentPhTable.getDeleteColumn()).append(" = ").append(1);
        b.append(")");

        b.append(" and ").append("c.").append(fkGgidColumn).append(" is not null");
    }

    /**
     * Runs all three checks for one child (childGpk is passed through as given) into the caller's
     * container, without storing anything.
     */
    public void validateByChildId(final IRdmTransaction tran, Long childGpk, RdmValidationResultTablesRowsContainer validateResults, boolean confirmedOnly) {
        validate(tran, validateResults, confirmedOnly, childGpk, null, null, null);
    }

    /**
     * The three checks share one container, merged per child gpk, so a row can carry messages from
     * several checks. All receive the same scope arguments.
     */
    private void validate(IRdmTransaction tran, RdmValidationResultTablesRowsContainer validateResults, boolean confirmedOnly, Long childGpk, Long parentGgid, IRdmAuxiliaryGpksTableHandle childIdsTable, IRdmAuxiliaryGpksTableHandle parentIdsTable) {
        validateChildrenKeys(tran, confirmedOnly, validateResults, childGpk, parentGgid, childIdsTable, parentIdsTable);
        validateEmptyGgids(tran, confirmedOnly, validateResults, childGpk, parentGgid, childIdsTable, parentIdsTable);
        validateNaturalKeyNames(tran, confirmedOnly, validateResults, childGpk, parentGgid, childIdsTable, parentIdsTable);
    }

    /**
     * Revalidates only the children of parents listed in the aux table, and only when the parent's
     * key values or business dates changed. A null old or new provider counts as a change.
     */
    public void validateChildrenOfParentRowsAndStore(IRdmTransaction tran, IRdmNaturalColumnsValuesProvider newValues, IRdmNaturalColumnsValuesProvider oldValues, IRdmAuxiliaryGpksTableHandle parentGpksAuxTable) {
        if (changedParentValues(newValues, oldValues)) {
            validateAndStore(tran, null, null, null, parentGpksAuxTable);
        }
    }

    /**
     * Same as above, scoped to a single parent group id.
     */
    public void validateChildrenOfParentRowAndStore(IRdmTransaction tran, Long parentGgid, IRdmNaturalColumnsValuesProvider newValues, IRdmNaturalColumnsValuesProvider oldValues) {
        if (changedParentValues(newValues, oldValues)) {
            validateAndStore(tran, null, parentGgid, null, null);
        }
    }

    /**
     * With every scope argument null, both validation and clearing run unscoped through the SPI.
     */
    public void validateAndStore(IRdmTransaction tran) {
        validateAndStore(tran, null, null, null, null);
    }

    /**
     * Skipped unless the child's fk, business dates or natural values changed.
     */
    public void validateChildRowAndStore(IRdmTransaction tran, Long childGpk, IRdmNaturalColumnsValuesProvider newValues, IRdmNaturalColumnsValuesProvider oldValues) {
        if (changedChildValues(newValues, oldValues)) {
            validateChosenChildrenAndStore(tran, childGpk, null);
        }
    }

    public void validateChosenChildrenAndStore(IRdmTransaction tran, Long childGpk, IRdmAuxiliaryGpksTableHandle childIdsTable) {
        validateAndStore(tran, childGpk, null, childIdsTable, null);
    }

    /**
     * Always validates with confirmedOnly=false, then replaces stored messages for the same scope.
     */
    private void validateAndStore(IRdmTransaction tran, Long childGpk, Long parentGgid, IRdmAuxiliaryGpksTableHandle childIdsTable, IRdmAuxiliaryGpksTableHandle parentIdsTable) {
        RdmValidationResultTablesRowsContainer validateResults = new RdmValidationResultTablesRowsContainer();
        validate(tran, validateResults, false, childGpk, parentGgid, childIdsTable, parentIdsTable);
        storeValidations(tran, childGpk, validateResults, parentGgid, childIdsTable, parentIdsTable);
    }

    /**
     * Old messages are cleared before writing, so a child that is now valid loses its earlier "fk"
     * messages for this relationship. Each remaining result is serialized and stored under kind
     * "fk" and the relationship name.
     */
    private void storeValidations(final IRdmTransaction tran, final Long childGpk, final RdmValidationResultTablesRowsContainer validateResults, final Long parentGgid, final IRdmAuxiliaryGpksTableHandle childIdsTable, final IRdmAuxiliaryGpksTableHandle parentIdsTable) {
        clearChildrenValidations(tran, childGpk, parentGgid, childIdsTable, parentIdsTable);
        // The validators called ensureResults for the child table, so this container is present
        // even when no row failed.
        RdmValidationResultRowsContainer idsResults = validateResults.getRowsValidations(childTable.getName());
        idsResults.visit((id, result) -> {
            RdmValidationResultBean b = result.create();
            childTable.setValidations(tran, id, "fk", name, b.serialize());
        });
    }

    /**
     * The clearing scope mirrors the validation scope so messages outside it survive. The child
     * aux table comes first, then a single child id when no parent scope is given, and otherwise
     * the parent id or parent aux table.
     */
    private void clearChildrenValidations(IRdmTransaction tran, Long childGpk, Long parentGgid, IRdmAuxiliaryGpksTableHandle childGpksAuxTable, IRdmAuxiliaryGpksTableHandle parentIdsTable) {
        IRdmExecute delete;
        if (childGpksAuxTable != null) {
            // The name is wrapped in a singleton set for the SPI; a null name is passed as null.
            delete = relSpi.clearChildValidationsByIds(tran, "fk", name == null ? null : Collections.singleton(name), childGpksAuxTable);
        } else if (parentIdsTable == null && parentGgid == null) {
            delete = relSpi.clearChildValidationsById(tran, "fk", name == null ? null : Collections.singleton(name), childGpk);
        }
        else  {
            delete = relSpi.clearChildValidationsByParentIds(tran, "fk", name, parentGgid, fkGgidColumn, parentIdsTable);
        }
        // Executes the chosen delete statement inside the caller's transaction.
        delete.execute();
    }

    /**
     * Results for this relationship are always grouped under the child table's name.
     */
    private RdmValidationResultRowsContainer ensureResults(RdmValidationResultTablesRowsContainer validateResults) {
        return validateResults.ensureResults(childTable.getName());
    }


    /**
     * Joins the aux table on its gpk column to the parent pk, aliased "ids".
     */
    private void appendParentIdsFilterJoin(IRdmSqlBuilder b, IRdmAuxiliaryGpksTableHandle parentIdsTable) {
        if (parentIdsTable != null) {
            b.append(" inner join ").append(parentIdsTable).append(" ids on ids.").append(parentIdsTable.getGpkColumn()).append(" = ").append("p.");
            parentPhTable.appendPk(b);
        }
    }

    /**
     * Joins the aux table on its gpk column to the child pk, aliased "ids".
     */
    private void appendChildIdsFilterJoin(IRdmSqlBuilder b, IRdmAuxiliaryGpksTableHandle childIdsTable, Collection<IRdmSelect.RdmSelectParameter> parameters) {
        if (childIdsTable != null) {
            b.append(" inner join ").append(childIdsTable).append(" ids on ids.").append(childIdsTable.getGpkColumn()).append(" = ").append("c.");
            childPhTable.appendPk(b);
        }
    }


    public boolean hasNativeSql() {
        return filterNativeSql != null;
    }

    /**
     * Links child rows that have an empty fk and natural values equal to the given parent values.
     * Without native SQL it runs one update: for two columns, "update T set fk = ? where fk is
     * null and a = ? and b = ?" with values (parentGId, pa, pb). The parent values fill the
     * child-column placeholders in index order.
     */
    public void updateChildRowsWithoutGeneratedPkRef(IRdmTransaction tran, Long parentGId, IRdmNaturalColumnsValuesProvider column2Values) {
        if (filterNativeSql == null) {
            IRdmExecute update = tran.createExecute(createUpdateChildRowsSql(tran));
            int i = 1;
            update.setValue(i++, parentGId, getFkGgidColumn().getType());
            for (RdmColumn cn : parentColumns) {
                Object cv = cn.getValue(column2Values);
                update.setValue(i, cv, cn.getType());
                i++;
            }
            update.execute();
        } else {
            /*
             * we do not generate native sql into entity record select statement so we need reselect again
             * for every entity record and call update
             */

            IRdmSelect childSelect = tran.createSelect(createChildSelectForUpdate(tran), childPhTable.getColumns(), null);
            // The same where clause without the fk placeholder, so binding starts at index 1. Each
            // child row found is then checked against the native parent condition one by one.
            RdmFilterDefinition filter = childSelect.getFilter();
            int i = 1;
            for (RdmColumn cn : parentColumns) {
                Object cv = cn.getValue(column2Values);
                filter.setValue(i, cv, cn.getType());
                i++;
            }

            IRdmSelect.IRdmResultSet rs = childSelect.selectBig();
            try {
                IRdmRow r;
                while ((r = rs.next()) != null) {

                    // Updates only when a parent with this id also satisfies the native SQL for
                    // this child's values.
                    if (existsParentRecord(tran, parentGId, r)) {
                        IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("", childPhTable.getEditTable(), "fk", fkGgidColumn));
                        // Template variables come from the combined provider built above. The
                        // child gpk is bound with the fk column's type.
                        IRdmExecute update = tran.createExecute(b.at("update $editTable$ set $fk$ = ? where $pk$ = ? "));
                        update.setValue(1, parentGId, getFkGeneratedType());
                        update.setValue(2, childPhTable.getGpk(r), getFkGeneratedType());
                        update.execute();
                    } /* else invalid reference to parent does not exist*/
                }
            } finally {
                rs.close();
            }
        }
    }

    /**
     * Counts rows in the parent edit table with the given group id. With native SQL it also adds
     * that expression, binding each placeholder to the value of the same-named child column in the
     * row; unknown names bind a null value and type.
     */
    private boolean existsParentRecord(final IRdmTransaction tran, Long parentGId, IRdmRow childRow) {

        final IRdmSelect selectParent = tran.createSelect(
                tran.createSqlBuilder(parentPhTable.getEditTable()).at("select * from $editTable$"),
                new IRdmTableNaturalColumn[]{parentPhTable.getGpkColumn()}, null);

        final RdmFilterDefinition filter = selectParent.createFilter();

        final RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");

        andOp.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(parentPhTable.getGgidColumn()),
                filter.createLiteralExpression(parentGId, parentPhTable.getGgidColumn().getType())));

        if (filterNativeSql != null) {
            RdmFilterDefinition.IRdmNativeExpression nsql = createRelationshipNativeExpression(filter);
            for (String ph : nsql.getPlaceHolders()) {
                final RdmColumn childColumn = childTable.getColumn(ph);
                Object value = childColumn != null ? childRow.getValue(childColumn.asNaturalColumn()) : null;
                RdmColumnType type = childColumn != null ? childColumn.getType() : null;
                nsql.addExpression(ph, filter.createLiteralExpression(value, type));
            }
            andOp.addExpression(nsql);
        }
        filter.setRootExpression(andOp);
        return selectParent.count() > 0;

    }


    /**
     * Selects all child columns so existsParentRecord can read any placeholder column.
     */
    private IRdmSqlBuilder createChildSelectForUpdate(IRdmTransaction tran) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("select c.* ").append(" from ").append(childPhTable.getEditTable().getPhysicalTable()).append(" c where ");
        appendUpdateChildWhereClause(b, "c");
        return b;
    }

    /**
     * Builds the single bulk update used when no native SQL is configured; fk is parameter 1.
     */
    private IRdmSqlBuilder createUpdateChildRowsSql(IRdmTransaction tran) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("update ").append(childPhTable.getEditTable().getPhysicalTable()).append(" set ").append(getFkGgidColumn());
        b.append(" = ?").append(" where ");
        appendUpdateChildWhereClause(b, null);
        return b;
    }

    /**
     * Appends "fk is null" and then one "col = ?" per child column, optionally alias-prefixed. The
     * fk test keeps already linked rows untouched.
     */
    private void appendUpdateChildWhereClause(IRdmSqlBuilder b, String tableAlias) {

        if (tableAlias != null) {
            b.append(tableAlias).append(".");
        }

        b.append(fkGgidColumn).append(" is null");


        for (RdmColumn cn : childColumns) {
            b.append(" and ");

            if (tableAlias != null) {
                b.append(tableAlias).append(".");
            }

            b.append(cn.asNaturalColumn()).append(" = ? ");
        }
    }

    /**
     * Bulk variant: the SPI builds one statement over all child rows from both natural column
     * lists and the session's username, then runs it immediately.
     */
    public void updateChildRowsWithoutGeneratedPkRef(IRdmTransaction tran, RdmSession session) {
        /*
         * update for all records with invalid reference to parent
         */

        relSpi.createUpdateChildRowsWithoutGeneratedPkRef(tran, session.getUsername(), getChildNaturalColumns(), getParentNaturalColumns(), fkGgidColumn).execute();
    }


    private List<IRdmTableNaturalColumn> getParentNaturalColumns() {
        return getNaturalColumns(parentColumns);
    }

    private List<IRdmTableNaturalColumn> getChildNaturalColumns() {
        return getNaturalColumns(childColumns);
    }

    /**
     * Keeps array order so the child and parent lists stay index-aligned.
     */
    private List<IRdmTableNaturalColumn> getNaturalColumns(RdmColumn[] columns) {
        List<IRdmTableNaturalColumn> cols = new ArrayList<IRdmTableNaturalColumn>();
        for (RdmColumn c : columns) {
            cols.add(c.asNaturalColumn());
        }
        return cols;
    }

    /**
     * Resolves one child's parent id from its natural values and writes it into the fk. The lookup
     * key is the list of natural values plus any native placeholder values, and the cache is
     * shared across calls. Example: values [EU, 3] miss the cache, the parent select finds group
     * id 42, the key is cached, and the child gets fk = 42.
     */
    public void updateChildRowWithoutGeneratedPkRef(IRdmTransaction tran, long childId, IRdmNaturalColumnsValuesProvider naturalColumnValues, Map<Object, Long> foreignKeyToGIdCache) {

        // The key is built from child column values in order and compared by List.equals in the
        // cache map.
        List<Object> key = Arrays.stream(childColumns).map(c -> c.getValue(naturalColumnValues)).collect(Collectors.toList());
        IRdmSelect selectParent = tran.createSelect(
                createSelectParentSql(tran),
                new IRdmTableNaturalColumn[]{parentPhTable.getGgidColumn()}, null);


        // Limits the parent lookup to one row.
        RdmFilterDefinition filter = selectParent.createFilter(0, 1);
        RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
        // Each parent column must equal the child's value at the same index, typed by the parent
        // column.
        for (int i = 0; i < parentColumns.length; i++) {
            RdmColumn pc = parentColumns[i];
            RdmColumn cc = childColumns[i];
            Object v = cc.getValue(naturalColumnValues);
            andOp.addExpression(filter.createBinaryOperator("=",
                    filter.createColumnExpression(pc.asNaturalColumn()), filter.createLiteralExpression(v, pc.getType())));
        }

        if (filterNativeSql != null) {
            // Placeholder values are appended to the key too, so children that differ only in
            // native-SQL inputs are cached separately.
            RdmFilterDefinition.IRdmNativeExpression nsql = createRelationshipNativeExpression(filter);
            for (String ph : nsql.getPlaceHolders()) {
                final RdmColumn childColumn = childTable.getColumn(ph);
                Object v = childColumn != null ? childColumn.getValue(naturalColumnValues) : null;
                RdmColumnType type = childColumn != null ? childColumn.getType() : null;
                key.add(v);
                // A missing value or unknown column binds an SQL null expression instead of a
                // typed literal.
                if (v != null && type != null) {
                    nsql.addExpression(ph, filter.createLiteralExpression(v, type));
                } else {
                    nsql.addExpression(ph, filter.createNullExpression());
                }
            }
            andOp.addExpression(nsql);
        }

        // The cache is checked after the filter is built, because building the native expression
        // also completes the key.
        Long parentGId = foreignKeyToGIdCache.get(key);
        if (parentGId == null) {
            filter.setRootExpression(andOp);
            List<IRdmRow> rows = selectParent.select();
            // No matching parent leaves the child unchanged and caches nothing, so the same key
            // queries again next time.
            if (rows.size() == 0) {
                return;
            }
            IRdmRow row = rows.get(0);
            // The first row's group id is the one used and cached.
            parentGId = parentPhTable.getGId(row);
            //TODO cache only if all columns are NN or only in case of native sql
            foreignKeyToGIdCache.put(key, parentGId);
        }
        // The update targets the edit table by child pk; the fk type is used for the id and the
        // gpk type for the child id.
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("update ").append(childPhTable.getEditTable().getPhysicalTable()).append(" set ").append(fkGgidColumn).append(" = ? where ");
        childPhTable.appendPk(b).append(" = ? ");
        IRdmExecute updateFkId = tran.createExecute(b);
        updateFkId.setValue(1, parentGId, fkGgidColumn.getType());
        updateFkId.setValue(2, childId, childPhTable.getGpkColumn().getType());
        updateFkId.execute();
    }

    private RdmFilterDefinition.IRdmNativeExpression createRelationshipNativeExpression(RdmFilterDefinition filter) {
        return filter.createNativeExpression(filterNativeSql, parentTable, false);
    }

    /**
     * Lists the column placeholders used in the native SQL, or an empty set when none is
     * configured.
     */
    public Collection<String> getAffectingColumnNames() {
        if (filterNativeSql == null) {
            return Collections.<String>emptySet();
        } else {
            return RdmFilterDefinition.usedColumnsPlaceHoldersInNativeExpression(filterNativeSql, parentTable, false);
        }
    }

    /**
     * Parent source from the SPI with confirmedOnly=false and no parameter collection, aliased
     * "a".
     */
    private IRdmSqlBuilder createSelectParentSql(IRdmTransaction tran) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("select * from ");
        relSpi.appendParentToSql(b, false, false, null);
        b.append(" a ");
        return b;
    }


    @Override
    public String toString() {
        return "pt:" + parentTable.getName() + " ct:" + childTable.getName();
    }

    public RdmLookupType getLookupType() {
        return lookupType;
    }

    /**
     * Looks up the parent implied by the child columns' default values. It returns null when no
     * column has a default, or when a column with a default already has a non-null computed value.
     * Otherwise it uses the first parent matching an equality on each non-null default.
     */
    public Long findDefaultParentRow(IRdmTransaction tran, Map<RdmColumn, RdmSaveField> computedAttrs, final RdmSession session, IRdmDefaultValueContext ctx) {

        if (!hasDefaultValue) {
            return null;
        }
        //parent filter is a conjunction of equalities
        for (RdmColumn c : childColumns) {
            // An explicit computed value on a defaulted column wins, so no default parent is
            // chosen.
            RdmSaveField attr = getAttr(computedAttrs, c);
            if (attr != null && attr.getValue() != null && c.getDefaultValue(ctx) != null) {
                return null;
            }
        }
        RdmTableFilter parentFilter = null;
        for (RdmColumn c : childColumns) {
            Object attr = c.getDefaultValue(ctx);
            if (attr != null) {
                parentFilter = ensureParentFilter(parentFilter);
                parentFilter.addAndCondition(getParentColumnName(c.getName()), RdmStorageExpressionOperator.EQ, Value.of(attr));
            }
        }
        if (parentFilter == null) {
            return null;
        }
        return findParentRow(session, parentFilter);
    }

    /**
     * Reads at most one parent row through the parent table with a read-only selection, and
     * returns its group id or null.
     */
    private Long findParentRow(final RdmSession session, RdmTableFilter parentFilter) {
        long[] outCount = new long[1];
        final RdmRowResultSet parentRows = parentTable.findRows(0, 1, parentFilter, RdmRowSelectionInfo.readOnlyEditSI(), outCount, null, session);
        if (parentRows != null && parentRows.getRows().size() > 0) {
            return parentRows.getRows().get(0).getGgid();
        }
        return null;
    }

    /**
     * Values are keyed by child column name. Null values are skipped, and when every value is null
     * no lookup runs and null is returned.
     */
    public Long findParentRow(IRdmTransaction tran, Map<String, Object> values, final RdmSession session) {
        //parent filter is a conjunction of equalities
        RdmTableFilter parentFilter = null;
        for (RdmColumn c : childColumns) {
            Object attr = values.get(c.getName());
            if (attr != null) {
                parentFilter = ensureParentFilter(parentFilter);
                parentFilter.addAndCondition(getParentColumnName(c.getName()), RdmStorageExpressionOperator.EQ, Value.of(attr));
            }
        }
        if (parentFilter == null) {
            return null;
        }
        return findParentRow(session, parentFilter);
    }

    /**
     * Keeps child save fields consistent on one parent id. Per column, a default field's fk is
     * preferred over a computed one, and a later column overrides an earlier one. That id is then
     * copied onto every field present. Without one, the default parent row is looked up and copied
     * the same way.
     */
    public void setDefaultValues(Map<RdmColumn, RdmSaveField> computedAttrs, Map<RdmColumn, RdmSaveField> defaultAttrs, IRdmTransaction tran, final RdmSession session, IRdmDefaultValueContext ctx) {
        Long gid = null;
        for (RdmColumn cc : childColumns) {
            RdmSaveField da = defaultAttrs.get(cc);
            RdmSaveField ca = computedAttrs.get(cc);
            if (da != null && da.getFkGgid() != null) {
                gid = da.getFkGgid();
            } else if (ca != null && ca.getFkGgid() != null) {
                gid = ca.getFkGgid();
            }
        }
        if (gid != null) {
            for (RdmColumn cc : childColumns) {
                RdmSaveField da = defaultAttrs.get(cc);
                RdmSaveField ca = computedAttrs.get(cc);
                if (da != null) {
                    da.setFkGgid(gid);
                }
                if (ca != null) {
                    ca.setFkGgid(gid);
                }
            }
            return;
        }
        gid = findDefaultParentRow(tran, computedAttrs, session, ctx);
        if (gid != null) {
            for (RdmColumn cc : childColumns) {
                RdmSaveField da = defaultAttrs.get(cc);
                RdmSaveField ca = computedAttrs.get(cc);
                if (da != null) {
                    da.setFkGgid(gid);
                }
                if (ca != null) {
                    ca.setFkGgid(gid);
                }
            }
        }

    }

    private RdmSaveField getAttr(Map<RdmColumn, RdmSaveField> attrs, RdmColumn c) {
        if (attrs != null) {
            return attrs.get(c);
        }
        return null;
    }

    /**
     * Lazily creates the filter, already wrapped by createParentFilter so ordering and native SQL
     * apply; later calls just return it.
     */
    private RdmTableFilter ensureParentFilter(RdmTableFilter parentFilter) {
        if (parentFilter == null) {
            return createParentFilter(parentTable.createFilter(null), null);
        } else {
            return parentFilter;
        }
    }

    /**
     * Both findParentRows variants add the relationship's parent filter, built from the caller's
     * filter and the child's field values, before querying the parent table.
     */
    public RdmRowResultSet findParentRows(IRdmTransaction tran, int offset, int count, RdmTableFilter filter, RdmRowSelectionInfo si, long[] outCount, RdmSecurityFilter securityFilter, final RdmSession session, Map<String, RdmSaveField> childFields) {
        RdmTableFilter lFilter = createParentFilter(filter, childFields);
        return parentTable.findRows(tran, offset, count, lFilter, si, outCount, securityFilter, session);
    }

    public RdmRowResultSet findParentRows(int offset, int count, RdmTableFilter filter, RdmRowSelectionInfo si, long[] outCount, RdmSecurityFilter securityFilter, final RdmSession session, Map<String, RdmSaveField> childFields) {
        RdmTableFilter lFilter = createParentFilter(filter, childFields);
        return parentTable.findRows(offset, count, lFilter, si, outCount, securityFilter, session);
    }

    /**
     * Label search on the parent table, using the same relationship-aware filter.
     */
    public List<RdmRow> getRowLabeled(RdmSecurityFilter securityFilter, final RdmSession session, String query, int limit, long[] outCount, RdmTableFilter filter, Map<String, RdmSaveField> childFields) {
        RdmTableFilter lFilter = createParentFilter(filter, childFields);
        return parentTable.getRowLabeled(securityFilter, session, query, limit, outCount, lFilter);
    }

    /**
     * Combines the caller's filter, child values, default ordering and native SQL on the parent
     * table's side.
     */
    private RdmTableFilter createParentFilter(RdmTableFilter filter, Map<String, RdmSaveField> childFields) {
        return parentTable.createParentFilter(filter, childFields, defaultOrderFilter, filterNativeSql, childTable);
    }


    public String getLabel() {
        return label;
    }

    public IRdmTableNaturalColumn getParentTableGroupGeneratedPk() {
        return parentTable.getGeneratedGroupPkName();
    }


    /**
     * Deletes the child rows whose fk references the rows in the aux table, recursing through the
     * child table's own relationships.
     */
    public void deleteChildRows(IRdmTransaction tran, RdmSession session, IRdmSecurityFilterProvider securityFilterProvider, IRdmAuxiliaryGpksTableHandle auxTable, IRdmManagerSpi.IRdmBulkOperationsTableSpiBatch bulkBatch, RdmOperationChangingTablesResult result) {
        childTable.deleteRowsRecursively(tran, session, securityFilterProvider, auxTable, fkGgidColumn, bulkBatch, result);
    }

    /**
     * Depth-first walk over child relationships. The visited set stops at a relationship already
     * seen, so cyclic relationship graphs terminate.
     */
    public void collectChildTables(final Set<RdmTable> tables, final Set<Rdm1NRelationship> visitedRels) {
        if (visitedRels.contains(this)) {
            return;
        }
        visitedRels.add(this);
        tables.add(childTable);
        childTable.get1NChildRelationships().runForAll(new Rdm1NRelationships.IRdm1NRelationshipsRunner() {
            @Override
            public Void run(Rdm1NRelationship childRel) throws RuntimeException {
                childRel.collectChildTables(tables, visitedRels);
                return null;
            }
        });
    }

    /**
     * New and previous parent values keyed by natural column. editedColumns are the child columns
     * of the relationship passed in; null means edits are not restricted to particular columns.
     */
    public static class ParentChangeDescription {

        private final Map<IRdmTableNaturalColumn, Object> newParentParameters;
        private final RdmColumn[] editedColumns;
        private final Map<IRdmTableNaturalColumn, Object> prevParentParameters;

        public ParentChangeDescription(Map<IRdmTableNaturalColumn, Object> newParentParameters, Map<IRdmTableNaturalColumn, Object> parentPrevParameters, Rdm1NRelationship parentRelation) {
            this.newParentParameters = newParentParameters;
            this.prevParentParameters = parentPrevParameters;
            this.editedColumns = parentRelation == null ? null : parentRelation.childColumns;
        }

        /**
         * True when there is no restriction or any given parent column is among the edited
         * columns.
         */
        public boolean canChangeChildRow(RdmColumn[] parentColumns) {
            if (editedColumns == null){
                return true;
            }
            for (RdmColumn parentColumn : parentColumns) {
                if (GwtIterableUtils.contains(editedColumns, parentColumn, RdmColumn.class)) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Pushes new parent key values into that parent's child rows, selected by fk = gid. Only child
     * columns the security filter contains are written. It returns false when editing is not
     * permitted or nothing relevant changed, and true otherwise, even if no column was written.
     */
    public boolean editChildTableRows(IRdmTransaction tran, Long gid, ParentChangeDescription parentChangeDescription, IRdmSecurityFilterProvider securityFilterProvider, RdmSession session, RdmEditRowMessenger m, IRdmManagerSpi.IRdmBulkOperationsTableSpiBatch bulkBatch, IRdmProgressMonitor monitoring) {

        RdmSecurityFilter securityFilter = securityFilterProvider.getSecurityFilter(childTable);
        if (!mayEditChildren(parentChangeDescription, securityFilterProvider, securityFilter)) {
            return false;
        }
        RdmColumn[] editedChildColumns = getEditedChildColumns(securityFilter);
        if (editedChildColumns.length > 0) {
            RdmTableFilter filter = childTable.createFilter(null);
            filter.addAndCondition(fkGgidColumn, RdmStorageExpressionOperator.EQ, Value.of(gid));

            childTable.bulkEditRows(tran, editedChildColumns,
                    convertParentToChildParameters(editedChildColumns,
                            parentChangeDescription.newParentParameters,
                            gid), new RdmBulkOperationSelector(filter, securityFilter, null, childTable), session, m, bulkBatch, null);
        }
        return true;
    }


    public boolean mayEditChildren(ParentChangeDescription parentChangeDescription, IRdmSecurityFilterProvider securityFilterProvider) {
        RdmSecurityFilter securityFilter = securityFilterProvider.getSecurityFilter(childTable);
        return mayEditChildren(parentChangeDescription, securityFilterProvider, securityFilter);
    }

    /**
     * A null security filter, or no edit right on the child table, refuses the edit before any
     * value comparison.
     */
    private boolean mayEditChildren(ParentChangeDescription parentChangeDescription, IRdmSecurityFilterProvider securityFilterProvider, RdmSecurityFilter securityFilter) {
        if (securityFilter == null || !securityFilterProvider.canEdit(childTable)) {
            return false;
        }
        return changedParentValues(parentChangeDescription);
    }

    /**
     * Keeps relationship order among the columns the security filter includes.
     */
    private RdmColumn[] getEditedChildColumns(RdmSecurityFilter securityFilter) {
        List<RdmColumn> editedChildColumns = new ArrayList<>();
        for (RdmColumn childCol : childColumns) {
            if (securityFilter.contains(childCol.getName())) {
                editedChildColumns.add(childCol);
            }
        }
        return editedChildColumns.toArray(new RdmColumn[0]);
    }

    /**
     * Maps each child natural column to the new value of its paired parent column. Parent columns
     * absent from the new values are skipped, so those children keep their values.
     */
    public Map<IRdmTableNaturalColumn, Object> convertParentToChildParameters(ParentChangeDescription parentChangeDescription) {
        RdmColumn[] editedParentColumns = getParentColumnsToChildColumns(childColumns);

        Map<IRdmTableNaturalColumn, Object> childParameters = new HashMap<>();
        for (int i = 0; i < childColumns.length; i++) {
            RdmColumn parentCol = editedParentColumns[i];
            RdmColumn childCol = childColumns[i];
            IRdmTableNaturalColumn parentColNaturalColumn = parentCol.asNaturalColumn();
            if (parentChangeDescription.newParentParameters.containsKey(parentColNaturalColumn)) {
                childParameters.put(childCol.asNaturalColumn(), parentChangeDescription.newParentParameters.get(parentColNaturalColumn));
            }
        }
        return childParameters;
    }

    /**
     * Same mapping for edited columns only. Each save field carries the new value and the parent
     * id as its fk.
     */
    private Map<IRdmColumn, RdmSaveField> convertParentToChildParameters(RdmColumn[] editedChildColumns, Map<IRdmTableNaturalColumn, Object> newParameters, Long parentId) {
        Map<IRdmColumn, RdmSaveField> childParameters = new HashMap<>();
        RdmColumn[] editedParentColumns = getParentColumnsToChildColumns(editedChildColumns);
        for (int i = 0; i < editedChildColumns.length; i++) {
            RdmColumn parentCol = editedParentColumns[i];
            RdmColumn childCol = editedChildColumns[i];
            IRdmTableNaturalColumn parentColNaturalColumn = parentCol.asNaturalColumn();
            if (newParameters.containsKey(parentColNaturalColumn)) {
                RdmSaveField field = new RdmSaveField(newParameters.get(parentColNaturalColumn), parentId, null);
                childParameters.put(childCol, field);
            }
        }
        return childParameters;
    }

    /**
     * Result array is index-aligned with the input array.
     */
    private RdmColumn[] getParentColumnsToChildColumns(RdmColumn[] editedChildColumns) {
        RdmColumn[] editedParentColumns = new RdmColumn[editedChildColumns.length];
        for (int i = 0; i < editedChildColumns.length; i++) {
            editedParentColumns[i] = getParentColumn(editedChildColumns[i]);
        }
        return editedParentColumns;
    }

    /**
     * Lookup by name; throws when the name is not a child column of this relationship.
     */
    public IRdmColumn getParentColumn(String childColumnName) {
        for (int i = 0; i < childColumns.length; i++) {
            if (childColumns[i].getName().equals(childColumnName)) {
                return parentColumns[i];
            }
        }
        throw new IllegalStateException("Internal error.");
    }

    /**
     * Matches by reference, not equals, and throws for a column outside this relationship.
     */
    private RdmColumn getParentColumn(RdmColumn childCol) {
        for (int i = 0; i < childColumns.length; i++) {
            if (childColumns[i] == childCol) {
                return parentColumns[i];
            }
        }
        throw new IllegalStateException("Internal error.");
    }


    /**
     * The column-restriction check runs first. The value maps are then wrapped in providers, and a
     * null map is passed on as null.
     */
    private boolean changedParentValues(ParentChangeDescription parentChangeDescription) {
        if (!parentChangeDescription.canChangeChildRow(parentColumns)) {
            return false;
        }

        Map<IRdmTableNaturalColumn, Object> prevParentParameters = parentChangeDescription.prevParentParameters;
        Map<IRdmTableNaturalColumn, Object> newParentParameters = parentChangeDescription.newParentParameters;

        return changedParentValues(newParentParameters == null ? null : new RdmNaturalColumnsValuesContainer(newParentParameters),
                prevParentParameters == null ? null : new RdmNaturalColumnsValuesContainer(prevParentParameters));

    }

    /**
     * A missing provider counts as a change. Business dates are compared next, then each parent
     * key value. Example: old (X,1) and new (X,2) differ on the second column, so the result is
     * true.
     */
    private boolean changedParentValues(IRdmNaturalColumnsValuesProvider newParameters, IRdmNaturalColumnsValuesProvider prevParameters) {

        if (newParameters == null || prevParameters == null) {
            return true;
        }

        if (parentTable.businessDatesChanged(prevParameters, newParameters)) {
            return true;
        }

        for (RdmColumn parentCol : parentColumns) {
            Object nv = parentCol.getValue(newParameters);
            Object pv = parentCol.getValue(prevParameters);
            if (!ObjectUtils.objectsEqual(nv, pv)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fk is compared first, then the child's business dates, then the natural values. Any
     * difference or missing provider returns true.
     */
    private boolean changedChildValues(IRdmNaturalColumnsValuesProvider newParameters, IRdmNaturalColumnsValuesProvider prevParameters) {

        if (newParameters == null || prevParameters == null) {
            return true;
        }

        Object nFk = newParameters.getValue(fkGgidColumn);
        Object pFk = prevParameters.getValue(fkGgidColumn);
        if (!ObjectUtils.objectsEqual(nFk, pFk)) {
            return true;
        }

        if (childTable.businessDatesChanged(prevParameters, newParameters)) {
            return true;
        }

        for (RdmColumn childCol : childColumns) {
            Object nv = newParameters.getValue(childCol.asNaturalColumn());
            Object pv = prevParameters.getValue(childCol.asNaturalColumn());
            if (!ObjectUtils.objectsEqual(nv, pv)) {
                return true;
            }
        }
        return false;
    }

    public RdmTable getChildTable() {
        return childTable;
    }

    /**
     * Returns null for a null name or a name that is not a child column.
     */
    public String getParentColumnName(String childColumnName) {
        for (int i = 0; i < childColumns.length; i++) {
            if (childColumnName != null && childColumnName.equals(childColumns[i].getName())) {
                return parentColumns[i].getName();
            }
        }
        return null;
    }

    /**
     * Compares with equals against each child column; a null argument yields false.
     */
    public boolean containsChildColumn(IRdmColumn column) {
        for (IRdmColumn childColumn : childColumns) {
            if (column != null && column.equals(childColumn)) {
                return true;
            }
        }
        return false;
    }

    public void addAndCondition(RdmTableFilter relFilter, Long parentId) {
        relFilter.addAndCondition(fkGgidColumn, RdmStorageExpressionOperator.EQ, Value.of(parentId));
    }

    public void registerFkColumn(Collection<IRdmTableNaturalColumn> columns) {
        columns.add(fkGgidColumn);
    }

    public void appendFkColumn(IRdmSqlBuilder b, String alias) {
        appendFkColumn(b, alias, false);
    }

    /**
     * Uses the hidden fk column only when hidden is requested, prefixed by the alias when one is
     * given.
     */
    private void appendFkColumn(IRdmSqlBuilder b, String alias, boolean hidden) {
        if (alias != null) {
            b.append(alias).append(".");
        }
        b.append(hidden ? hiddenFkGgidColumn : fkGgidColumn);
    }

    /**
     * Only the save field's fk id is copied; the natural values are not touched here.
     */
    public void setValues(Map<IRdmTableNaturalColumn, Object> values, RdmSaveField attr) {
        values.put(fkGgidColumn, attr.getFkGgid());
    }

    public RdmTable getParentTable() {
        return parentTable;
    }

    public void fillValues(Long fkValue, Map<IRdmTableNaturalColumn, Object> values) {
        values.put(fkGgidColumn, fkValue);
    }

    public void fillValues(Long fkValue, RdmNaturalColumnsValuesContainer values) {
        values.put(fkGgidColumn, fkValue);
    }


    /**
     * Appends only the business dates intersection part of the join condition, when both tables have
     * business dates and no business date is set.
     *
     * @return whether anything was appended
     */
    public boolean appendAdditionalJoinCondition(IRdmSqlBuilder joinCondition, IRdmBusinessDatesSpi.IRdmAlias parentAlias, IRdmBusinessDatesSpi.IRdmAlias childAlias, boolean fkHidden, boolean businessDateSet, boolean appendChildTableFromColumnBetweenParentTableBdColumns) {
        if (childPhTable.hasBusinessDates() && parentPhTable.hasBusinessDates() && !businessDateSet) {
            relSpi.appendIntersectsIntervals(joinCondition, parentAlias, childAlias);
            // The extra from-column condition is joined with "and" only on request.
            if (appendChildTableFromColumnBetweenParentTableBdColumns) {
                joinCondition.append(" and ");
                relSpi.appendChildTableFromColumnIntersectsParentTable(joinCondition, parentAlias, childAlias);
            }
            return true;
        }
        return false;
    }

    /**
     * Appends "p.<parent group pk> = c.<fk>" (or the hidden fk). When both tables have business
     * dates and no business date is fixed, it adds the SPI's interval intersection and,
     * optionally, the from-column condition.
     */
    public void appendJoinCondition(IRdmSqlBuilder joinCondition, String parentAlias, String childAlias, boolean fkHidden, boolean businessDateSet, boolean appendChildTableFromColumnBetweenParentTableBdColumns) {
        IRdmTableNaturalColumn parentKey = getParentTableGroupGeneratedPk();
        joinCondition.append(parentAlias).append(".").append(parentKey);
        joinCondition.append(" = ");
        appendFkColumn(joinCondition, childAlias, fkHidden);
        if (childPhTable.hasBusinessDates() && parentPhTable.hasBusinessDates() && !businessDateSet) {
            joinCondition.append(" and ");
            relSpi.appendIntersectsIntervals(joinCondition, parentAlias, childAlias);
            if (appendChildTableFromColumnBetweenParentTableBdColumns) {
                joinCondition.append(" and ");
                relSpi.appendChildTableFromColumnIntersectsParentTable(joinCondition, parentAlias, childAlias);
            }
        }
    }


    /**
     * One join pair: the child fk (or hidden fk) against the parent's group generated pk.
     */
    public Set<IRdmStatements.RdmJoinColumnPair> createJoinColumns(boolean fkHidden, IRdmStatements.IRdmSqlJoin prevJoin) {
        return Collections.<IRdmStatements.RdmJoinColumnPair>singleton(new IRdmStatements.RdmJoinColumnPair(prevJoin, fkHidden ? hiddenFkGgidColumn : getFkGgidColumn(), getParentTableGroupGeneratedPk()));
    }

    /**
     * A null id switches to IS_EMPTY, so children with an empty fk are selected rather than
     * compared to null.
     */
    public void addAndGgidEqualsFilterCondition(RdmTableFilter tableFilter, Long ggid) {
        RdmStorageExpressionOperator op = ggid == null ? RdmStorageExpressionOperator.IS_EMPTY : RdmStorageExpressionOperator.EQ;
        tableFilter.addAndCondition(fkGgidColumn, op, Value.of(ggid));
    }

    /**
     * A one-element array whose value is cast to Long.
     */
    public Long[] getChildGgids(IRdmNaturalColumnsValuesProvider valuesProvider) {
        return new Long[]{(Long) valuesProvider.getValue(fkGgidColumn)};
    }

    /**
     * Finds every child row (count -1) with fk = parentGgid under the security filter and collects
     * their group ids. Duplicates collapse in the set.
     */
    public Set<Long> getChildrenGgids(IRdmTransaction tran, Long parentGgid, RdmSecurityFilter securityFilter, final RdmSession session) {
        RdmTableFilter filter = new RdmTableFilter();
        filter.addAndCondition(getFkGgidColumn(), RdmStorageExpressionOperator.EQ, Value.of(parentGgid));
        long[] outCnt = new long[1];
        RdmRowResultSet rows = getChildTable().findRows(tran, 0, -1, filter, RdmRowSelectionInfo.readOnlyEditSI(), outCnt, securityFilter, session);
        Set<Long> newGgids = new HashSet<>();
        for (RdmRow row : rows.getRows()) {
            newGgids.add(row.getGgid());
        }
        return newGgids;
    }
}
