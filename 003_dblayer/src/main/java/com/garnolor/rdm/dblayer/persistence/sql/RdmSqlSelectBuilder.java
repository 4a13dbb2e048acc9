/*
 * Builds the SQL text of a select while collecting the result columns, order columns, bind
 * parameters and any columns generated under unused names. The append and at overrides delegate to
 * the base builder and return this builder, so chained calls keep the select type. Appending
 * another select builder adds that builder's parameters to this one's list. Builders made by
 * createSqlBuilder(true) share this builder's parameter list, so a parameter registered on either
 * lands in the same list.
 */
package com.garnolor.rdm.dblayer.persistence.sql;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmGeneratedColumnNames;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlSelectBuilderInternals;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A select text with its result columns, parameters, order columns and generated columns.
 * Appending another select builder takes over its parameters too.
 */
public class RdmSqlSelectBuilder extends RdmSqlBuilder implements IRdmStatements.IRdmSqlSelectBuilder, IRdmSqlSelectBuilderInternals {
    private final List<IRdmTableNaturalColumn> columns = new ArrayList<>();
    private final List<IRdmTableNaturalColumn> orderColumns = new ArrayList<>();
    /**
     * May be the same list object as another builder's, passed in by createSqlBuilder(true);
     * duplicate parameters are kept.
     */
    private final List<RdmSelectParameter> parameters;
    /**
     * Holds only the generated columns whose requested name is an RdmGeneratedColumnNames
     * constant; allGenerated holds every generated column.
     */
    private final Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> generatedColumns = new EnumMap<>(RdmGeneratedColumnNames.class);
    private final List<IRdmTableNaturalColumn> allGenerated = new ArrayList<>();

    public RdmSqlSelectBuilder(IRdmSqlContext context, IRdmSqlTemplateVariablesProvider vars) {
        this(context, vars, new ArrayList<RdmSelectParameter>());
    }

    protected RdmSqlSelectBuilder(IRdmSqlContext context, IRdmSqlTemplateVariablesProvider vars, List<RdmSelectParameter> parameters) {
        super(context, vars);
        this.parameters = parameters;
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder append(String s) {
        super.append(s);
        return this;
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder append(IRdmTableNaturalColumn what) {
        super.append(what);
        return this;
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder append(IRdmPersistenceLayer.IRdmPhysicalTable what) {
        super.append(what);
        return this;
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder append(IRdmSqlBuilder other) {
        super.append(other);
        // Skips self-appends and builders that share this list, since addAll from the same list
        // would double every entry; e.g. a nested builder from createSqlBuilder(true) already has
        // its parameters here.
        if (other instanceof IRdmSqlSelectBuilderInternals && other != this) {
            Collection<RdmSelectParameter> otherParameters = ((IRdmSqlSelectBuilderInternals) other).getParameters();
            if (otherParameters != parameters) {
                parameters.addAll(otherParameters);
            }
        }
        return this;
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder at(String at) {
        super.at(at);
        return this;
    }

    @Override
    public IRdmTableNaturalColumn registerColumn(IRdmTableNaturalColumn column) {
        // Uses equals, so an equal column is added only once, yet the argument is returned either
        // way.
        if (!columns.contains(column)) {
            columns.add(column);
        }
        return column;
    }

    @Override
    public void registerOrderColumn(IRdmTableNaturalColumn column) {
        // Unlike result columns, order columns keep duplicates and their call order.
        orderColumns.add(column);
    }

    @Override
    public void registerParameter(RdmColumnType type, Object value) {
        parameters.add(new RdmSelectParameter(type, value));
    }

    @Override
    public Collection<RdmSelectParameter> getParameters() {
        return parameters;
    }

    @Override
    public IRdmTableNaturalColumn[] generateNonExistingColumns(Object... namesAndTypes) {
        // Taken names combine result columns, columns generated by earlier calls and the base
        // builder's existing columns, so repeated calls never reuse a generated name.
        List<IRdmTableNaturalColumn> used = new ArrayList<>(columns);
        used.addAll(allGenerated);
        used.addAll(getExistingColumns());
        Set<String> taken = RdmSqlExpressions.names(context, used);
        IRdmTableNaturalColumn[] result = RdmSqlExpressions.generateNonExistingColumns(context, taken, namesAndTypes);
        for (int i = 0; i < result.length; i++) {
            allGenerated.add(result[i]);
            // namesAndTypes alternates name and type, so result i's name sits at 2*i; e.g. for
            // ("x", t1, key, t2), result[1] takes its name from index 2.
            if (namesAndTypes[2 * i] instanceof RdmGeneratedColumnNames) {
                generatedColumns.put((RdmGeneratedColumnNames) namesAndTypes[2 * i], result[i]);
            }
        }
        return result;
    }

    @Override
    public IRdmTableNaturalColumn getGeneratedColumn(RdmGeneratedColumnNames name) {
        return generatedColumns.get(name);
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder createSqlBuilder(boolean shareParameters) {
        // With shareParameters true, the same list object is passed, not a copy.
        return new RdmSqlSelectBuilder(context, vars, shareParameters ? parameters : new ArrayList<RdmSelectParameter>());
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder createSqlBuilder(RdmSqlCombinedTemplateVariablesProvider vars) {
        // The nested builder also sees this builder's variables; its own ones win.
        return new RdmSqlSelectBuilder(context, this.vars == null ? vars : new RdmSqlCombinedTemplateVariablesProvider("", this.vars, "", vars));
    }

    @Override
    public IRdmTableNaturalColumn[] getColumns() {
        // Returns a new array in registration order; changing it leaves the builder unchanged.
        return columns.toArray(new IRdmTableNaturalColumn[0]);
    }

    @Override
    public IRdmTableNaturalColumn[] getOrderColumns() {
        return orderColumns.toArray(new IRdmTableNaturalColumn[0]);
    }

    @Override
    public Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> getGeneratedColumns() {
        // Returns the live map, not a copy.
        return generatedColumns;
    }
}
