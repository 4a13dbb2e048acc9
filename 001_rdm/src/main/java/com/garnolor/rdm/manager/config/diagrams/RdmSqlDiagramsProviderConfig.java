/*
 * Loads diagram objects, their endpoints and the relations between them from configured SQL
 * templates, and hands them out through a provider instance. createInstance returns an anonymous
 * instance whose query methods each open a transaction, fill each template's table placeholders
 * with SQL from the supplied provider, wrap the result as "select cols from (...) a", register
 * typed columns and turn the streamed rows into Type, Endpoint, Detail, DiagramObject and
 * DiagramRelation values. Object listing runs createObjectsSelect and then getObjects, and
 * getObjectsData adds an id filter between the two. Each DiagramObject runs its own endpoint
 * query, filtered to its id, while the object rows are still being read.
 */
package com.garnolor.rdm.manager.config.diagrams;

import static com.garnolor.mdm.gwt.GwtIterableUtils.appendJoinCollection;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.gwt.GwtIterableUtils.IRdmItemAppender;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.IRdmSelectRowProcessor;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.IRdmSqlSelectBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction.IRdmTransactionRunner;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo.RdmViewMode;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObject;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObjectDetail;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObjectEndpoint;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObjectType;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramRelation;
import com.garnolor.rdm.manager.data.diagrams.IRdmParameterComponent;
import com.garnolor.rdm.manager.data.validations.RdmTableValidatorConfig.IRdmTablesSqlSelectProvider;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.stringtemplate.v4.ST;

public class RdmSqlDiagramsProviderConfig implements IRdmDiagramObjectsProviderConfig {
    
    /**
     * Object type identified only by its name string, so two rows that carry the same type text
     * give equal, hash-compatible Type values.
     */
    private static class Type implements IRdmDiagramObjectType {
        private final String name;

        Type(String name) {
            this.name = name;
        }
        
        /**
         * Only another Type can be equal, and only when the names match exactly, so "Table" and
         * "table" are different types.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Type))
                return false;
            
            return ((Type)obj).name.equals(name);
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Uses the name's hash so that equal names land in the same bucket, keeping this
         * consistent with equals.
         */
        @Override
        public int hashCode() {
            return name.hashCode();
        }        
    }
    
    /**
     * Immutable endpoint whose name and type are copied out of one result row when it is built.
     */
    private static class Endpoint implements IRdmDiagramObjectEndpoint {
        private final String name;
        private final String type;

        /**
         * Passes null as the type column; relation ends use this form because their query
         * registers only an endpoint name column.
         */
        Endpoint(IRdmRow r, IRdmTableNaturalColumn nameColumn) {
            this(r, nameColumn, null);
        }
        
        Endpoint(IRdmRow r, IRdmTableNaturalColumn nameColumn, IRdmTableNaturalColumn typeColumn) {
            name = r.getString(nameColumn);
            type = r.getString(typeColumn);
        }
        
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getType() {
            return type;
        }        
    }
    
    /**
     * Pairs a numeric key read from the object row with the entity name taken from the detail
     * configuration rather than from the row.
     */
    private static class Detail implements IRdmDiagramObjectDetail {
        private final Long gpk;
        private final String entityName;

        Detail(Long gpk, String entityName) {
            this.gpk = gpk;
            this.entityName = entityName;
        }
        
        @Override
        public Long getGpk() {
            return gpk;
        }

        @Override
        public String getEntityName() {
            return entityName;
        }        
    }
    
    /**
     * One diagram object built from a single row of the objects query, together with the endpoints
     * loaded for it by a second query.
     */
    static class DiagramObject implements IRdmDiagramObject {
        private final String id;
        private final Type type;
        private final Detail detail;
        /**
         * Holds the map filled by the parameter instances for this row; the constructor stores the
         * caller's map as given.
         */
        private final Map<String, IRdmParameterComponent> values;
        /**
         * Not final because either the try block or the catch block assigns it.
         */
        private Collection<IRdmDiagramObjectEndpoint> endpoints;

        DiagramObject(RdmSqlDiagramsObjectsSqlConfig objectsSql, RdmSqlDiagramsEndPointsSqlConfig endPointsSql, 
                          IRdmRow r, IRdmPersistenceLayer persistenceLayer, 
                          Map<String, IRdmTableNaturalColumn> columns, Map<String, IRdmParameterComponent> paramName2value,
                          IRdmTablesSqlSelectProvider sqlProvider, RdmViewMode mode) {
            // Columns are looked up by configured name in the case-insensitive map from
            // createObjectsSelect; id must be assigned before initEndpoints, which filters on it.
            id = r.getString(columns.get(objectsSql.getIdColumnName()));
            type = new Type(r.getString(columns.get(objectsSql.getTypeColumnName())));
            values = paramName2value;
            // Only built when a detail is configured; the key is read as a double and truncated
            // toward zero by longValue, so 42.0 becomes 42 and 42.9 also becomes 42.
            detail = objectsSql.getDetail() == null ? null : new Detail(Double.valueOf(r.getDouble(columns.get(objectsSql.getDetail().getGpkColumnName()))).longValue(), objectsSql.getDetail().getEntityName());
            // If the endpoint query throws RdmSqlException, the trace is printed and construction
            // still completes, so getEndpoints returns an empty collection for this
            // object.
            try {                
                endpoints = initEndpoints(endPointsSql, persistenceLayer, sqlProvider, mode);
            } catch (RdmSqlException e) {
                e.printStackTrace();
                endpoints = new ArrayList<>();
            }
        }
        
        /**
         * Runs a separate query in its own transaction that selects parent id, endpoint name and
         * endpoint type, then keeps only the rows whose parent id equals this object's id.
         */
        private Collection<IRdmDiagramObjectEndpoint> initEndpoints(final RdmSqlDiagramsEndPointsSqlConfig endPointsSql, final IRdmPersistenceLayer persistenceLayer, final IRdmTablesSqlSelectProvider sqlProvider, final RdmViewMode mode) {
            return persistenceLayer.createTransaction().run(new IRdmTransactionRunner<Collection<IRdmDiagramObjectEndpoint>>() {                
                @Override
                public Collection<IRdmDiagramObjectEndpoint> run(IRdmTransaction tran) {
                    final IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
                    // The configured SQL is a StringTemplate; each name listed in getTables is an
                    // attribute that gets replaced by the provider's SQL for that table.
                    final ST sqlTemplate = RdmUtil.createST(endPointsSql.getSql().getSql());
                    final Collection<RdmSelectParameter> parameters = new ArrayList<>();
                    // For a template "select * from <orders>" with table "orders", the placeholder
                    // becomes whatever createSql returns for orders in the given view mode.
                    for (String tn : endPointsSql.getSql().getTables()) {
                        sqlTemplate.add(tn, sqlProvider.createSql(tn, false, mode, parameters));
                    }

                    // A plain HashSet drops exact duplicates, so if the parent and name columns
                    // share one name it is selected once; the select-list order follows hash
                    // order, not insertion order.
                    Collection<String> columnNames = new HashSet<>();
                    columnNames.add(endPointsSql.getEndPointParentObjectName());
                    columnNames.add(endPointsSql.getEndPointNameColumnName());
                    columnNames.add(endPointsSql.getEndPointTypeColumnName());

                    b.append("select ");
                    // Writes the column names separated by commas, giving for example "select
                    // PARENT,NAME,TYPE from (...) a".
                    appendJoinCollection(b, columnNames, ",", new IRdmItemAppender<String, IRdmSqlSelectBuilder>() {
                        @Override
                        public void append(IRdmSqlSelectBuilder b, String i) {
                            b.append(i);
                        }
                    });
                    b.append(" from (");
                    b.append(sqlTemplate.render());
                    b.append(") a");

                    // All three endpoint columns are registered as strings, and rows are read back
                    // through these registered column handles rather than by position.
                    final IRdmTableNaturalColumn objectIdColumn = b.registerColumn(persistenceLayer.createNaturalColumn1(endPointsSql.getEndPointParentObjectName(), RdmColumnType.STRING, null));
                    final IRdmTableNaturalColumn nameColumn = b.registerColumn(persistenceLayer.createNaturalColumn1(endPointsSql.getEndPointNameColumnName(), RdmColumnType.STRING, null));
                    final IRdmTableNaturalColumn typeColumn = b.registerColumn(persistenceLayer.createNaturalColumn1(endPointsSql.getEndPointTypeColumnName(), RdmColumnType.STRING, null));

                    final Collection<IRdmDiagramObjectEndpoint> endpoints = new ArrayList<>();
                    // The select is created from the finished builder, and the filter is then made
                    // from that select before selectBig reads any row.
                    final IRdmSelect select = persistenceLayer.createSelect(b);
                                                
                    // only the endpoints belonging to this object
                    final RdmFilterDefinition filter = select.createFilter();
                    // Compares the parent-id column against this object's id as a string literal,
                    // so each object fetches only its own endpoints.
                    filter.setRootExpression(filter.createBinaryOperator("=", filter.createColumnExpression(objectIdColumn), filter.createLiteralExpression(id, RdmColumnType.STRING)));
                    
                    // Every returned row becomes one Endpoint with both name and type filled in.
                    select.selectBig(new IRdmSelectRowProcessor() {                        
                        @Override
                        public boolean process(IRdmRow r) {
                            endpoints.add(new Endpoint(r, nameColumn, typeColumn));
                            return true;
                        }
                    });

                    return endpoints;                     
                }
            });
        }

        @Override
        public Collection<IRdmDiagramObjectEndpoint> getEndpoints() {
            return endpoints;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public IRdmDiagramObjectType getType() {
            return type;
        }

        @Override
        public Map<String, IRdmParameterComponent> getValues() {
            return values;
        }

        @Override
        public IRdmDiagramObjectDetail getDetail() {
            return detail;
        }        
    }
    
    /**
     * Immutable relation read from one row: a name, an optional orientation flag, and for each
     * side an object id plus an endpoint that carries a name but no type.
     */
    static class DiagramRelation implements IRdmDiagramRelation {
        private final String name;
        private final boolean orientation;
        private final Endpoint source;
        private final Endpoint target;
        private final String sourceId;
        private final String targetId;

        DiagramRelation(IRdmRow r, IRdmTableNaturalColumn nameColumn, 
                               IRdmTableNaturalColumn thisObjectColumn, IRdmTableNaturalColumn thisEndpointColumn, 
                               IRdmTableNaturalColumn relatedObjectColumn, IRdmTableNaturalColumn relatedEndpointColumn, IRdmTableNaturalColumn orientationColumn) {
            name = r.getString(nameColumn);
            // When no orientation column is configured the flag is false for every relation.
            orientation = orientationColumn == null ? false : r.getBoolean(orientationColumn);
            sourceId = r.getString(thisObjectColumn);
            // Built through the two-argument Endpoint constructor, so the source endpoint's type
            // comes from a null type column; the target is built the same way.
            source = new Endpoint(r, thisEndpointColumn);
            targetId = r.getString(relatedObjectColumn);
            target = new Endpoint(r, relatedEndpointColumn);
        }

        @Override
        public IRdmDiagramObjectEndpoint getSource() {
            return source;
        }

        @Override
        public IRdmDiagramObjectEndpoint getTarget() {
            return target;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getSourceId() {
            return sourceId;
        }

        @Override
        public String getTargetId() {
            return targetId;
        }

        @Override
        public boolean getOrientation() {
            return orientation;
        }        
    }

    /**
     * The three SQL configurations are package-visible, set through the setters below and read by
     * the instance's methods each time those run.
     */
    RdmSqlDiagramsObjectsSqlConfig objectsSql;
    
    RdmSqlDiagramsEndPointsSqlConfig endPointsSql;

    RdmSqlDiagramsRelationsSqlConfig relationsSql;
    /**
     * The returned anonymous class reads objectsSql, endPointsSql and relationsSql through this
     * outer object at call time, so a later setter call changes what an existing instance queries.
     */
    @Override
    public IRdmDiagramObjectsProviderConfigInstance createInstance(final ISimpleServerMessageReporter context, final IRdmPersistenceLayer persistenceLayer) {
                
        return new IRdmDiagramObjectsProviderConfigInstance() {

            @Override
            public Collection<IRdmDiagramObject> getAvailableObjects(final IRdmTablesSqlSelectProvider sqlProvider, final RdmViewMode mode) {
                // Builds the unfiltered objects select and reads all of its rows inside one
                // transaction.
                return persistenceLayer.createTransaction().run(new IRdmTransactionRunner<Collection<IRdmDiagramObject>>() {
                    @Override
                    public Collection<IRdmDiagramObject> run(IRdmTransaction tran) {                   
                        RdmDiagramObjectsSelect objectsSelect = createObjectsSelect(sqlProvider, mode, tran);
                        return getObjects(sqlProvider, mode, objectsSelect);
                    }
                });
            }

            @Override
            public Collection<IRdmDiagramRelation> getRelations(final IRdmTablesSqlSelectProvider sqlProvider, final RdmViewMode mode) {
                // Reads every relation row in one transaction, using the same template filling and
                // "select cols from (...) a" wrapping as the endpoint query.
                return persistenceLayer.createTransaction().run(new IRdmTransactionRunner<Collection<IRdmDiagramRelation>>() {                    
                    @Override
                    public Collection<IRdmDiagramRelation> run(IRdmTransaction tran) {
                        final IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
                        final ST sqlTemplate = RdmUtil.createST(relationsSql.getSql().getSql());
                        final Collection<RdmSelectParameter> parameters = new ArrayList<>();
                        for (String tn : relationsSql.getSql().getTables()) {
                            sqlTemplate.add(tn, sqlProvider.createSql(tn, false, mode, parameters));
                        }

                        Collection<String> columnNames = new HashSet<>();
                        columnNames.add(relationsSql.getNameColumnName());
                        
                        // The orientation column is optional; it is selected here and registered
                        // below only when a name is configured.
                        if (relationsSql.getOrientationColumnName() != null)
                            columnNames.add(relationsSql.getOrientationColumnName());
                        columnNames.add(relationsSql.getThisObjectNameColumnName());
                        columnNames.add(relationsSql.getThisEndPointColumnName());
                        columnNames.add(relationsSql.getRelatedObjectNameColumnName());
                        columnNames.add(relationsSql.getRelatedEndPointColumnName());

                        b.append("select ");
                        appendJoinCollection(b, columnNames, ",", new IRdmItemAppender<String, IRdmSqlSelectBuilder>() {
                            @Override
                            public void append(IRdmSqlSelectBuilder b, String i) {
                                b.append(i);
                            }
                        });
                        b.append(" from (");
                        b.append(sqlTemplate.render());
                        b.append(") a");

                        final IRdmTableNaturalColumn nameColumn = b.registerColumn(persistenceLayer.createNaturalColumn1(relationsSql.getNameColumnName(), RdmColumnType.STRING, null));
                        // Registered as BOOLEAN so DiagramRelation can read it with getBoolean; it
                        // stays null when absent, and DiagramRelation then takes the false branch.
                        final IRdmTableNaturalColumn orientationColumn = relationsSql.getOrientationColumnName() == null ? null : b.registerColumn(persistenceLayer.createNaturalColumn1(relationsSql.getOrientationColumnName(), RdmColumnType.BOOLEAN, null));
                        final IRdmTableNaturalColumn thisObjectColumn = b.registerColumn(persistenceLayer.createNaturalColumn1(relationsSql.getThisObjectNameColumnName(), RdmColumnType.STRING, null));
                        final IRdmTableNaturalColumn thisEndpointColumn = b.registerColumn(persistenceLayer.createNaturalColumn1(relationsSql.getThisEndPointColumnName(), RdmColumnType.STRING, null));
                        final IRdmTableNaturalColumn relatedObjectColumn = b.registerColumn(persistenceLayer.createNaturalColumn1(relationsSql.getRelatedObjectNameColumnName(), RdmColumnType.STRING, null));
                        final IRdmTableNaturalColumn relatedEndpointColumn = b.registerColumn(persistenceLayer.createNaturalColumn1(relationsSql.getRelatedEndPointColumnName(), RdmColumnType.STRING, null));

                        // DiagramRelation keeps Object's equals and hashCode, so the set holds one
                        // entry per row even when two rows carry identical values.
                        final Collection<IRdmDiagramRelation> relations = new HashSet<>();
                        persistenceLayer.createSelect(b).selectBig(new IRdmSelectRowProcessor() {                        
                            @Override
                            public boolean process(IRdmRow r) {
                                relations.add(new DiagramRelation(r, nameColumn, thisObjectColumn, thisEndpointColumn, relatedObjectColumn, relatedEndpointColumn, orientationColumn));
                                return true;
                            }
                        });

                        return relations;  
                    }
                });
            }

            @Override
            public Collection<String> usedTables() {
                // Gathers the tables named by all three SQL configurations; the set collapses a
                // table that appears in more than one of them.
                Collection<String> usedTables = new HashSet<>();
                objectsSql.getSql().collectTables(usedTables);
                relationsSql.getSql().collectTables(usedTables);
                endPointsSql.getSql().collectTables(usedTables);
                return usedTables;
            }

            // Carries what getObjects needs from createObjectsSelect: the prepared select, the
            // name-to-column map and the parameter instances whose columns were registered.
            class RdmDiagramObjectsSelect {
                IRdmSelect select;
                Map<String, IRdmTableNaturalColumn> registeredColumns;
                Collection<IRdmSqlDiagramParameterConfigInstance> parameters;
                
                RdmDiagramObjectsSelect(IRdmSelect select, Map<String, IRdmTableNaturalColumn> registeredColumns, Collection<IRdmSqlDiagramParameterConfigInstance> parameters) {
                    this.select = select;
                    this.registeredColumns = registeredColumns;
                    this.parameters = parameters;
                }
            }

            // Registers a column only the first time its name is seen, so the first caller fixes
            // the column type; with a case-insensitive map, "ID" after "id" is skipped.
            private void registerColumn(IRdmSqlSelectBuilder b, Map<String, IRdmTableNaturalColumn> registeredColumns, String name, RdmColumnType type) {
                if (!registeredColumns.containsKey(name)) {
                    IRdmTableNaturalColumn column = b.registerColumn(persistenceLayer.createNaturalColumn1(name, type, null));
                    registeredColumns.put(name, column);
                }
            }
            
            // Builds, but does not run, the objects query: the id and type columns, the optional
            // detail key and each parameter's own columns, selected from the rendered template.
            final RdmDiagramObjectsSelect createObjectsSelect(final IRdmTablesSqlSelectProvider sqlProvider, final RdmViewMode mode, IRdmTransaction tran) {
                final boolean hasDetailDefined = objectsSql.getDetail() != null;
                final IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
                ST sqlTemplate = RdmUtil.createST(objectsSql.getSql().getSql());

                for (String tn : objectsSql.getSql().getTables()) {
                    // Unlike the endpoint and relation queries, no parameter collection is passed
                    // to createSql here.
                    sqlTemplate.add(tn, sqlProvider.createSql(tn, false, mode, null));
                }

                // case-insensitive so that a column shared by several roles is selected only once
                Collection<String> columnNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                columnNames.add(objectsSql.getIdColumnName());
                columnNames.add(objectsSql.getTypeColumnName());

                if (hasDetailDefined) {
                    columnNames.add(objectsSql.getDetail().getGpkColumnName());
                }

                // Fresh parameter instances are created on every call, and each adds its SQL
                // column names to the shared column set.
                Collection<IRdmSqlDiagramParameterConfigInstance> paramInstColl = new ArrayList<IRdmSqlDiagramParameterConfigInstance>();
                for (IRdmSqlDiagramParameterConfig par : objectsSql.getParameters()) {
                    IRdmSqlDiagramParameterConfigInstance instance = par.createInstance(persistenceLayer);
                    paramInstColl.add(instance);
                    instance.appendSqlName(columnNames);
                }

                b.append("select ");
                appendJoinCollection(b, columnNames, ",", new IRdmItemAppender<String, IRdmSqlSelectBuilder>() {
                    @Override
                    public void append(IRdmSqlSelectBuilder b, String i) {
                        b.append(i);
                    }
                });
                b.append(" from (");
                b.append(sqlTemplate.render());
                b.append(") a");

                // Case-insensitive as well, so a lookup by configured name finds the column
                // whatever case it was registered under.
                Map<String, IRdmTableNaturalColumn> registeredColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                // The registration order is id, type, parameter columns, then detail key, and with
                // the skip rule an earlier role decides the type of a shared name.
                registerColumn(b, registeredColumns, objectsSql.getIdColumnName(), RdmColumnType.STRING);
                registerColumn(b, registeredColumns, objectsSql.getTypeColumnName(), RdmColumnType.STRING);
                for (IRdmSqlDiagramParameterConfigInstance inst : paramInstColl) {
                    inst.registerColumn(b, registeredColumns);
                }

                if (hasDetailDefined) {
                    // If the detail key column has the same name as the id column, it was already
                    // registered as STRING and stays so, because registerColumn skips known names.
                    registerColumn(b, registeredColumns, objectsSql.getDetail().getGpkColumnName(), RdmColumnType.BIG_INTEGER);
                }
                IRdmSelect select = persistenceLayer.createSelect(b);                
                return new RdmDiagramObjectsSelect(select, registeredColumns, paramInstColl);
            }

            // Runs the prepared select and turns each row into a DiagramObject; any filter added
            // to the select beforehand applies to this run.
            final Collection<IRdmDiagramObject> getObjects(final IRdmTablesSqlSelectProvider sqlProvider, final RdmViewMode mode, final RdmDiagramObjectsSelect objectSelect) {
                final Collection<IRdmDiagramObject> objects = new ArrayList<>();
                
                objectSelect.select.selectBig(new IRdmSelectRowProcessor() {                        
                    @Override
                    public boolean process(IRdmRow r) {
                        // A new map is built for every row so that each object gets its own
                        // parameter values from its own parameter instances.
                        Map<String, IRdmParameterComponent> paramName2value = new HashMap<>();
                        for (IRdmSqlDiagramParameterConfigInstance param : objectSelect.parameters) {
                            param.appendValue(r, sqlProvider, paramName2value);
                        }
                        // Constructing the object opens a new transaction for its endpoint query
                        // while this row scan is still in progress, so n object rows lead to n
                        // endpoint queries.
                        objects.add(new DiagramObject(objectsSql, endPointsSql, r, persistenceLayer, objectSelect.registeredColumns, paramName2value, sqlProvider, mode));
                        return true;
                    }
                });
                return objects;
            }

            @Override
            public Collection<IRdmDiagramObject> getObjectsData(final IRdmTablesSqlSelectProvider sqlProvider, final RdmViewMode mode, final Collection<String> ids) {
                
                return persistenceLayer.createTransaction().run(new IRdmTransactionRunner<Collection<IRdmDiagramObject>>() {
                    
                    @Override
                    public Collection<IRdmDiagramObject> run(IRdmTransaction tran) {
                        RdmDiagramObjectsSelect objectsSelect = createObjectsSelect(sqlProvider, mode, tran);    
                        RdmFilterDefinition filter = objectsSelect.select.createFilter();                                        
                        // Looks up the id column under its configured name, relying on the
                        // case-insensitive map filled by createObjectsSelect.
                        IRdmTableNaturalColumn idCol = objectsSelect.registeredColumns.get(objectsSql.getIdColumnName());
                        // The IN operator uses the registered type of the id column, which is
                        // STRING because id is always registered first.
                        filter.setRootExpression(filter.createInOperator(filter.createColumnExpression(idCol), ids, idCol.getType()));
                        return getObjects(sqlProvider, mode, objectsSelect);                       
                    }
                });
        
            }
        };
    }

    public RdmSqlDiagramsEndPointsSqlConfig getEndPointsSql() {
        return endPointsSql;
    }
    
    public RdmSqlDiagramsObjectsSqlConfig getObjectsSql() {
        return objectsSql;
    }

    public RdmSqlDiagramsRelationsSqlConfig getRelationsSql() {
        return relationsSql;
    }
    /**
     * Array of type names exposed only through getTypes and setTypes; the getter returns the
     * stored array itself.
     */
    private String[] types;

    public String[] getTypes() {
        return types;
    }

    /**
     * Replacing a configuration here takes effect on the next query of any instance already
     * created, since those instances read these fields when they run.
     */
    public void setEndPointsSql(RdmSqlDiagramsEndPointsSqlConfig endPointsSql) {
        this.endPointsSql = endPointsSql;
    }

    public void setObjectsSql(RdmSqlDiagramsObjectsSqlConfig objectsSql) {
        this.objectsSql = objectsSql;
    }

    public void setRelationsSql(RdmSqlDiagramsRelationsSqlConfig relationsSql) {
        this.relationsSql = relationsSql;
    }
    
    public void setTypes(String[] types) {
        this.types = types;
    }
}
