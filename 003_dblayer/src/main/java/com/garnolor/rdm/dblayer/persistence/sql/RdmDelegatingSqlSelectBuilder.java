/*
 * Wraps another select builder and forwards each call to it. Append-style methods return this
 * wrapper instead of the delegate's result, so a fluent chain stays on the wrapper and keeps
 * reaching any method a subclass overrides. Calls that create builders, register columns or
 * parameters, or read text pass the delegate's result straight back. The column, order-column and
 * generated-column getters read from the delegate's internals, so the delegate must also implement
 * IRdmSqlSelectBuilderInternals.
 */
package com.garnolor.rdm.dblayer.persistence.sql;

import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmGeneratedColumnNames;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlSelectBuilderInternals;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmIdsAuxiliaryTablesPool;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;

import java.util.Collection;
import java.util.Map;

/**
 * A select builder that passes everything to another one; subclasses change single methods.
 */
public class RdmDelegatingSqlSelectBuilder implements IRdmStatements.IRdmSqlSelectBuilder, IRdmSqlSelectBuilderInternals {
    /**
     * The builder that actually holds the text, columns and parameters; this class keeps no state
     * of its own.
     */
    private final IRdmStatements.IRdmSqlSelectBuilder delegate;

    public RdmDelegatingSqlSelectBuilder(IRdmStatements.IRdmSqlSelectBuilder delegate) {
        this.delegate = delegate;
    }

    /**
     * The cast is unchecked, so the three internals getters throw ClassCastException when the
     * delegate does not implement IRdmSqlSelectBuilderInternals.
     */
    private IRdmSqlSelectBuilderInternals internals() {
        return (IRdmSqlSelectBuilderInternals) delegate;
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder append(String s) {
        // Forwards first and then returns this rather than the delegate's return value, so the
        // next call in a chain still goes through the wrapper.
        delegate.append(s);
        return this;
    }

    @Override
    public IRdmSqlBuilder append(CaseCapableString s) {
        delegate.append(s);
        return this;
    }

    @Override
    public IRdmSqlBuilder appendExpression(String expression, IRdmTableNaturalColumn[] columnDefinitions, boolean adjustToLeft, boolean appendThis) {
        // With appendThis the wrapper is returned, as in the other appends; otherwise whatever
        // builder the delegate returns is passed back unchanged.
        IRdmSqlBuilder r = delegate.appendExpression(expression, columnDefinitions, adjustToLeft, appendThis);
        return appendThis ? this : r;
    }

    @Override
    public IRdmSqlBuilder appendCommaSeparated(Collection<IRdmSqlBuilder> exprs) {
        delegate.appendCommaSeparated(exprs);
        return this;
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder at(String at) {
        delegate.at(at);
        return this;
    }

    @Override
    public IRdmSqlBuilder append(String sql, IRdmSqlTemplateVariablesProvider variablesProvider) {
        delegate.append(sql, variablesProvider);
        return this;
    }

    @Override
    public String getText(boolean adjustToLeft) {
        return delegate.getText(adjustToLeft);
    }

    @Override
    public String getText() {
        return delegate.getText();
    }

    @Override
    public IRdmSqlBuilder append(char c) {
        delegate.append(c);
        return this;
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder append(IRdmTableNaturalColumn what) {
        delegate.append(what);
        return this;
    }

    @Override
    public IRdmSqlBuilder append(int i) {
        delegate.append(i);
        return this;
    }

    @Override
    public <T> IRdmSqlBuilder append(T x, GwtIterableUtils.IRdmItemAppender<T, IRdmSqlBuilder> appender) {
        // The appender is handed this wrapper, not the delegate, so its appends pass through any
        // methods a subclass overrides.
        appender.append(this, x);
        return this;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder append(IRdmSqlBuilder other) {
        delegate.append(other);
        return this;
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder append(IRdmPersistenceLayer.IRdmPhysicalTable what) {
        delegate.append(what);
        return this;
    }

    @Override
    public IRdmSqlBuilder append(RdmPhysicalTable what) {
        delegate.append(what);
        return this;
    }

    @Override
    public IRdmSqlBuilder append(RdmIdsAuxiliaryTablesPool.IRdmTableHandle what) {
        delegate.append(what);
        return this;
    }

    @Override
    public IRdmSqlBuilder createBuilder(RdmSqlCombinedTemplateVariablesProvider vars) {
        // New builders come from the delegate and are not wrapped, so overrides in a subclass of
        // this class do not apply to them.
        return delegate.createBuilder(vars);
    }

    @Override
    public IRdmSqlBuilder createBuilder() {
        return delegate.createBuilder();
    }

    @Override
    public Collection<IRdmTableNaturalColumn> getExistingColumns() {
        return delegate.getExistingColumns();
    }

    @Override
    public IRdmTableNaturalColumn registerColumn(IRdmTableNaturalColumn column) {
        // The delegate decides which column object is returned; callers receive its result as it
        // is.
        return delegate.registerColumn(column);
    }

    @Override
    public void registerOrderColumn(IRdmTableNaturalColumn column) {
        delegate.registerOrderColumn(column);
    }

    @Override
    public void registerParameter(RdmColumnType type, Object value) {
        // Parameters are registered on the delegate, so getParameters and a select built from this
        // wrapper see them.
        delegate.registerParameter(type, value);
    }

    @Override
    public Collection<RdmSelectParameter> getParameters() {
        return delegate.getParameters();
    }

    @Override
    public IRdmTableNaturalColumn[] generateNonExistingColumns(Object... namesAndTypes) {
        return delegate.generateNonExistingColumns(namesAndTypes);
    }

    @Override
    public IRdmTableNaturalColumn getGeneratedColumn(RdmGeneratedColumnNames name) {
        return delegate.getGeneratedColumn(name);
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder createSqlBuilder(boolean shareParameters) {
        // The sub-builder is the delegate's own and is not wrapped in this class.
        return delegate.createSqlBuilder(shareParameters);
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder createSqlBuilder(RdmSqlCombinedTemplateVariablesProvider vars) {
        return delegate.createSqlBuilder(vars);
    }

    @Override
    public IRdmTableNaturalColumn[] getColumns() {
        // RdmSelect reads columns from any builder that implements IRdmSqlSelectBuilderInternals.
        // Because this wrapper does, a select built over it sees the columns that were registered
        // through it on the delegate.
        return internals().getColumns();
    }

    @Override
    public IRdmTableNaturalColumn[] getOrderColumns() {
        return internals().getOrderColumns();
    }

    @Override
    public Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> getGeneratedColumns() {
        return internals().getGeneratedColumns();
    }
}
