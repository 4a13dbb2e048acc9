/*
 * Holds a group of 1:N relationships together with an optional parent table and child table, and
 * applies one operation to each relationship in turn. Nearly every public method wraps a
 * per-relationship call in a runner for runForAll, which delegates to runForAllWithReturn.
 * Iteration therefore follows the order of the collection given to the constructor. editChildren
 * recurses through the child tables' own relationship groups, using a caller-supplied multimap of
 * relationship and gid pairs to skip repeats. The update of rows without generated key references
 * handles relationships with native SQL separately, row by row.
 */
package com.garnolor.rdm.manager.data.relationships;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.IRdmDefaultValueContext;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmEditRowMessenger;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmSetOfTablesIds;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.validations.IRdmValidationContext;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultTablesRowsContainer;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class Rdm1NRelationships {

    /**
     * Callback for runForAllWithReturn: returning null means continue, and any non-null value ends
     * the loop and becomes the method's result.
     */
    public interface IRdm1NRelationshipsRunnerWithReturn<R> {
        /**
         * Clients should return a non-null value only if they wish to immediately stop the execution.
         */
        public R run(Rdm1NRelationship rel);
    }

    /**
     * Side-effect-only variant; Void admits only null, so a runner of this type can never stop the
     * loop early.
     */
    public interface IRdm1NRelationshipsRunner extends IRdm1NRelationshipsRunnerWithReturn<Void> {
        @Override
        public Void run(Rdm1NRelationship rel);
    }

    /**
     * Filled by addAll in the constructor, so later additions to or removals from the caller's
     * collection do not change this group.
     */
    private final Collection<Rdm1NRelationship> relationships = new ArrayList<>();

    /**
     * Read only by the changed-rows overload of updateChildRowsWithoutGeneratedPkRef and copied by
     * getChildSubset; when either table is null, that table's row scan is skipped.
     */
    private final RdmTable parentTable;

    private final RdmTable childTable;

    public Rdm1NRelationships (Collection<Rdm1NRelationship> relationships, RdmTable parentTable, RdmTable childTable) {
        this.parentTable = parentTable;
        this.childTable = childTable;
        this.relationships.addAll(relationships);
    }

    /**
     * Returns the first non-null result in collection order, or null when the group is empty or
     * every call returned null.
     */
    public <R> R runForAllWithReturn(final IRdm1NRelationshipsRunnerWithReturn<R> runner) {
        for (Rdm1NRelationship rel : relationships) {
            R r = runner.run(rel);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * The wrapper always returns null, so every relationship is visited.
     */
    public void runForAll(final IRdm1NRelationshipsRunner runner) {
        runForAllWithReturn(new IRdm1NRelationshipsRunner() {
            @Override
            public Void run(Rdm1NRelationship rel) {
                runner.run(rel);
                return null;
            }
        });
     }

    public void deleteChildRows(final IRdmTransaction tran, final RdmSession session, final IRdmSecurityFilterProvider securityFilterProvider,
                                final IRdmAuxiliaryGpksTableHandle auxTable, final IRdmManagerSpi.IRdmBulkOperationsTableSpiBatch bulkBatch, final RdmOperationChangingTablesResult result) {
        runForAll(new IRdm1NRelationshipsRunner() {
            @Override
            public Void run(Rdm1NRelationship rel) {
                rel.deleteChildRows(tran, session, securityFilterProvider, auxTable, bulkBatch, result);
                return null;
            }
        });
    }

    /**
     * For each relationship, edits the child rows of the parent row with this gid. When the
     * relationship reports that it edited, the method recurses into the child table's own 1:N
     * relationships for each child gid. The same visitedRelsWithGid instance travels through the
     * whole recursion; a fresh map per call would lose the record of visited pairs.
     */
    public void editChildren(
            final IRdmTransaction tran, final Long gid, final Rdm1NRelationship.ParentChangeDescription parentChangeDescription,
            final IRdmSecurityFilterProvider securityFilterProvider, final RdmSession session, final RdmEditRowMessenger m, final IRdmManagerSpi.IRdmBulkOperationsTableSpiBatch bulkBatch,
            final IRdmProgressMonitor monitoring, final MultiHashMap<Rdm1NRelationship, Long> visitedRelsWithGid) {
        runForAll(new IRdm1NRelationshipsRunner() {
            @Override
            public Void run(Rdm1NRelationship rel) {
                // Skips a pair already handled; without this, a cycle of relationships, or a child
                // reached through two paths, would be edited again and could recurse without end.
                if (visitedRelsWithGid.containsValue(rel, gid)) {
                    return null;
                }
                // Recorded before editing, so a deeper call that reaches the same pair stops at
                // the check above.
                visitedRelsWithGid.put(rel, gid);

                // Descends only when editChildTableRows returns true; false leaves deeper levels
                // untouched.
                if (rel.editChildTableRows(tran, gid, parentChangeDescription, securityFilterProvider, session, m, bulkBatch, monitoring)) {
                    editRelationChildTableRelationsChildTableRows(tran, gid, parentChangeDescription, securityFilterProvider, session, m, bulkBatch, monitoring, visitedRelsWithGid, rel);
                }
                return null;
            }

            private void editRelationChildTableRelationsChildTableRows(IRdmTransaction tran, Long gid, Rdm1NRelationship.ParentChangeDescription parentChangeDescription, IRdmSecurityFilterProvider securityFilterProvider, RdmSession session, RdmEditRowMessenger m, IRdmManagerSpi.IRdmBulkOperationsTableSpiBatch bulkBatch, IRdmProgressMonitor monitoring, MultiHashMap<Rdm1NRelationship, Long> visitedRelsWithGid, Rdm1NRelationship rel) {
                // Rebuilds the description through rel.convertParentToChildParameters, so the next
                // level is described relative to this relationship's child table rather than the
                // original parent.
                final Rdm1NRelationship.ParentChangeDescription relationParentChangeDescription = new Rdm1NRelationship.ParentChangeDescription(rel.convertParentToChildParameters(parentChangeDescription), null, rel);
                // Keeps only the child relationships whose mayEditChildren accepts the new
                // description. If the Optional is empty, no child gids are fetched. Otherwise,
                // each child gid found under the child table's security filter is passed to that
                // subset's editChildren, one level deeper.
                rel.getChildTable().get1NChildRelationships(childRel -> childRel.mayEditChildren(relationParentChangeDescription, securityFilterProvider)).ifPresent(childRels -> {
                    for (Long newGid : rel.getChildrenGgids(tran, gid, securityFilterProvider.getSecurityFilter(rel.getChildTable()), session)) {
                        childRels.editChildren(tran, newGid, relationParentChangeDescription, securityFilterProvider, session, m, bulkBatch, monitoring, visitedRelsWithGid);
                    }
                });

            }
        });
    }

    /**
     * Both sets are filled in place and shared by all relationships of the group.
     */
    public void collectChildTables(final Set<RdmTable> tables, final Set<Rdm1NRelationship> visitedRels) {
        runForAll(new IRdm1NRelationshipsRunner() {
            @Override
            public Void run(Rdm1NRelationship rel) {
                rel.collectChildTables(tables, visitedRels);
                return null;
            }
        });
    }

    /**
     * Calls every relationship, with or without native SQL; the overload that takes a changed-rows
     * table treats native SQL relationships separately.
     */
    public void updateChildRowsWithoutGeneratedPkRef(final IRdmTransaction tran, final RdmSession session) {
        runForAll(new IRdm1NRelationshipsRunner() {
            @Override
            public Void run(Rdm1NRelationship rel) {
                rel.updateChildRowsWithoutGeneratedPkRef(tran, session);
                return null;
            }
        });
    }

    /**
     * Validates the children of a single parent gid, whereas the next method takes a table of
     * parent ids.
     */
    public void validateChildrenOfParentRowAndStore(final IRdmTransaction tran, final Long parentGid,
                                                    final IRdmNaturalColumnsValuesProvider newValues, final IRdmNaturalColumnsValuesProvider oldValues) {
        runForAll(new IRdm1NRelationshipsRunner() {
            @Override
            public Void run(Rdm1NRelationship rel) {
                rel.validateChildrenOfParentRowAndStore(tran, parentGid, newValues, oldValues);
                return null;
            }
        });
    }

    public void validateChildrenOfParentRowsAndStore(final IRdmTransaction tran,
        final IRdmNaturalColumnsValuesProvider newValues, final IRdmNaturalColumnsValuesProvider oldValues,
        final IRdmAuxiliaryGpksTableHandle parentIdsTable)
    {
        runForAll(new IRdm1NRelationshipsRunner() {
            public Void run(Rdm1NRelationship rel) {
                rel.validateChildrenOfParentRowsAndStore(tran, newValues, oldValues, parentIdsTable);
                return null;
            }
        });
    }

    /**
     * Each relationship is not validated directly: it is wrapped in a Runner and handed to
     * validationContext.validate.
     */
    public void validateByChildId(final IRdmTransaction tran, final Long childId,
                                  final RdmValidationResultTablesRowsContainer validateResults,
                                  final boolean confirmedOnly, final IRdmValidationContext validationContext) {
        runForAll(new IRdm1NRelationshipsRunner() {
            @Override
            public Void run(Rdm1NRelationship rel) {
                Runner runner = new Runner(rel, childId, confirmedOnly);
                validationContext.validate(runner);
                return null;
            }
            // Local class that uses tran and validateResults from the enclosing method and keeps
            // as fields the values its equals compares.
            class Runner implements IRdmValidationContext.IRdmValidationContextRunner
            {
                private final Rdm1NRelationship rel;
                private final Long childId;
                private final boolean confirmedOnly;

                Runner(Rdm1NRelationship rel, Long childId, boolean confirmedOnly)
                {
                    this.rel = rel;
                    this.childId = childId;
                    this.confirmedOnly = confirmedOnly;
                }

                public void validate()
                {
                    rel.validateByChildId(tran, childId, validateResults, confirmedOnly);
                }

                public boolean equals(Object object)
                {
                    // instanceof is false for null, so equals(null) returns false.
                    if (!(object instanceof Runner)) {
                        return false;
                    }
                    Runner runnerRunner = (Runner) object;
                    return runnerRunner.rel.equals(rel)
                        && ObjectUtils.objectsEqual(runnerRunner.childId, childId)
                        && runnerRunner.confirmedOnly == confirmedOnly;
                }

                /**
                 * Hashes on the relationship name alone; runners that are equal under equals share
                 * a hash code when equal relationships return the same name.
                 */
                public int hashCode()
                {
                    return rel.getName().hashCode();
                }
            }
        });
    }

    /**
     * Uses the relationships' own equals through the list's contains.
     */
    public boolean contains(Rdm1NRelationship r) {
        return relationships.contains(r);
    }

    /**
     * The same two map instances are passed to every relationship in collection order.
     */
    public void setDefaultValues(final Map<RdmColumn, RdmSaveField> computedAttrs,
                                 final Map<RdmColumn, RdmSaveField> defaultAttrs,
                                 final IRdmTransaction tran,
                                 final RdmSession session,
                                 final IRdmDefaultValueContext ctx) {
        runForAll(new IRdm1NRelationshipsRunner() {
            @Override
            public Void run(Rdm1NRelationship rel) {
                rel.setDefaultValues(computedAttrs, defaultAttrs, tran, session, ctx);
                return null;
            }
        });
    }

    public void validateChosenChildrenAndStore(final IRdmTransaction tran, final Long childId, final IRdmAuxiliaryGpksTableHandle childIdsTable) {
        runForAll(new IRdm1NRelationshipsRunner() {
            @Override
            public Void run(Rdm1NRelationship rel) {
                rel.validateChosenChildrenAndStore(tran, childId, childIdsTable);
                return null;
            }
        });
    }

    public void validateChildRowAndStore(final IRdmTransaction tran, final Long childId,
                                         final IRdmNaturalColumnsValuesProvider newValues, final IRdmNaturalColumnsValuesProvider oldValues) {
        runForAll(new IRdm1NRelationshipsRunner() {
            @Override
            public Void run(Rdm1NRelationship rel) {
                rel.validateChildRowAndStore(tran, childId, newValues, oldValues);
                return null;
            }
        });
    }

    /**
     * Runs in two phases. First, every relationship without native SQL is updated through the
     * session-based overload. Then, if any relationship has native SQL, the changed rows of the
     * parent table and of the child table are read, and each native SQL relationship is applied to
     * them one row at a time.
     */
    public void updateChildRowsWithoutGeneratedPkRef(final IRdmTransaction tran, final IRdmAuxiliaryGpksTableHandle changedRowsIdsTable, final RdmSession session) {
        runForAll(new IRdm1NRelationshipsRunner() {
            @Override
            public Void run(Rdm1NRelationship rel) {
                if (!rel.hasNativeSql()) {
                    rel.updateChildRowsWithoutGeneratedPkRef(tran, session);
                }
                return null;
            }
        });
        // Skips both row scans, and any reading of the changed rows, when no relationship has
        // native SQL.
        if (existsRelWithNativeCondition()) {
            if (parentTable != null)
            {
                // Reads, read-only, the parent rows whose ids are in changedRowsIdsTable; each
                // row's getGgid and column values go to the native SQL relationships.
                RdmTable.RdmTableRowIterator<RdmTable.RdmRowValues> rowsRs = parentTable.findRows(tran, changedRowsIdsTable, null, RdmRowSelectionInfo.readOnlyEditSI());
                try {
                    // One-element array because the anonymous runner may capture only effectively
                    // final locals, while the loop replaces the current row.
                    final RdmTable.RdmRowValues[] row = new RdmTable.RdmRowValues[1];
                    while ((row[0] = rowsRs.next()) != null) {
                        runForAll(new IRdm1NRelationshipsRunner() {
                            @Override
                            public Void run(Rdm1NRelationship rel) {
                                if (rel.hasNativeSql()) {
                                    rel.updateChildRowsWithoutGeneratedPkRef(tran, row[0].getGgid(), row[0].getColumn2ValueDataValues());
                                }
                                return null;
                            }
                        });
                    }
                }
                finally {
                    // Closed in finally so the iterator is released even if a relationship throws.
                    rowsRs.close();
                }
            }
            if (childTable != null)
            {
                // Created once per call and passed to every per-row, per-relationship update, so
                // anything stored in it lasts across the rows of this scan but not across calls.
                final Map<Object, Long> foreignKeyToGIdCache = new HashMap<>();
                RdmTable.RdmTableRowIterator<RdmTable.RdmRowValues> rowsRs = childTable.findRows(tran, changedRowsIdsTable, null, RdmRowSelectionInfo.readOnlyEditSI());
                try {
                    final RdmTable.RdmRowValues[] row = new RdmTable.RdmRowValues[1];
                    while ((row[0] = rowsRs.next()) != null) {
                        runForAll(new IRdm1NRelationshipsRunner() {
                            @Override
                            public Void run(Rdm1NRelationship rel) {
                                if (rel.hasNativeSql()) {
                                    // Child rows are passed by getGpk to the singular
                                    // updateChildRowWithoutGeneratedPkRef, whereas the parent scan
                                    // passes getGgid to the plural one.
                                    rel.updateChildRowWithoutGeneratedPkRef(tran, row[0].getGpk(), row[0].getColumn2ValueDataValues(), foreignKeyToGIdCache);
                                }
                                return null;
                            }
                        });
                    }
                }
                finally {
                    rowsRs.close();
                }
            }
        }
    }

    private boolean existsRelWithNativeCondition() {
        // Single-element array so the anonymous runner can set the flag. The loop does not stop at
        // the first match, and an empty group yields false.
        final boolean[] existsRelWithNativeCondition = { false };
        runForAll(new IRdm1NRelationshipsRunner() {
            @Override
            public Void run(Rdm1NRelationship rel) {
                if (rel.hasNativeSql()) {
                    existsRelWithNativeCondition[0] = true;
                }
                return null;
            }
        });
        return existsRelWithNativeCondition[0];
    }

    /**
     * Adds, for each relationship, its parent table name together with the child gids derived from
     * valuesProvider, all into one set.
     */
    public RdmSetOfTablesIds affectedParentTablesIds(final IRdmNaturalColumnsValuesProvider valuesProvider)
    {
        final RdmSetOfTablesIds ids = new RdmSetOfTablesIds();
        runForAll(new IRdm1NRelationshipsRunner()
        {
            @Override
            public Void run(Rdm1NRelationship rel)
            {
                ids.add(rel.getParentTableName(), rel.getChildGgids(valuesProvider));
                return null;
            }
        });
        return ids;
    }

    public Optional<Rdm1NRelationships> getChildSubset(Function<Rdm1NRelationship, Boolean> test) {
        Collection<Rdm1NRelationship> filteredChild1NRelationships = new ArrayList<>();
        runForAll(rel -> {
            if (test.apply(rel)) { filteredChild1NRelationships.add(rel); }
            return null;
        });
        // The subset keeps the same parent and child tables, and keeps the accepted relationships
        // in their original order. Optional.empty is returned when no relationship passes the
        // test.
        return filteredChild1NRelationships.isEmpty() ? Optional.empty() : Optional.of(new Rdm1NRelationships(filteredChild1NRelationships, parentTable, childTable));
    }
}
