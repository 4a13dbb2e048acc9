/*
 * Presents a fixed set of tables as an entity-relationship diagram: each table becomes a diagram
 * object and each one-to-many relationship becomes an edge from the parent table to the child
 * table. Objects, endpoints and relations are rebuilt on every call from the table array passed to
 * the constructor, so nothing is cached. The same endpoint helpers name both the edge ends and the
 * endpoints each table lists, so an edge named R attaches at "1:R" on its parent and "1,n:R" on
 * its child. getAvailableObjects is getObjectsData without an id filter.
 */
package com.garnolor.rdm.manager.data.diagrams.rdm_er_diagram;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.config.diagrams.IRdmDiagramObjectsProviderConfigInstance;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObject;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObjectDetail;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObjectEndpoint;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObjectType;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramRelation;
import com.garnolor.rdm.manager.data.diagrams.IRdmParameterComponent;
import com.garnolor.rdm.manager.data.diagrams.RdmDiagramParameterComposite;
import com.garnolor.rdm.manager.data.diagrams.RdmDiagramParameterValue;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.data.validations.RdmTableValidatorConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RdmErDiagramInstance implements IRdmDiagramObjectsProviderConfigInstance
{

    private final String type;

    /**
     * Tables shown on the diagram; the array is stored as given, without copying, and its order
     * sets the order of the returned objects.
     */
    private final RdmTable[] tables;

    public RdmErDiagramInstance(String type, RdmTable[] tables)
    {
        this.type = type;
        this.tables = tables;
    }

    public String getType()
    {
        return type;
    }

    @Override
    public Collection<IRdmDiagramRelation> getRelations(RdmTableValidatorConfig.IRdmTablesSqlSelectProvider sqlProvider, RdmRowSelectionInfo.RdmViewMode mode)
    {
        // Only get1NChildRelationships is walked here, not the parent-side lists, so a
        // relationship is added once for each table whose child list contains it.
        Collection<IRdmDiagramRelation> relations = new ArrayList<>();
        for (RdmTable table : tables)
        {
            table.get1NChildRelationships().runForAll(new Rdm1NRelationships.IRdm1NRelationshipsRunner()
            {
                @Override
                public Void run(Rdm1NRelationship rel) throws RuntimeException
                {
                    // Each getter reads rel when it is called, not when the edge is built. The
                    // source is the parent table with endpoint "1:name" and the target is the
                    // child table with endpoint "1,n:name", mirroring what Table.getEndpoints
                    // lists.
                    relations.add(new IRdmDiagramRelation()
                    {

                        @Override
                        public String getTargetId()
                        {
                            return rel.getChildTableName();
                        }

                        @Override
                        public IRdmDiagramObjectEndpoint getTarget()
                        {
                            return createOnChildEndPoint(rel.getName());
                        }

                        @Override
                        public String getSourceId()
                        {
                            return rel.getParentTableName();
                        }

                        @Override
                        public IRdmDiagramObjectEndpoint getSource()
                        {
                            return createOnParentEndPoint(rel.getName());
                        }

                        @Override
                        public boolean getOrientation()
                        {
                            // Reports false for every edge built by this class.
                            return false;
                        }

                        @Override
                        public String getName()
                        {
                            return rel.getName();
                        }
                    });
                    // The runner must return Void, and null is the only value that type allows.
                    return null;
                }
            });
        }
        return relations;

    }

    @Override
    public Collection<IRdmDiagramObject> getAvailableObjects(RdmTableValidatorConfig.IRdmTablesSqlSelectProvider sqlProvider, RdmRowSelectionInfo.RdmViewMode mode)
    {
        // A null id collection turns off filtering in getObjectsData, so every table is returned.
        return getObjectsData(sqlProvider, mode, null);
    }

    @Override
    public Collection<String> usedTables()
    {
        // Returns an immutable empty set, so this provider reports no tables.
        return Collections.emptySet();
    }

    @Override
    public Collection<IRdmDiagramObject> getObjectsData(RdmTableValidatorConfig.IRdmTablesSqlSelectProvider sqlProvider, RdmRowSelectionInfo.RdmViewMode mode,
                                                        Collection<String> ids)
    {
        Collection<IRdmDiagramObject> diagramTables = new ArrayList<>();
        for (RdmTable table : tables)
        {
            // A null ids means no filter. Otherwise a table is kept only when its name is in ids,
            // so an empty collection yields no objects. The output follows the array order: tables
            // [A, B, C] with ids {C, A} gives A, then C.
            if ((ids == null || ids.contains(table.getName())))
            {
                diagramTables.add(new Table(table));
            }
        }

        return diagramTables;
    }

    /**
     * Diagram object view of one table. Every getter builds a new result from the wrapped table.
     */
    private static class Table implements IRdmDiagramObject
    {

        private final RdmTable table;

        Table(RdmTable table)
        {
            this.table = table;
        }

        @Override
        public String getId()
        {
            return table.getName();
        }

        @Override
        public Collection<IRdmDiagramObjectEndpoint> getEndpoints()
        {
            // First comes one "1:name" endpoint for each entry in the child-relationship list,
            // then one "1,n:name" endpoint for each entry in the parent-relationship list. These
            // names must match the ones getRelations gives its edges, or the edges have nothing to
            // attach to.
            Collection<IRdmDiagramObjectEndpoint> eps = new ArrayList<>();
            table.get1NChildRelationships().runForAll(new Rdm1NRelationships.IRdm1NRelationshipsRunner()
            {
                @Override
                public Void run(Rdm1NRelationship rel) throws RuntimeException
                {
                    eps.add(createOnParentEndPoint(rel.getName()));
                    return null;
                }
            });
            table.get1NParentRelationships().runForAll(new Rdm1NRelationships.IRdm1NRelationshipsRunner()
            {
                @Override
                public Void run(Rdm1NRelationship rel) throws RuntimeException
                {
                    eps.add(createOnChildEndPoint(rel.getName()));
                    return null;
                }
            });
            return eps;
        }

        @Override
        public IRdmDiagramObjectType getType()
        {
            // Each call creates a new Type, but Type compares by name, so the results of two calls
            // are equal and have the same hash.
            return new Type("Table");
        }

        @Override
        public Map<String, IRdmParameterComponent> getValues()
        {
            // Builds a new map with the table's name, label and descr, plus "columns", a composite
            // holding one map per column in getColumns order. Every entry is a STRING value. For
            // example, a table with two columns gives a composite of two maps with five entries
            // each.
            Map<String, IRdmParameterComponent> values = new HashMap<>();
            values.put("name", new RdmDiagramParameterValue(table.getName(), RdmColumnType.STRING));
            values.put("label", new RdmDiagramParameterValue(table.getLabel(), RdmColumnType.STRING));
            values.put("descr", new RdmDiagramParameterValue(table.getDescription(), RdmColumnType.STRING));
            RdmDiagramParameterComposite columns = new RdmDiagramParameterComposite();
            for (RdmColumn column : table.getColumns())
            {
                Map<String, IRdmParameterComponent> columnValues = new HashMap<>();
                columnValues.put("name", new RdmDiagramParameterValue(column.getName(), RdmColumnType.STRING));
                columnValues.put("label", new RdmDiagramParameterValue(column.getLabel(), RdmColumnType.STRING));
                // The column type is stored as its toString text, so readers get a string rather
                // than the type object. getType must not return null here.
                columnValues.put("type", new RdmDiagramParameterValue(column.getType().toString(), RdmColumnType.STRING));
                columnValues.put("descr", new RdmDiagramParameterValue(column.getDescription(), RdmColumnType.STRING));
                columnValues.put("domain", new RdmDiagramParameterValue(column.getDomainName(), RdmColumnType.STRING));
                columns.add(columnValues);
            }
            values.put("columns", columns);
            return values;
        }
        
        @Override
        public IRdmDiagramObjectDetail getDetail() {
            return new IRdmDiagramObjectDetail() {
                @Override
                public Long getGpk() {
                    // Tables carry no numeric key. The detail identifies the entity only by the
                    // table name.
                    return null;
                }
                @Override
                public String getEntityName() {
                    return table.getName();
                }
            };
        }
    }

    /**
     * Child-side endpoint name: relationship R becomes "1,n:R", typed "rel".
     */
    private static IRdmDiagramObjectEndpoint createOnChildEndPoint(final String name)
    {
        return createEndPoint("1,n:" + name, "rel");
    }

    /**
     * Parent-side endpoint name: relationship R becomes "1:R", typed "rel".
     */
    private static IRdmDiagramObjectEndpoint createOnParentEndPoint(final String name)
    {
        return createEndPoint("1:" + name, "rel");
    }

    /**
     * Returns a new anonymous endpoint over the captured values. It does not override equals, so
     * two endpoints with the same name are distinct by equals and must be matched by getName.
     */
    private static IRdmDiagramObjectEndpoint createEndPoint(final String name, final String type)
    {
        return new IRdmDiagramObjectEndpoint()
        {
            @Override
            public String getType()
            {
                return type;
            }

            @Override
            public String getName()
            {
                return name;
            }
        };
    }

    /**
     * Object type as a value: equality and hash depend only on the name.
     */
    private static class Type implements IRdmDiagramObjectType
    {
        private final String name;

        Type(String name)
        {
            this.name = name;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof Type))
            {
                return false;
            }
            // name must be non-null. A null name would throw here and in hashCode.
            return ((Type) obj).name.equals(name);
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public int hashCode()
        {
            return name.hashCode();
        }        
    }
}
