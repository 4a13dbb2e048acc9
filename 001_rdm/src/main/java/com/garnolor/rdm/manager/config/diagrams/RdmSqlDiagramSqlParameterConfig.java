/*
 * Defines a diagram parameter whose value is the set of rows a templated SQL query returns. Its
 * instance renders the SQL template with each listed table's edit-mode SQL, wraps it in a select
 * of the nested parameters' column names, binds values already in the caller's map, and runs the
 * query. For each result row the nested parameters read their own values into a fresh map, and
 * these maps are gathered into one composite stored under this parameter's name. The instance's
 * appendSqlName and registerColumn add nothing, so an enclosing select gets no column from it.
 */
package com.garnolor.rdm.manager.config.diagrams;

import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.diagrams.IRdmParameterComponent;
import com.garnolor.rdm.manager.data.diagrams.RdmDiagramParameterComposite;
import com.garnolor.rdm.manager.data.diagrams.RdmDiagramParameterValue;
import com.garnolor.rdm.manager.data.validations.RdmTableValidatorConfig;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.stringtemplate.v4.ST;

public class RdmSqlDiagramSqlParameterConfig implements IRdmSqlDiagramParameterConfig {

    /**
     * Key under which appendValue stores the composite of row values in the caller's map.
     */
    private String name;

    /**
     * Query whose template holds one attribute per table name, and whose parameter names choose
     * the bind values taken from the caller's map.
     */
    private RdmSqlValueConfig sql;

    /**
     * Nested parameters; each supplies column names for the select list, registers its columns,
     * and reads its value from every result row.
     */
    private IRdmSqlDiagramParameterConfig[] parameters;

    @Override
    public IRdmSqlDiagramParameterConfigInstance createInstance(IRdmPersistenceLayer persistenceLayer) {
        return new IRdmSqlDiagramParameterConfigInstance() {
            @Override
            public void appendValue(IRdmRow r, RdmTableValidatorConfig.IRdmTablesSqlSelectProvider sqlProvider, Map<String, IRdmParameterComponent> param2value) {
                IRdmStatements.IRdmSqlSelectBuilder b = persistenceLayer.createSqlSelectBuilder();

                // Each table name becomes a template attribute holding that table's SQL in edit
                // view mode, so the rendered query reads from those subselects.
                final ST sqlTemplate = RdmUtil.createST(sql.getSql());
                for (String tn : sql.getTables()) {
                    sqlTemplate.add(tn, sqlProvider.createSql(tn, false, RdmRowSelectionInfo.RdmViewMode.EDIT, null));
                }

                // The hash set keeps each column name once, so the select list never repeats a
                // name, but its order is not fixed.
                Collection<String> columnNames = new HashSet<>();
                final Collection<IRdmSqlDiagramParameterConfigInstance> paramInstColl = new ArrayList<>();
                // Nested instances are created afresh on every call; this list order is the order
                // in which they register columns and read values.
                for (IRdmSqlDiagramParameterConfig par : parameters) {
                    IRdmSqlDiagramParameterConfigInstance instance = par.createInstance(persistenceLayer);
                    paramInstColl.add(instance);
                    instance.appendSqlName(columnNames);
                }

                // Produces select c1,c2 from (rendered sql) a; for example names code and label
                // give select code,label or select label,code, depending on set order.
                b.append("select ");
                GwtIterableUtils.appendJoinCollection(b, columnNames, ",", new GwtIterableUtils.IRdmItemAppender<String, IRdmStatements.IRdmSqlSelectBuilder>() {
                    @Override
                    public void append(IRdmStatements.IRdmSqlSelectBuilder b, String i) {
                        b.append(i);
                    }
                });
                b.append(" from (");
                b.append(sqlTemplate.render());
                b.append(") a");

                // Case-insensitive keys let a column registered by one nested parameter be found
                // by another under any letter case.
                final Map<String, IRdmTableNaturalColumn> registeredColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (IRdmSqlDiagramParameterConfigInstance inst : paramInstColl) {
                    inst.registerColumn(b, registeredColumns);
                }

                // Bind values are registered in the order of the configured parameter names; a
                // name with no entry in the caller's map is skipped, and only plain values
                // register a parameter.
                for (String name : sql.getParameterNames()) {
                    IRdmParameterComponent value = param2value.get(name);
                    if (value == null) continue;

                    value.accept(new IRdmParameterComponent.IRdmParameterComponentCollector() {
                        @Override
                        public void collect(RdmDiagramParameterComposite composite) {
                            // not supported
                        }

                        @Override
                        public void collect(RdmDiagramParameterValue value) {
                            b.registerParameter(value.getType(), value.getValue());
                        }
                    });
                }
                IRdmSelect select = persistenceLayer.createSelect(b);

                final RdmDiagramParameterComposite composite = new RdmDiagramParameterComposite();

                // Every result row is read, since process always returns true; each row gets a
                // fresh map filled by all nested parameters, which is then added to the composite.
                select.selectBig(new IRdmSelect.IRdmSelectRowProcessor() {
                    @Override
                    public boolean process(IRdmRow r) {

                        Map<String, IRdmParameterComponent> paramName2value = new HashMap<String, IRdmParameterComponent>();
                        for (IRdmSqlDiagramParameterConfigInstance param : paramInstColl) {
                            param.appendValue(r, sqlProvider, paramName2value);
                        }
                        composite.add(paramName2value);
                        return true;
                    }
                });

                // The name field keys the result here, not the loop variable; the composite is
                // stored even when the query returns no rows, and then holds no maps.
                param2value.put(name, composite);
            }

            // Adds no column name, so this parameter contributes nothing to an enclosing select
            // list.
            @Override
            public void appendSqlName(Collection<String> columnNames) {
            }

            @Override
            public void registerColumn(IRdmStatements.IRdmSqlSelectBuilder b, Map<String, IRdmTableNaturalColumn> registeredColumns) {
            }
        };
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RdmSqlValueConfig getSql() {
        return sql;
    }

    public void setSql(RdmSqlValueConfig sql) {
        this.sql = sql;
    }

    public IRdmSqlDiagramParameterConfig[] getParameters() {
        return parameters;
    }

    public void setParameters(IRdmSqlDiagramParameterConfig[] parameters) {
        this.parameters = parameters;
    }
}
