/*
 * Describes a diagram parameter whose value comes from one result column, and turns that
 * description into an instance used while querying. The instance registers the column on a select
 * builder, adds its SQL name to a column list, and later copies the row's value into the parameter
 * map under this parameter's name. The instance reads name and columnValue from this object each
 * time it runs, so both must be set before it is used.
 */
package com.garnolor.rdm.manager.config.diagrams;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.diagrams.IRdmParameterComponent;
import com.garnolor.rdm.manager.data.diagrams.RdmDiagramParameterValue;
import com.garnolor.rdm.manager.data.validations.RdmTableValidatorConfig;

import java.util.Collection;
import java.util.Map;

/**
 * Diagram parameter that contains value
 */
public class RdmSqlDiagramValueParameterConfig implements IRdmSqlDiagramParameterConfig {
    /**
     * Key under which appendValue stores the value; Map.put replaces any earlier entry with the
     * same key.
     */
    private String name;
    private RdmSqlDiagramValueColumnConfig columnValue;

    /**
     * {@inheritDoc}
     */
    @Override
    public IRdmSqlDiagramParameterConfigInstance createInstance(IRdmPersistenceLayer persistenceLayer) {
        return new IRdmSqlDiagramParameterConfigInstance() {
            @Override
            public void appendValue(final IRdmRow row, final RdmTableValidatorConfig.IRdmTablesSqlSelectProvider sqlProvider, final Map<String, IRdmParameterComponent> parameterValues) {
                Object value = row.getValue(createColumn());
                parameterValues.put(name, new RdmDiagramParameterValue(value, columnValue.getType()));
            }

            @Override
            public void appendSqlName(final Collection<String> columnNames) {
                String sqlName = columnValue.getSqlName();
                // The contains check means parameters that share one SQL column add it to the list
                // only once.
                if (!columnNames.contains(sqlName)) {
                    columnNames.add(sqlName);
                }
            }

            @Override
            public void registerColumn(final IRdmStatements.IRdmSqlSelectBuilder selectBuilder, final Map<String, IRdmTableNaturalColumn> registeredColumns) {
                String sqlName = columnValue.getSqlName();
                // Keyed by SQL name, so the first parameter to use a column registers it and later
                // ones reuse that registered column.
                if (!registeredColumns.containsKey(sqlName)) {
                    IRdmTableNaturalColumn column = selectBuilder.registerColumn(createColumn());
                    registeredColumns.put(sqlName, column);
                }
            }

            private IRdmTableNaturalColumn createColumn() {
                return persistenceLayer.createNaturalColumn1(columnValue.getSqlName(), columnValue.getType(), null);
            }
        };
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public RdmSqlDiagramValueColumnConfig getColumnValue() {
        return columnValue;
    }

    public void setColumnValue(final RdmSqlDiagramValueColumnConfig columnValue) {
        this.columnValue = columnValue;
    }
}
