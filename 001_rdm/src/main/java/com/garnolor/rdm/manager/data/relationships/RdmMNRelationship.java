package com.garnolor.rdm.manager.data.relationships;

import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.gwt.csv.GwtCsvUtils;
import com.garnolor.mdm.shared.sql.RdmMNReferencesType;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.mn.RdmMNClientValue;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmField;
import com.garnolor.rdm.manager.data.RdmNaturalColumnsValuesContainer;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableRowSerializator;
import com.garnolor.rdm.manager.data.RdmUniqueKey;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageType;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultRowsContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultTablesRowsContainer;
import com.garnolor.rdm.manager.persistence.IRdmMNRelationshipSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.validations.RdmValidateHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Links a child table column holding serialized parent keys to the child column holding the
 * matching parent GIDs. It validates the two against each other and fills the GIDs from the names.
 */
public class RdmMNRelationship {

    //=========================================== Properties ==========================================================

    /** Metadata parent table. */
    private final RdmTable parentTable;
    /** Child natural column holding the GIDs of the referenced parent rows. */
    private final IRdmTableNaturalColumn ggidsColumn;
    /** Hidden GIDs column. */
    private final IRdmTableNaturalColumn hiddenGgidsColumn;
    /** Metadata serialized comma separated list of names from the parent table. */
    private final RdmColumn childColumn;
    /** Spi for aux tables. */
    private final IRdmMNRelationshipSpi mnRelationshipSpi;
    /** Metadata child table. */
    private final RdmTable childTable;

    private final RdmPhysicalDescriptionsForEntity parentPhysicalTable;
    private final RdmPhysicalDescriptionsForEntity childPhysicalTable;
    private final IRdmServerMessages<RdmMessageTO> serverMessages;
    private final RdmMNDomain domain;

    //=========================================== Constructor =========================================================

    /**
     * Constructor.
     * @param domain MN domain.
     * @param ggidsColumn GIDs column.
     * @param hiddenGgidsColumn Hidden GIDs column.
     * @param childTable Child table metadata.
     * @param parentTable Parent table metadata.
     * @param childPhysicalTable Child table physical metadata.
     * @param parentPhysicalTable Parent table physical metadata.
     * @param childColumn Child table reference column (containing the serialized version of the GIDs).
     * @param mnRelationshipSpi MN columns spi.
     * @param serverMessages Server messages.
     */
    public RdmMNRelationship(RdmMNDomain domain,
                             IRdmTableNaturalColumn ggidsColumn,
                             IRdmTableNaturalColumn hiddenGgidsColumn,
                             RdmTable childTable,
                             RdmTable parentTable,
                             RdmPhysicalDescriptionsForEntity childPhysicalTable,
                             RdmPhysicalDescriptionsForEntity parentPhysicalTable,
                             RdmColumn childColumn,
                             IRdmMNRelationshipSpi mnRelationshipSpi,
                             IRdmServerMessages<RdmMessageTO> serverMessages) {
        super();
        this.domain = domain;
        this.ggidsColumn = ggidsColumn;
        this.hiddenGgidsColumn = hiddenGgidsColumn;
        this.childTable = childTable;
        this.parentTable = parentTable;
        this.childPhysicalTable = childPhysicalTable;
        this.parentPhysicalTable = parentPhysicalTable;
        this.childColumn = childColumn;
        this.mnRelationshipSpi = mnRelationshipSpi;
        this.serverMessages = serverMessages;
        // The relationship is registered on the child column after all fields are assigned, so the
        // column always sees a fully set-up instance.
        childColumn.setMnRelationship(this);
    }

    //=========================================== Actions =============================================================

    /**
     * Create the aux table for MN relationships.
     */
    public void createMNAuxTable() {
        //child pointing to parent table
        Collection<IRdmTableNaturalColumn> ukColumns = new ArrayList<IRdmTableNaturalColumn>();
        // A parent primary key is required. Its key columns define the aux table's reference
        // columns, and a table without one fails with IllegalStateException.
        if (parentTable.getPrimaryKey() != null) {
            for (RdmColumn c: parentTable.getPrimaryKey().getKeyColumns()) {
                ukColumns.add(c.asNaturalColumn());
            }
            mnRelationshipSpi.createMNAuxTable(ukColumns, parentPhysicalTable.getGpkColumn());
            return;
        }
        throw new IllegalStateException("Internal error.");
    }

    /**
     * Refresh the edit aux table for MN Relationships.
     * @param tran Transaction to use.
     * @param id Id of the row being inserted or <code>null</code>.
     * @param values Data checked for validity.
     */
    public void refreshEditAuxiliaryMNTable(IRdmTransaction tran, Long id, IRdmNaturalColumnsValuesProvider values) {
        mnRelationshipSpi.refreshAuxEditTable(tran, id, values);
    }

    /**
     * Refresh the edit auxiliary MN relationship table. Fill it with the required GPKs.
     *
     * @param tran Transaction to use.
     * @param idsTable Table with required GPKs.
     */
    public void refreshEditAuxiliaryMNTable(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
        // Fills only the EDIT aux table, unlike refreshAuxTable, which uses BOTH.
        mnRelationshipSpi.refreshAuxTable(tran, idsTable, IRdmMNRelationshipSpi.RdmMNRelationshipAuxTableType.EDIT);
    }

    /**
     * Delete the aux table for MN relationships.
     * @param tran Transaction to use.
     * @param auxTable Aux table holding ids of session specific Ids.
     */
    public void deleteMNEditAuxTable(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle auxTable) {
        mnRelationshipSpi.deleteMNEditAuxTable(tran, auxTable);
    }

    public String getParentTableName() {
        return parentTable.getName();
    }

    public boolean isParentTable(String tableName) {
        // Exact, case-sensitive comparison of table names.
        return parentTable.getName().equals(tableName);
    }

    public IRdmTableNaturalColumn getGgidsColumn() {
        return ggidsColumn;
    }

    /**
     * An inner class, so it reads the enclosing relationship's GIDs and hidden GIDs columns.
     */
    public class RdmGgidsValue {

        private final RdmMNReferencesType ggids;
        private final RdmMNReferencesType hiddenGgids;

        public RdmGgidsValue(IRdmRow r, boolean getHiddenValue) {
            this.ggids = r.getMNValue(getGgidsColumn());
            // Hidden GIDs are read only on request and stay null otherwise.
            this.hiddenGgids = getHiddenValue ? r.getMNValue(getHiddenGgidsColumn()) : null;
        }

        public RdmMNReferencesType getHiddenGgids() {
            return hiddenGgids;
        }

        public RdmMNReferencesType getGgids() {
            return ggids;
        }

    }

    /**
     * Supplies the child row's business date bounds for resolving names to parent GIDs. It is
     * called only when the child table has business dates.
     */
    private interface IBDValuesProvider {
        Date getFrom();
        Date getTo();
    }

    public RdmGgidsValue createGgidsValue(IRdmRow r, boolean getHiddenValue) {
        return new RdmGgidsValue(r, getHiddenValue);
    }

    public IRdmTableNaturalColumn getHiddenGgidsColumn() {
        return hiddenGgidsColumn;
    }

    /**
     * Set values from business attribute.
     * @param values Values to set.
     * @param attr Custom field.
     */
    public void setValues(Map<IRdmTableNaturalColumn, Object> values, RdmSaveField attr) {
        // A null attribute leaves the map unchanged.
        if (attr != null) {
            values.put(ggidsColumn, attr.getMnGgids());
        }
    }

    public String[] getParentColumnNames() {
        if (parentTable.getPrimaryKey() != null) {
            return parentTable.getPrimaryKey().getColumnNames();
        }
        // Returns null, not an empty array, when the parent table has no primary key.
        return null;
    }

    /**
     * Validate the children under this mn relationship and store validations for them.
     * @param tran Transaction to use.
     */
    public void validateAndStore(IRdmTransaction tran) {

        RdmValidationResultTablesRowsContainer validateResults = new RdmValidationResultTablesRowsContainer();
        // All rows are validated here, not only confirmed ones.
        validate(tran, validateResults, false);
        storeValidations(tran, validateResults);
    }

    /**
     * Validate the mn relation rows.
     *
     * @param tran Transaction to use.
     * @param validateResults Container to store validation results in.
     * @param confirmedOnly true to validate only confirmed rows, false for all.
     */
    public void validate(IRdmTransaction tran, RdmValidationResultTablesRowsContainer validateResults, boolean confirmedOnly) {
        // Both checks merge into the same child-table container keyed by child GPK. A row failing
        // both carries both messages on the child column.
        validateChildrenKeys(tran, validateResults, confirmedOnly);
        validateChildrenNames(tran, validateResults, confirmedOnly);
    }


    /**
     * Validate the names.
     *
     * @param tran Transaction to use.
     * @param validateResults Container to store results in.
     * @param confirmedOnly Boolean indicating if only confirmed validates should be displayed.
     */
    private void validateChildrenNames(IRdmTransaction tran, RdmValidationResultTablesRowsContainer validateResults, boolean confirmedOnly) {
        IRdmSelect select = mnRelationshipSpi.createValidateChildrenNamesSelect(tran, confirmedOnly);
        RdmValidationResultRowsContainer idsResults = ensureResults(validateResults);
        mergeValidateResults(select, idsResults, (RdmMessageTO) serverMessages.relationshipInconsistentChildParentValues());
    }

    /**
     * Add the message to the child column of every row returned by the select.
     * @param select Select to process.
     * @param gpksResult Results to add to.
     * @param msg Message to use as server warning.
     */
    private void mergeValidateResults(IRdmSelect select, final RdmValidationResultRowsContainer gpksResult, final RdmMessageTO msg) {
        select.selectBig(new IRdmSelect.IRdmSelectRowProcessor() {
            @Override
            public boolean process(IRdmRow r) {
                // Results are keyed by the child row GPK, and the message is attached only to the
                // child reference column.
                RdmValidationResultContainer vcr = new RdmValidationResultContainer(childPhysicalTable.getGpk(r));
                vcr.addColumnMessage(childColumn.getName(), msg, RdmValidationColumnMessageType.SERVER);
                gpksResult.merge(vcr);
                return true;
            }
        });
    }

    /**
     * Validate child parent keys.
     * @param tran Transaction to use.
     * @param validateResults Container to fill errors into.
     * @param confirmedOnly Boolean indicating if only confirmed errors should be stored.
     */
    private void validateChildrenKeys(IRdmTransaction tran, RdmValidationResultTablesRowsContainer validateResults, boolean confirmedOnly) {
        IRdmSelect select = mnRelationshipSpi.createValidateChildrenKeysSelect(tran, confirmedOnly);
        RdmValidationResultRowsContainer gpksResult = ensureResults(validateResults);
        mergeValidateResults(select, gpksResult, (RdmMessageTO) serverMessages.relationshipRowWithNonExistingParent());
    }

    /**
     * Import/ensure results in the validateResults container.
     * @param validateResults Results to fill.
     * @return Results related to the child.
     */
    private RdmValidationResultRowsContainer ensureResults(RdmValidationResultTablesRowsContainer validateResults) {
        // Child validation results are grouped under the child table name.
        return validateResults.ensureResults(childTable.getName());
    }

    /**
     * Store validations.
     *
     * @param tran Transaction to use.
     * @param validateResults Results for validation.
     */
    private void storeValidations(IRdmTransaction tran, RdmValidationResultTablesRowsContainer validateResults) {
        // Old validations are cleared before writing the new ones. A row that no longer fails
        // therefore loses its stale messages, and a row is written only if it has a result.
        mnRelationshipSpi.clearChildrenValidations(tran);
        // validate() always called ensureResults for this child table name, so this lookup refers
        // to the container filled there.
        RdmValidationResultRowsContainer idsResults = validateResults.getRowsValidations(childTable.getName());

        idsResults.visit((gpk, result) -> {
            RdmValidationResultBean b = result.create();
            mnRelationshipSpi.setChildrenValidations(tran, gpk, b.serialize());
        });
    }

    /**
     * Refresh the MN relationship aux table for browse mode. This table should contain all GPKs of references which are currently referenced
     * by records on this relationship.
     *
     * @param tran transaction to use
     * @param idsTable table to fill aux ids into
     */
    public void refreshAuxTable(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
        // BOTH covers the browse and edit aux tables in one refresh.
        mnRelationshipSpi.refreshAuxTable(tran, idsTable, IRdmMNRelationshipSpi.RdmMNRelationshipAuxTableType.BOTH);
    }

    /**
     * Get validator for MN.
     * @return Created validator.
     */
    public IRdmRowValidator createValidator() {
        return new IRdmRowValidator() {

            @Override
            public IRdmRowValidatorResult validate(IRdmNaturalColumnsValuesProvider values, IRdmTransaction tran, RdmRowSelectionInfo.RdmViewMode mode) {
                return RdmValidateHelper.validateUsingBatchSession(values, tran, this, mode);
            }

            @Override
            public IRdmValidatorBatchSession createBatchSession(IRdmTransaction tran, RdmRowSelectionInfo.RdmViewMode mode) {
                RdmRowSelectionInfo si = new RdmRowSelectionInfo();
                si.setState(mode);
                final RdmTableRowSerializator primaryKeySerializer = parentTable.createPrimaryKeySerializer(tran, si,
                        RdmSerializerType.TXT, true, null);
                // Without a parent primary-key serializer, no row can be checked. Every row
                // instead gets the same global message naming the parent table.
                if (primaryKeySerializer == null) {
                    //create a validator returning global messages regarding the absence of primary key in the parent table
                    return new IRdmValidatorBatchSession() {

                        @Override
                        public Iterator<RdmRowData<IRdmRowValidatorResult>> validate(Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values) {
                            return RdmValidateHelper.<IRdmRowValidatorResult>constantGlobalMessageIterator(values,
                                    serverMessages.relationshipNoPrimaryKeyInParent(parentTable.getName()));
                        }
                    };
                }
                return new IRdmValidatorBatchSession() {

                    @Override
                    public Iterator<RdmRowData<IRdmRowValidatorResult>> validate(Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values) {
                        Collection<RdmRowData<IRdmRowValidatorResult>> results = new ArrayList<RdmRowData<IRdmRowValidatorResult>>();
                        //report rows whose serialized value is inconsistent with the GIDs
                        for (RdmRowData<IRdmNaturalColumnsValuesProvider> rd: values) {
                            RdmMNReferencesType mnGids = (RdmMNReferencesType) rd.getData().getValue(ggidsColumn);
                            String mnSerializedValue = (String) childColumn.getValue(rd.getData());
                            RdmMNClientValue mnValue = new RdmMNClientValue(mnGids, mnSerializedValue);
                            List<String> parsedSerializedValue = mnValue.checkConsistency();
                            // checkConsistency returns null when the serialized names disagree
                            // with the GIDs. Only such rows get an entry, so consistent rows are
                            // absent from the returned iterator.
                            if (parsedSerializedValue == null) {
                                results.add(new RdmRowData<IRdmRowValidatorResult>(rd.getId(),
                                        new IRdmRowValidatorResult() {

                                            @Override
                                            public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs,
                                                    String colName) {
                                                // The message goes only to the child reference
                                                // column. Other columns of the row receive nothing.
                                                if (colName.equals(childColumn.getName())) {
                                                    msgs.add(new RdmValidationColumnMessageBean (serverMessages.relationshipInconsistentMnValue(), RdmValidationColumnMessageType.SERVER));
                                                }
                                            }

                                            @Override
                                            public void getGlobalMsg(List<RdmMessageTO> msgs) {
                                            }

                                            @Override
                                            public boolean isValid() {
                                                // Every result produced here is for an inconsistent
                                                // row, so it is never valid.
                                                return false;
                                            }
                                        }));
                            }
                        }
                        return results.iterator();
                    }
                };
            }
        };
    }

    /**
     * Fill the GIDs of the child rows from their serialized values, store them and revalidate the updated rows.
     *
     * @param tran Transaction to use.
     * @param session Session being used.
     * @param monitoring Monitoring interface (progress monitoring).
     */
    public void updateChildRowsWithoutGids(final IRdmTransaction tran, final RdmSession session, IRdmProgressMonitor monitoring) {
        try {
            // The monitor counts one unit for the whole select. done() runs in the outer finally,
            // including the early return when the parent has no primary key.
            monitoring.start(1);
            final RdmTableRowSerializator serializer = createTableRowSerializer(tran);
            // There is no parent primary key to resolve names against, so no child row is updated.
            if (serializer == null) {
                return;
            }
            // Only rows selected for this session's user are candidates for the update.
            IRdmSelect select = mnRelationshipSpi.createUpdateableRowsSelect(tran, session.getUsername());
            // The prepared update is reused for every row. It is always finished in the finally
            // block below, even when a row processor throws.
            final IRdmPreparedExecute update = mnRelationshipSpi.createEditUpdate(tran);
            try {
                select.selectBig(new IRdmSelect.IRdmSelectRowProcessor() {

                    @Override
                    public boolean process(final IRdmRow r) {
                        String serializedValue = r.getString(childColumn.asNaturalColumn());
                        Collection<String> splitSerializedValues;
                        // A null column value, or one that cannot be split, is skipped and keeps
                        // its current GIDs. Returning true continues with the next row.
                        if (serializedValue == null || ((splitSerializedValues = GwtCsvUtils.split(serializedValue)) == null)) {
                            return true;
                        }
                        RdmMNReferencesType ggids = createGidsFromSerializedMnValue(serializer, new IBDValuesProvider() {
                            
                            @Override
                            public Date getTo() {
                                return r.getDatetime(childTable.getBusinessDates().getToColumn().asNaturalColumn());
                            }
                            
                            @Override
                            public Date getFrom() {
                                return r.getDatetime(childTable.getBusinessDates().getFromColumn().asNaturalColumn());
                            }
                        }, splitSerializedValues);
                        // A row with any unresolvable name is left untouched. The inconsistency is
                        // reported by validation instead.
                        if (ggids == null) {
                            return true;
                        }
                        // The update's placeholders are 1-based and bound in a fixed order: 1 is
                        // the new GIDs value and 2 is the child row GPK. This must match the
                        // statement built by createEditUpdate, so swapping the two setValue calls
                        // writes the wrong column.
                        int i = 1;
                        //set the ggids
                        update.setValue(i++, ggids, ggidsColumn.getType());
                        //add the row id
                        Long gpk = childPhysicalTable.getGpk(r);
                        update.setValue(i++, gpk, childPhysicalTable.getGpkColumn().getType());
                        //execute the update
                        update.execute();
                        //reload the updated row and store its validations
                        RdmNaturalColumnsValuesContainer col2Values = new RdmNaturalColumnsValuesContainer();
                        try {
                            // The row is reloaded in the same transaction after the update, so the
                            // validated values already contain the new GIDs. It is read without
                            // security checks, in read-only edit selection.
                            RdmRow row = childTable.getRowByGpkNoSecurity(gpk, RdmRowSelectionInfo.readOnlyEditSI(), true, tran, session);
                            for (RdmField f: row.getAllFields()) {
                                f.fillValues(col2Values);
                            }
                            childTable.getTableValidator().validateRowValidationsStore(col2Values, tran, gpk, true);
                        } catch (Exception e) {
                            throw new RdmSqlException(e);
                        }
                        return true;//no stopping
                    }

                });
                // Incremented once after all rows, matching start(1).
                monitoring.inc();
            } finally {
                update.finish();
            }
        } finally {
            monitoring.done();
        }
    }

    /**
     * Create a set of GIDs from the specified serialization value.
     *
     * @param serializer Value serializer.
     * @param bdValuesProvider Provider of BD values, this is used for effective data.
     * @param splitSerializedValues Provider of CSV values, may NOT be <code>null</code>.
     * @return Collection of GIDs, may be <code>null</code> if the serialization values are invalid
     */
    private RdmMNReferencesType createGidsFromSerializedMnValue(RdmTableRowSerializator serializer, IBDValuesProvider bdValuesProvider, Collection<String> splitSerializedValues) {
        RdmMNReferencesType ggids = new RdmMNReferencesType();
        for (String v: splitSerializedValues) {
            Date from;
            Date to;
            // Business dates are consulted only when the child table has them. The providers
            // dereference getBusinessDates() without a null check, so this guard keeps them from
            // being called on tables without dates. Otherwise the deserialization is unbounded,
            // with both dates null.
            if (childTable.getBusinessDates() != null) {
                from = bdValuesProvider.getFrom();
                to = bdValuesProvider.getTo();
            } else {
                from = null;
                to = null;
            }
            // The text is resolved to a parent GID within the given date bounds. A null result
            // marks the token as invalid.
            Long gid = serializer.deserialize(v, from, to, childTable.getBusinessDates());
            if (gid == null) {
                // The conversion is all or nothing. A single token that does not resolve to a
                // parent GID discards the whole list, so the row is left as it was rather than
                // given a partial set.
                return null;//invalid value
            }
            // Each token adds a one-element reference set. For example, "A,B" gives two added
            // entries, one per resolved GID. An empty token collection never enters the loop and
            // returns an empty, non-null result.
            ggids.add(new RdmMNReferencesType(Collections.singleton(gid)));
        }
        return ggids;
    }

    /**
     * Create row serializer for the specified relationship.
     *
     * @param tran Transaction to use.
     * @return Row serializer or <code>null</code> if the parent table has no primary key.
     */
    private RdmTableRowSerializator createTableRowSerializer(IRdmTransaction tran) {
        // Without a primary key the parent rows cannot be identified by text, so null is returned.
        RdmUniqueKey primaryKey = parentTable.getPrimaryKey();
        if (primaryKey == null) {
            return null;
        }
        RdmColumn[] columns = primaryKey.getColumns();
        // This is the same TXT serialization of the parent primary key that the validator uses, so
        // names are parsed consistently.
        return new RdmTableRowSerializator(tran, parentTable, columns,
                RdmRowSelectionInfo.readOnlyEditSI(), RdmSerializerType.TXT, true, null);
    }

    @Override
    public String toString() {
        return "Column '" + childColumn.getName() + "' table '" + childTable.getName()+ "'";
    }

    public void registerMNColumn(Collection<IRdmTableNaturalColumn> columns) {
        columns.add(ggidsColumn);
    }

    public void appendMNColumn(IRdmSqlBuilder b, String alias) {
        if (alias != null) {
            // With alias "c" this produces "c." before the column. A null alias gives the bare
            // column.
            b.append(alias).append('.');
        }
        b.append(ggidsColumn);
    }

    /**
     * Returns the child reference column holding the serialized names, not the GIDs column.
     */
    public IRdmTableNaturalColumn getColumn1() {
        return childColumn.asNaturalColumn();
    }

    public RdmTable getParentTable() {
        return parentTable;
    }

    public RdmTable getChildTable() {
        return childTable;
    }

    public void fillValues(RdmMNReferencesType mnGids, Map<IRdmTableNaturalColumn, Object> values) {
        // Both overloads write the given references under the GIDs column only.
        values.put(ggidsColumn, mnGids);
    }

    public void fillValues(RdmMNReferencesType mnGgids, RdmNaturalColumnsValuesContainer values) {
        values.put(ggidsColumn, mnGgids);
    }

    /**
     * Assuming that the values contain some specific entry from the relation,
     * try to find all the targets of the association and return them in this object.
     *
     * @param tran Transaction to use.
     * @param values Source map of values.
     * @param session Session to use.
     * @return Returns the GIDs of the parents or <code>null</code> if the child column has no value.
     */
    public RdmMNClientValue findParentRows(IRdmTransaction tran, final Map<String, Object> values, RdmSession session) {
        // The map is keyed by column name, and the child column value is expected to be the
        // serialized text.
        String childColumnValue = (String) values.get(childColumn.getName());
        if (childColumnValue == null) {
            return null;
        }
        RdmTableRowSerializator tableRowSerializer = createTableRowSerializer(tran);
        Collection<String> splitSerializedValues = GwtCsvUtils.split(childColumnValue);
        RdmMNReferencesType gids = (tableRowSerializer == null || splitSerializedValues == null) ? null : createGidsFromSerializedMnValue(tableRowSerializer, new IBDValuesProvider() {
            
            @Override
            public Date getTo() {
                return (Date) values.get(childTable.getBusinessDates().getToColumn().getName());
            }
            
            @Override
            public Date getFrom() {
                return (Date) values.get(childTable.getBusinessDates().getFromColumn().getName());
            }
        }, splitSerializedValues);
        // When a name does not resolve, gids is null but the original text is still kept alongside
        // it.
        RdmMNClientValue mnClientValue = new RdmMNClientValue(gids, childColumnValue);
        mnClientValue.sort();
        return mnClientValue;
    }

}
