package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.IRdmExpressionCompiler;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Data holder with columns that are not restricted to the access of the user.
 */
public class RdmSecurityFilter {

    private final Collection<String> allowedColumnNames;
    private final Collection<String> rowRestrictions;
    private final Collection<String> publishRowRestrictions;
    private final IRdmExpressionCompiler expressionCompiler;

    /**
     * Creates a new, locked security filter.
     * 
     * @param allowedColumnNames names of columns that user is allowed to work with
     * @param rowRestrictions for current entity.
     * @param publishRowRestrictions publish (import) restrictions.
     * @param expressionCompiler expression compiler used to compile the restrictions.
     */
    public RdmSecurityFilter(Collection<String> allowedColumnNames, Collection<String> rowRestrictions, Collection<String> publishRowRestrictions,
            IRdmExpressionCompiler expressionCompiler) {
        this.expressionCompiler = expressionCompiler;
        // unmodifiableCollection wraps rather than copies, so later changes to the caller's
        // collections still show through. A null argument throws NullPointerException.
        this.allowedColumnNames = Collections.unmodifiableCollection(allowedColumnNames);
        this.rowRestrictions = Collections.unmodifiableCollection(rowRestrictions);
        this.publishRowRestrictions = Collections.unmodifiableCollection(publishRowRestrictions);
    }

    /**
     * Copy constructor
     * 
     * @param securityFilter filter to copy restrictions from
     * @param entity - new entity
     */
    public RdmSecurityFilter(RdmSecurityFilter securityFilter, IRdmEntity entity) {
        // The entity acts as the expression compiler, so restrictions compile against the new
        // entity while the restriction texts stay shared with the source filter.
        this.expressionCompiler = entity;
        this.allowedColumnNames = Collections.unmodifiableCollection(securityFilter.allowedColumnNames);
        this.rowRestrictions = Collections.unmodifiableCollection(securityFilter.rowRestrictions);
        this.publishRowRestrictions = Collections.unmodifiableCollection(securityFilter.publishRowRestrictions);
    }

    /**
     * Checks, if filter contains given column.
     * 
     * @param columnName name of the column
     * @return true if column is contained in filter false otherwise.
     */
    public boolean contains(String columnName) {
        return this.allowedColumnNames.contains(columnName);
    }

    /**
     * Get sql representation. This collection contains all restrictive sql statements from this filter.
     * 
     * @param columnAliasProvider provider of column aliases
     *
     * @return compiled row restrictions
     */
    public Collection<String> getCompiledRestrictiveSqlConditions(IRdmStatements.IRdmColumnAliasProvider columnAliasProvider) {
        return compileConditions(rowRestrictions, columnAliasProvider);
    }

    /**
     * Get native (uncompiled) sql representation. This collection contains all restrictive sql statements from this filter.
     *
     * @return uncompiled row restrictions
     */
    public Collection<String> getRestrictiveSqlConditions() {
        // Returns the read-only view, not a copy.
        return rowRestrictions;
    }

    /**
     * Compiles each condition in iteration order. An empty input gives an empty list.
     */
    private Collection<String> compileConditions(Collection<String> conditions, IRdmStatements.IRdmColumnAliasProvider columnAliasProvider) {
        Collection<String> compiledConditions = new ArrayList<String>();

        for (String condition : conditions) {
            compiledConditions.add(this.expressionCompiler.compileExpression(condition, columnAliasProvider, false));
        }

        return compiledConditions;
    }

    /**
     * Whether filter contains row restrictions.
     *
     * @return true if there is at least one row restriction
     */
    public boolean restrictsRows() {
        return this.rowRestrictions.size() > 0;
    }

    public Collection<String> getCompiledPublishRowRestrictions() {
        return compileConditions(publishRowRestrictions, null);
    }

    /**
     * Returns null rather than an empty operator when there are no row restrictions, so callers
     * must check for null.
     */
    public RdmFilterDefinition.IRdmFilterExpression createRestrictiveConditions(RdmFilterDefinition filter) {
        if (this.rowRestrictions.isEmpty()) {
            return null;
        }
        RdmFilterDefinition.IRdmMultiOperator andFilter = filter.createMultiOperator("or");

        for (String c : this.rowRestrictions) {
            andFilter.addExpression(filter.createNativeExpression(c, expressionCompiler, false));
        }

        return andFilter;
    }
}
