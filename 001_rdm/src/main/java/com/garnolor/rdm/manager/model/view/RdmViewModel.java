/*
 * Builds an in-memory model of one configured view. It checks the name and label, then walks the
 * root entity and its joined parent relations recursively into a tree of RdmViewLevel nodes, each
 * holding view columns registered under unique aliases. Foreign-key and GPK alias columns for
 * every level are registered on one shared physical table created in the constructor, and a shared
 * map lets levels that reference the same column reuse the same relation name. Once the tree is
 * built, the column order is resolved from the configured order followed by the remaining columns
 * in definition order. Most problems are sent to the reporter and stop initialization early,
 * leaving later fields unset, while a few cases throw.
 */
package com.garnolor.rdm.manager.model.view;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmTableNaturalColumnDescription;
import com.garnolor.rdm.manager.config.IRdmValuePresenterConfig;
import com.garnolor.rdm.manager.config.RdmFilterConfig;
import com.garnolor.rdm.manager.config.view.RdmViewColumnConfig;
import com.garnolor.rdm.manager.config.view.RdmViewConfig;
import com.garnolor.rdm.manager.config.view.RdmViewJoinedColumnsConfig;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Representation of single RDM view.
 *
 */
public class RdmViewModel {
    /**
     * Prefix passed to BuildContext.nextUniqueName, so levels are named tbl1, tbl2, … in the
     * depth-first order in which createViewData creates them.
     */
    private static final String PREFIX_LEVEL = "tbl";
    /**
     * Appended both to alias column names and to level unique names to form the hidden
     * counterpart, e.g. "tbl2_r_rel1" becomes "tbl2_r_rel1x".
     */
    private static final String SUFFIX_HIDDEN = "x";

    /** name of the view */
    private String name;
    /** The textual description of the view */
    private String description;
    /** Uri of documentation */
    private String docLink;
    /** User friendly label of the view */
    private String label;
    /** Data tree of the view */
    private RdmViewLevel dataRoot;
    /** Should be view shown in all of the entities? */
    private boolean showInAllTables;
    /**
     * Assigned only when initialize runs to its end, so it stays null if an earlier step reported
     * an error and returned.
     */
    private RdmFilterConfig filter;
    private boolean supportsIncremental;

    /**
     * Maps each accepted alias to its view column. checkAlias consults this map to reject
     * duplicates before createViewData adds a new entry.
     */
    private Map<String, RdmViewColumn> aliasMap = new CaseInsensitiveKeyMap();

    /**
     * Aliases in definition order, depth-first: a level's own columns come before the columns of
     * the levels joined to it, because createViewData adds columns before it recurses.
     */
    private List<String> viewColumnAliases = new ArrayList<>();

    /**
     * Replaced by the result of orderColumns. getColumns and getColumnOrder read this list.
     */
    private List<String> orderedAliases = new ArrayList<>();

    /**
     * Gives each referenced physical column a "relN" name. It is shared by all levels of this
     * view, so two levels that reference the same column get the same suffix.
     */
    private Map<IRdmTableNaturalColumn, String> relationNameReplacements = new HashMap<>();
    /**
     * Single table with an empty name on which every level registers its FK and GPK alias columns.
     * Its SQL names are generated after the whole tree has been built.
     */
    private final IRdmPersistenceLayer.IRdmPhysicalTable viewColumnsTable;
    private final IRdmPersistenceLayer persistenceLayer;
    private final IRdmServerMessages<RdmMessageTO> serverMessages;

    public RdmViewModel(RdmViewConfig config, RdmTable[] tables, Map<String, Rdm1NRelationship> relations, Map<String, IRdmValuePresenterConfig> valuePresenters, ISimpleServerMessageReporter reporter,
                        IRdmPersistenceLayer persistenceLayer, IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmException {
        this.persistenceLayer = persistenceLayer;
        // Created before initialize because the RdmViewLevel constructors register columns on it
        // while the tree is being built.
        this.viewColumnsTable = persistenceLayer.createTable("");
        this.serverMessages = serverMessages;
        // initialize may return early after reporting an error. The constructor still finishes,
        // and showInAllTables is set either way.
        initialize(config, tables, relations, valuePresenters, reporter);

        this.showInAllTables = config.isShowInAllTables();
    }

    private void initialize(RdmViewConfig config, RdmTable[] tables, Map<String, Rdm1NRelationship> relations,
                Map<String, IRdmValuePresenterConfig> valuePresenters, ISimpleServerMessageReporter reporter) throws RdmException {
        // A blank or missing name is reported and stops initialization, so label, dataRoot and the
        // other fields stay unset.
        name = StringUtil.trimToNull(config.getName());
        if (name == null) {
            reporter.error("Missing name attribute in the view configuration");
            return;
        }

        label = StringUtil.trimToNull(config.getLabel());
        if (label == null) {
            reporter.error("Missing label for the view '"+name+"'");
            return ;
        }

        description = config.getDescription();
        docLink = config.getDocLink();

        // The context receives the untrimmed configured name, while this.name holds the trimmed
        // one, so messages that use ctx.getViewName can differ in whitespace.
        BuildContext ctx = new BuildContext(config.getName(), tables, relations, valuePresenters, reporter);
        // The root level has neither a relation nor a child level. A null result means an error
        // was already reported.
        dataRoot = createViewData(config.getRootEntity(), null, config.getColumns(), config.getJoinedColumns(), ctx, null);
        if (dataRoot == null) {
            return;
        }
        // Runs only once every level has registered its alias columns on the shared table.
        this.viewColumnsTable.generateSqlNamesToColumns();
        // A null result means the reporter already received an error about unknown columns in the
        // order.
        orderedAliases = orderColumns(config.getColumnOrder(), reporter);
        if (orderedAliases == null) {
            return;
        }
        // Checks every alias in the view, from all levels, against the root table's system
        // columns.
        dataRoot.getTable().checkSystemColumnsConflict(reporter, aliasMap.keySet(), getLabel());
        int columnCount = dataRoot.getColumnCount();
        // An empty view is reported, but initialization goes on and still sets filter and
        // supportsIncremental.
        if (columnCount == 0) {
            reporter.error("Error creating view '"+name+"' : view does not contain any columns");
        }
        this.filter = config.getFilter();
        this.supportsIncremental = config.isSupportsIncremental();
    }

    /**
     * Puts the configured order first and appends every other alias in definition order. For
     * example, with aliases [a,b,c] and order [c,a], the removals leave defCols as [b] and the
     * result is [c,a,b]. With order [c,z], z is collected as extra, an error is reported and null
     * is returned. A name that appears twice in the order fails its second removal and is reported
     * as not found. A null or empty order returns the definition order unchanged.
     */
    private List<String> orderColumns(String[] order, ISimpleServerMessageReporter ctx) {        
        List<String> ordered = new ArrayList<>();

        List<String> defCols = new ArrayList<>(viewColumnAliases);
        if ((order != null) && (order.length > 0)) {
            List<String> orderExtra = new ArrayList<>();
            for (String oCol : order) {
                if (!defCols.remove(oCol)) {
                    // record non supported columns that specified in order but not exists in view
                    orderExtra.add(oCol);
                }
                ordered.add(oCol);
            }
            if (!orderExtra.isEmpty()) {
                ctx.error("Invalid columnsOrder section for entity '" + name + "', " + "following columns cannot be found: " + StringUtil.join(orderExtra, ","));
                return null;
            }
        }
        // add all columns to end
        ordered.addAll(defCols);        
        return ordered;
    }

    /**
     * Uses the alias when it is non-blank and otherwise the column name. If both are blank the
     * result is null, and checkAlias then fails.
     */
    private String determineAlias(RdmViewColumnConfig column) {
        String alias = StringUtil.trimToNull(column.getAlias());
        if (alias != null) {
            return alias;
        }
        return StringUtil.trimToNull(column.getName());
    }

    /**
     * The alias must form a Java identifier: the first character must be an identifier start and
     * the rest identifier parts. So "_x1" passes, while "2col" and "col-1" throw
     * IllegalStateException. A blank alias or a duplicate fails through AssertUtil, not through
     * the reporter.
     */
    private void checkAlias(String alias) {
        AssertUtil.assertNotNull(StringUtil.trimToNull(alias), "Missing column name/alias");
        char[] chars = alias.toCharArray();
        if (!Character.isJavaIdentifierStart(chars[0])) {
            throw new IllegalStateException("Invalid characters in name/alias '" + alias + "'");
        }
        for (int i = 1; i < alias.length(); ++i) {
            if (!Character.isJavaIdentifierPart(chars[i])) {
                throw new IllegalStateException("Invalid characters in name/alias '" + alias + "'");
            }
        }

        AssertUtil.assertFalse(aliasMap.containsKey(alias), "Duplicated name/alias '" + alias
                + "' in the the view '" + name + "'");
    }

    /**
     * Builds one level for the table named by parentTableName and then recurses into each joined
     * parent relation, passing the new level as the child level. The level is created before its
     * columns and joins, so it takes its unique name first: root tbl1, its first join tbl2, that
     * join's first join tbl3. Most problems are reported and return null. A missing root entity or
     * a relation that is not parental throws RdmException.
     */
    private RdmViewLevel createViewData(String parentTableName, String relation, RdmViewColumnConfig[] columns, RdmViewJoinedColumnsConfig[] parentData, BuildContext ctx, RdmViewLevel childTableLevel) throws RdmException {
        if (parentTableName == null) {
            throw new RdmException(serverMessages.viewMissingParameter(name, "rootEntity"));
        }
        RdmTable parentTable = ctx.getTable(parentTableName);
        if (parentTable == null) {
            ctx.error("Cannot locate root table '" + parentTableName + "' for view '" + ctx.getViewName());
            return null;
        }
        Rdm1NRelationship rel = null;
        if (relation != null) {
            // For nested calls the caller has already resolved this relation name, so it is found
            // here.
            rel = ctx.getRelation(relation);
        }
        // When rel is non-null, constructing the level registers its FK and GPK alias columns on
        // the shared table and may add entries to relationNameReplacements.
        RdmViewLevel viewData = new RdmViewLevel(parentTable, rel, ctx.nextUniqueName(PREFIX_LEVEL), childTableLevel, persistenceLayer, this);

        if (columns != null) {
            for (RdmViewColumnConfig col : columns) {
                RdmColumn rdmColumn = parentTable.getColumn(col.getName());
                if (rdmColumn == null) {
                    ctx.error("Problem in view '" + name + "' : column '" + col.getName() + "' is not defined on table '" + parentTableName + "'");
                    return null;
                }
                String alias = determineAlias(col);
                // An invalid or duplicate alias throws here instead of being reported.
                checkAlias(alias);
                IRdmValuePresenterConfig valuePresenterConfig = null;
                if (col.getValuePresenter() != null) {
                    valuePresenterConfig = ctx.getValuePresenter(col.getValuePresenter());
                    // An unknown value presenter is reported, but the column is still created with
                    // a null presenter config and the build continues.
                    if (valuePresenterConfig == null) {
                        ctx.error("Cannot locate value presenter '" + col.getValuePresenter() + "' for column '"+col.getAlias() + "'");
                    }
                }
                RdmViewColumn viewCol = new RdmViewColumn(rdmColumn, col.getLabel(), col.isReadOnly(), alias, viewData, name, valuePresenterConfig, viewColumnsTable);
                // Each column is recorded in three places: the alias map for lookup, the
                // definition-order list for orderColumns, and its owning level.
                aliasMap.put(alias, viewCol);
                viewColumnAliases.add(alias);
                viewData.addColumn(viewCol);
            }
        }

        if (parentData != null) {
            for (RdmViewJoinedColumnsConfig join : parentData) {
                String relName = join.getRelation();
                Rdm1NRelationship r = ctx.getRelation(relName);
                if (r == null) {
                    ctx.error("Invalid view definition '" + name + "', relation '" + relName + "' was not found");
                    return null;
                }
                // The joined relation must have this level's table as its child side. The nested
                // level is then built for the relation's parent table.
                if (!parentTableName.equals(r.getChildTableName())) {
                    ctx.error("Invalid view definintion '" + name + "', relation " + relName + " has no child table '" + parentTableName + "'");
                    return null;
                }
                RdmTable pTable = ctx.getTable(r.getParentTableName());
                if (pTable == null) {
                    ctx.error("Cannot locate referencing table '" + parentTableName + "' for view '" + ctx.getViewName());
                    return null;
                }
                Rdm1NRelationships parentRelations = parentTable.get1NParentRelationships();
                // Unlike the other checks, a relation that is not among this table's 1:N parent
                // relationships is both reported and thrown.
                if (!parentRelations.contains(r)) {
                    ctx.error("Invalid relation '" + join.getRelation() + "' in view '" + name
                            + "': it is not parental relation of table '" + parentTableName + "'");
                    throw new RdmException(serverMessages.viewErrorInitializing(name));
                }
                RdmViewLevel data = createViewData(r.getParentTableName(), join.getRelation(), join.getColumns(), join.getJoinedColumns(), ctx, viewData);
                // A failure anywhere in a nested join aborts the whole build, so dataRoot ends up
                // null.
                if (data == null) {
                    return null;
                }
                viewData.addParentData(data);
            }
        }
        return viewData;
    }

    /**
     * Return textual description of the view
     *
     * @return textual description of the view
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get user friendly label of the view
     *
     * @return user friendly label of the view
     */
    public String getLabel() {
        return label;
    }

    /**
     * Get name of the view.
     *
     * @return name of the view
     */
    public String getName() {
        return name;
    }

    /**
     * Get root data element of the view. This element represents the driving table.
     *
     * @return root data element of the view
     */
    public RdmViewLevel getDataRoot() {
        return dataRoot;
    }

    /**
     * Represent one level of the view. Each level represents single table in the view and its columns.
     */
    public static class RdmViewLevel {
        /**
         * Table of this level. For joined levels it is the parent table of the relation that links
         * the level to its child level.
         */
        private final RdmTable table;
        private final Rdm1NRelationship relation;
        private final List<RdmViewColumn> columns = new ArrayList<>();
        private final List<RdmViewLevel> parentData = new ArrayList<>();
        private final String uniqueName;
        /**
         * The level that joined this one, or null for the root level.
         */
        private final RdmViewLevel childTableLevel;
        private final IRdmPersistenceLayer persistenceLayer;
        /**
         * FK alias column on the shared view table. It is null for the root, and
         * hiddenFkValueColumn is its hidden twin.
         */
        private final IRdmTableNaturalColumn fkValueColumn;
        private final IRdmTableNaturalColumn hiddenFkValueColumn;
        /**
         * For the root this is the physical GPK column itself. For other levels it is an alias
         * column registered on the shared view table.
         */
        private final IRdmTableNaturalColumn gpkColumnAlias;

        /**
         * For joined levels the FK column is resolved before the GPK column, so a new FK column
         * gets the lower rel number. For example, in level tbl2 with both columns unseen, the FK
         * becomes "tbl2_r_rel1" (hidden "tbl2_r_rel1x") and the GPK becomes "tbl2_r_rel2". The
         * GPK's hidden twin is registered too but not kept.
         */
        private RdmViewLevel(RdmTable table, Rdm1NRelationship relation, String uniqueName, RdmViewLevel childTableLevel, IRdmPersistenceLayer persistenceLayer, RdmViewModel viewModel) {
            this.table = table;
            this.relation = relation;
            this.uniqueName = uniqueName;
            this.childTableLevel = childTableLevel;
            this.persistenceLayer = persistenceLayer;
            if (relation == null) {
                fkValueColumn = null;
                hiddenFkValueColumn = null;
                gpkColumnAlias = table.getPhysicalTable().getGpkColumn();
            } else {
                final IRdmTableNaturalColumn[] fkColumns = determineReferenceColumnName(relation.getFkGgidColumn(),
                        viewModel.relationNameReplacements, viewModel.viewColumnsTable, true);
                fkValueColumn = fkColumns[0];
                hiddenFkValueColumn = fkColumns[1];
                gpkColumnAlias = determineReferenceColumnName(table.getPhysicalTable().getGpkColumn(), viewModel.relationNameReplacements, viewModel.viewColumnsTable, false)[0];
            }
        }

        public RdmViewLevel getChildTableLevel() {
            return childTableLevel;
        }

        /**
         * Get all view columns defined on this level
         *
         * @return view columns defined on this level
         */
        public List<RdmViewColumn> getColumns() {
            // Unmodifiable view, so columns can only be added through addColumn while
            // createViewData builds the level.
            return Collections.unmodifiableList(columns);
        }

        /**
         * Get underlying physical table for this level
         *
         * @return underlying physical table for this level
         */
        public RdmTable getTable() {
            return table;
        }

        /**
         * Get nested view data on this level
         *
         * @return nested view data on this level
         */
        public List<RdmViewLevel> getParentData() {
            return Collections.unmodifiableList(parentData);
        }

        private void addParentData(RdmViewLevel newData) {
            parentData.add(newData);
        }

        private void addColumn(RdmViewColumn column) {
            columns.add(column);
        }

        /**
         * Get relation that this level references or null if this level has no parent
         *
         * @return relation that this level references or null if this level has no parent
         */
        public Rdm1NRelationship getReferencingRelation() {
            return relation;
        }

        /**
         * Get count of columns on this level and all nested level
         *
         * @return count of columns on this level and all nested level
         */
        public int getColumnCount() {
            // Counts recursively. With 2 root columns and one join holding 3 columns, the result
            // is 5.
            int sum = columns.size();
            for (RdmViewLevel data : parentData) {
                sum += data.getColumnCount();
            }
            return sum;
        }

        public String getUniqueName() {
            return uniqueName;
        }

        public String getHiddenUniqueName() {
            return getUniqueName() + SUFFIX_HIDDEN;
        }

        // registers an alias column and its hidden counterpart for the reference column, reusing its "rel" name if it has one
        private IRdmTableNaturalColumn[] determineReferenceColumnName(final IRdmTableNaturalColumn referenceColumn,
                                                                      final Map<IRdmTableNaturalColumn, String> relationNameReplacements,
                                                                      final IRdmPersistenceLayer.IRdmPhysicalTable viewColumnsTable,
                                                                      final boolean hiddenColumn) {
            // The next number is the map size plus one. The map only grows, so the numbers are
            // unique within the view: the first new column gets rel1, the next new one rel2.
            String repl = relationNameReplacements.get(referenceColumn);
            if (repl == null) {
                repl = "rel" + (relationNameReplacements.size() + 1);
                relationNameReplacements.put(referenceColumn, repl);
            }
            // Prefixing the level's unique name keeps aliases distinct when two levels reference
            // the same column and therefore share the same relN.
            final String aliasName = getUniqueName() + "_" + "r" + "_" + repl;

            return new IRdmTableNaturalColumn[]{viewColumnsTable.registerColumn(aliasName, referenceColumn.getType(), referenceColumn.getDbSizeType()),
                    viewColumnsTable.registerColumn(aliasName + SUFFIX_HIDDEN, referenceColumn.getType(), referenceColumn.getDbSizeType())};
        }

        public IRdmTableNaturalColumn getFkValueColumn() {
            return fkValueColumn;
        }

        private IRdmTableNaturalColumn getHiddenFkValueColumn() {
            return hiddenFkValueColumn;
        }

        /**
         * Adds the FK alias column of every level below this one, never this level's own, because
         * the top call passes includeFirst as false. For a chain root→A→B, calling it on the root
         * collects the FK columns of A and B, and calling it on A collects only B's.
         */
        public void collectReferenceKeepingColumnsInternal(final Collection<IRdmTableNaturalColumn> cols, final boolean includeFirst) {
            if (getChildTableLevel() != null && includeFirst) {
                cols.add(getFkValueColumn());
            }
            List<RdmViewLevel> children = getParentData();
            if (children != null) {
                for (RdmViewLevel child: children) {
                    child.collectReferenceKeepingColumnsInternal(cols, true);
                }
            }
        }

        public void collectReferenceKeepingColumns(final Collection<IRdmTableNaturalColumn> cols) {
            collectReferenceKeepingColumnsInternal(cols, false);
        }

        /**
         * Null for the root level, which has no FK. Otherwise reads the Long stored under the
         * hidden FK column of the row.
         */
        public Long getHiddenFkValueForColumn(final IRdmRow data) {
            if (getChildTableLevel() == null) {
                return null;
            }
            return data.getLong(getHiddenFkValueColumn());
        }

        public Long getFkValueForColumn(final IRdmRow data) {
            if (getChildTableLevel() == null) {
                return null;
            }
            return data.getLong(getFkValueColumn());
        }

        /**
         * Reads the FK from the row's system fields and returns null when the field is absent. The
         * stored value is cast to Long.
         */
        public Long getFkValueForColumn(final RdmRow data) {
            if (getChildTableLevel() == null) {
                return null;
            }

            RdmRow.RdmSystemField res = data.getSystemField(getFkValueColumn());
            return res != null ? ((Long) res.getValue()) : null;
        }

        /**
         * True only for the level that has no child level, which is the root of the tree.
         */
        public boolean isRootChild() {
            return getChildTableLevel() == null;
        }

        /**
         * Compares by unique name. The names are unique within one view's build, but levels of
         * different views can share names such as tbl1.
         */
        public boolean is(final RdmViewLevel anotherLevel) {
            if (anotherLevel == null) {
                return false;
            }
            return getUniqueName().equals(anotherLevel.getUniqueName());
        }

        /**
         * Returns the same column as getFkValueColumn.
         */
        public IRdmTableNaturalColumn getReferenceColumnName() {
            return fkValueColumn;
        }

        /**
         * Returns hidden counterpart of the reference column
         * @return hidden table natural column
         */
        public IRdmTableNaturalColumn getHiddenReferenceColumnName() {
            return hiddenFkValueColumn;
        }

        /**
         * Returns column from real hub table that holds GPK value
         * @return physical GPK column
         */
        public IRdmTableNaturalColumn getGpkColumn() {
            return this.table.getPhysicalTable().getGpkColumn();
        }

        /**
         * Returns column by which GPK is referenced from this level
         * @return GPK alias column
         */
        public IRdmTableNaturalColumn getGpkColumnAlias() {
            return gpkColumnAlias;
        }

        /**
         * Returns the columns of the level that joined this one, or null for the root. When that
         * level is the root, only its columns that are in this level's relation are returned;
         * otherwise all of its columns are.
         */
        public Collection<RdmViewColumn> getChildTableColumns() {
            if (this.childTableLevel == null) {
                return null;
            }
            if (this.childTableLevel.isRootChild()) {
                return this.childTableLevel.getChildColumnsInRelation(this.relation);
            }
            return this.childTableLevel.getColumns();
        }

        private Collection<RdmViewColumn> getChildColumnsInRelation(Rdm1NRelationship relationToMatch) {
            Collection<RdmViewColumn> childColumnsInRelation = new ArrayList<>();
            for (RdmViewColumn column : this.columns) {
                if (column.isInRelation(relationToMatch)) {
                    childColumnsInRelation.add(column);
                }
            }
            return childColumnsInRelation;
        }

        /**
         * Linear search over this level's own columns only, without nested levels. Returns null if
         * no view column wraps the given table column.
         */
        public RdmViewColumn getViewColumn(IRdmColumn tableColumn) {
            for (RdmViewColumn viewColumn : columns) {
                if (tableColumn.equals(viewColumn.getColumnInUnderlyingEntity())) {
                    return viewColumn;
                }
            }
            return null;
        }

        /**
         * Returns true if view level or any nested view level defines business dates.
         */
        public boolean hasBusinessDatesColumns() {
            return hasBusinessDatesColumns(this);
        }

        /**
         * True if this level's table or any table in a nested level has business dates.
         */
        private boolean hasBusinessDatesColumns(RdmViewLevel level) {
            if (level.table.getBusinessDates() != null) {
                return true;
            }
            return level.getParentData().stream().anyMatch(parentLevel -> hasBusinessDatesColumns(parentLevel));
        }
    }

    /**
     * Holds the lookups for one build, copied from the constructor arguments, plus the counters
     * for unique names. A new context is created for each initialize call.
     */
    private static class BuildContext {
        private final Map<String, RdmTable> tableMap = new HashMap<>();
        private final Map<String, Rdm1NRelationship> relations = new HashMap<>();
        private final String viewName;
        private final Map<String, Integer> uniqueMap = new HashMap<>();
        private final ISimpleServerMessageReporter reporter;
        private final Map<String, IRdmValuePresenterConfig> valuePresenters = new HashMap<>();

        private BuildContext(String viewName, RdmTable[] tables, Map<String, Rdm1NRelationship> rels, Map<String, IRdmValuePresenterConfig> valuePresenters, ISimpleServerMessageReporter reporter) {
            this.viewName = viewName;
            this.reporter = reporter;
            relations.putAll(rels);
            // Tables are keyed by name, and a later table with the same name replaces an earlier
            // one.
            for (RdmTable t : tables) {
                tableMap.put(t.getName(), t);
            }
            if (valuePresenters != null) {
                this.valuePresenters.putAll(valuePresenters);
            }
        }

        public RdmTable getTable(String name) {
            return tableMap.get(name);
        }

        private Rdm1NRelationship getRelation(String name) {
            return relations.get(name);
        }

        private String getViewName() {
            return viewName;
        }

        /**
         * Keeps one counter per prefix that starts at zero. The first call with "tbl" returns tbl1
         * and the next returns tbl2.
         */
        private String nextUniqueName(String prefix) {
            if (!this.uniqueMap.containsKey(prefix)) {
                this.uniqueMap.put(prefix, 0);
            }
            int cval = this.uniqueMap.get(prefix);
            this.uniqueMap.put(prefix, ++cval);
            return prefix + cval;
        }

        public void error(String message) {
            reporter.error(message);
        }

        public IRdmValuePresenterConfig getValuePresenter(String name) {
            return valuePresenters.get(name);
        }
    }

    /**
     * Get all columns defined in this view.
     *
     * @return all columns defined in this view.
     */
    public List<RdmViewColumn> getColumns() {
        // Follows orderedAliases. orderColumns has already confirmed that every ordered alias
        // exists in the alias map.
        List<RdmViewColumn> viewCols = new ArrayList<>();
        for (String colName : orderedAliases) {
            viewCols.add(aliasMap.get(colName));
        }
        return viewCols;
    }

    /**
     * Get all rdm tables that affect results of the view
     *
     * @return all rdm tables that affect results of the view
     */
    public RdmTable[] getAffectingEntities() {
        // The set removes duplicates when the same table is joined more than once in the tree.
        Set<RdmTable> collector = new HashSet<>();
        searchAffecting(dataRoot, collector);
        return collector.toArray(new RdmTable[0]);
    }

    private void searchAffecting(RdmViewLevel level, Set<RdmTable> collect) {
        collect.add(level.getTable());
        for (RdmViewLevel joined : level.getParentData()) {
            searchAffecting(joined, collect);
        }
    }

    /**
     * @return should view be shown in all of the view API calls
     */
    public boolean isShowInAllTables() {
        return showInAllTables;
    }

    /**
     * Returns configuration of search filter.
     */
    public RdmFilterConfig getFilterConfig() {
        return filter;
    }

    /**
     * Returns array of column names/aliases in order they should returned in API calls. Note that this array contains
     * <b>all</b> columns in the view (even columns not specified in configuration's colOrder)
     *
     * @return array of column names/aliases in order they should returned in API calls. Note that this array contains
     *         all columns in the view (even columns not specified in configuration's colOrder)
     */
    public String[] getColumnOrder() {
        return orderedAliases.toArray(new String[]{});
    }

    /**
     * Returns url of view documentation
     */
    public String getDocLink() {
        return docLink;
    }

    /**
     * Returns GPK alias columns of the root level and of every level whose referenced parent table defines
     * business dates.
     */
    public RdmTableNaturalColumnDescription[] createAllHistoryKeyColumns() {
        final Collection<RdmTableNaturalColumnDescription> keyColumns = new ArrayList<>();
        collectAllHistoryKeyColumns(getDataRoot(), keyColumns);
        return keyColumns.toArray(new RdmTableNaturalColumnDescription[0]);
    }

    private void collectAllHistoryKeyColumns(final RdmViewLevel level, final Collection<RdmTableNaturalColumnDescription> keyColumns) {
        // The root is always included, with false as the second argument. A joined level is
        // included, with true, only when its relation's parent table defines business dates.
        // Nested levels are visited even when their own level is skipped.
        if (level.isRootChild() || level.getReferencingRelation().getParentTable().getBusinessDates() != null) {
            keyColumns.add(new RdmTableNaturalColumnDescription(level.getGpkColumnAlias(), !level.isRootChild()));
        }
        for (RdmViewLevel parentLevel: level.getParentData()) {
            collectAllHistoryKeyColumns(parentLevel, keyColumns);
        }
    }

    /**
     * Returns if the view supports incremental runs
     * @return true if the view supports incremental run of calculations
     */
    public boolean isSupportsIncremental() {
        return this.supportsIncremental;
    }
}
