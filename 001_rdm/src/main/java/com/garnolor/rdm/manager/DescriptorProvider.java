/*
 * Builds descriptors of entities, their fields and one-to-many relationships from the
 * configuration container, and keeps each built descriptor in a map held by this provider, keyed
 * by entity name or by entity and relation name. Field lookups go through the entity descriptor,
 * which creates one field descriptor per column when it is built. Relationship lookups fetch the
 * relationship by name from the container and accept it only when its parent table matches the
 * requested entity or no entity is given. Entity descriptors report themselves as not editable,
 * and relationship descriptors have no sub-relations.
 */
package com.garnolor.rdm.manager;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.codec.ControlValueType;
import com.garnolor.mdm.shared.data.IDataEntityDescriptor;
import com.garnolor.mdm.shared.data.IDataFieldDescriptor;
import com.garnolor.mdm.shared.data.IDataRelationDescriptor;
import com.garnolor.mdm.shared.data.IDescriptorProvider;
import com.garnolor.mdm.shared.data.IFieldLookupReference;
import com.garnolor.mdm.shared.data.IFieldRelationshipReference;
import com.garnolor.mdm.shared.data.IFieldValuePresenterConfig;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.config.IRdmValuePresenterConfig;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.utils.RdmTypeConvertor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DescriptorProvider implements IDescriptorProvider {

    /**
     * Source of entities and relationships; it is final, so it is never replaced after
     * construction.
     */
    private final IRdmConfigurationContainer container;
    /**
     * Filled lazily by findEntityDescriptor; this class never removes entries.
     */
    private Map<String, IDataEntityDescriptor<String>> entityDescriptorsCache = new HashMap<>();
    /**
     * Keyed by makeRelationKey, so the same relation requested under a different entity name gets
     * its own entry.
     */
    private Map<String, IDataRelationDescriptor<String>> relationsCache = new HashMap<>();

    public DescriptorProvider(IRdmConfigurationContainer container) {
        this.container = container;
    }

    @Override
    public IDataEntityDescriptor<String> findEntityDescriptor(String entity) {
        // On a miss the container is asked with mustExist set to true, so an unknown name arrives
        // as an exception, which is caught below, rather than as null.
        IDataEntityDescriptor<String> desc = entityDescriptorsCache.get(entity);
        if (desc == null) {
            IDataEntityDescriptor<String> eDesc = null;
            try {
                eDesc = new RdmEntityDescriptor(container.getEntity(entity, true));
            } catch (RdmExecException | RdmSqlException e) {
                // unknown entity is cached as null
            }
            entityDescriptorsCache.put(entity, eDesc);
            desc = eDesc;
        }
        return desc;
    }

    @Override
    public IDataFieldDescriptor<String> findFieldDescriptor(String entity, String field) {
        // Resolves through the entity cache, so the first field lookup for an entity builds its
        // whole descriptor; an unknown entity yields null here, and an unknown field yields null
        // from the field map.
        IDataEntityDescriptor<String> eDesc = findEntityDescriptor(entity);
        if (eDesc == null) {
            return null;
        }
        return eDesc.findField(field);
    }

    private String makeRelationKey(String entityName, String relationName) {
        // Example: entity ORDERS and relation ITEMS give the key ORDERS_ITEMS; a null entity name
        // is concatenated as the text null, giving null_ITEMS.
        return entityName + "_" + relationName;
    }

    @Override
    public IDataRelationDescriptor<String> findRelationDescriptor(String entityName, String relationName) {
        String key = makeRelationKey(entityName, relationName);
        IDataRelationDescriptor<String> desc = relationsCache.get(key);
        if (desc != null) {
            return desc;
        }
        // The container is searched by relation name alone; the entity name only takes part in the
        // parent check below and in the cache key.
        Rdm1NRelationship relation = container.get1NRelationship(relationName);
        if (relation == null) {
            relationsCache.put(key, null);
            return null;
        }
        // A relation whose parent is a different entity is treated as not found for the requested
        // entity.
        if (!checkSource(entityName, relation)) {
            relationsCache.put(key, null);
            return null;
        }
        // The descriptor copies the names and column arrays from the relationship now, so later
        // lookups with the same key return that snapshot.
        desc = new RdmRelationshipDescriptor(relation);
        relationsCache.put(key, desc);
        return desc;
    }

    private boolean checkSource(String reqSource, Rdm1NRelationship relation) {
        // A null entity name skips the check, so any relation with the given name is accepted.
        if (reqSource == null) {
            return true;
        }
        // String.equals is an exact, case-sensitive match against the parent table's name, and the
        // child table is never checked.
        return reqSource.equals(relation.getParentTable().getName());
    }

    /**
     * Snapshot of an entity's name, label and columns, taken in the constructor; it is public, so
     * callers can adapt a descriptor to this class.
     */
    public static class RdmEntityDescriptor implements IDataEntityDescriptor<String> {

        private String name;
        private String label;
        /**
         * A HashMap, so getFields returns the fields in no defined order.
         */
        private Map<String, IDataFieldDescriptor<String>> fields = new HashMap<>();

        public RdmEntityDescriptor(IRdmEntity entity) {
            this.name = entity.getName();
            this.label = entity.getLabel();
            // Fields are built last, and each field descriptor receives this owner while
            // construction is still under way, so the field constructor only stores the reference.
            initializeFields(entity);
        }

        private void initializeFields(IRdmEntity entity) {
            IRdmColumn[] cols = entity.getColumns();
            // An entity with no column array gets an empty field map instead of failing.
            if (cols != null) {
                for (IRdmColumn col : cols) {
                    // A repeated column name replaces the earlier field descriptor, so only the
                    // last column with that name is kept.
                    fields.put(col.getName(), new RdmFieldDescriptor(col, this));
                }
            }
        }

        @Override
        public <T> T adapt(Class<T> clazz) {
            // The class comparison is exact, so asking for any other type, even Object or a
            // superinterface, returns null; the unchecked casts hold because clazz is one of this
            // object's own types.
            if (IDataEntityDescriptor.class.equals(clazz))
                return (T) this;
            if (RdmEntityDescriptor.class.equals(clazz))
                return (T) this;
            return null;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public boolean isEditable() {
            // Entity-level editing is always reported as off, independent of the per-field
            // editable flags.
            return false;
        }

        @Override
        public Collection<IDataFieldDescriptor<String>> getFields() {
            // Returns the live values view of the field map, not a copy.
            return fields.values();
        }

        @Override
        public IDataFieldDescriptor<String> findField(String name) {
            return fields.get(name);
        }

    }

    /**
     * Per-column snapshot; its private constructor is still reachable from RdmEntityDescriptor
     * because both classes are nested in the same outer class.
     */
    private static class RdmFieldDescriptor implements IDataFieldDescriptor<String> {

        private IDataEntityDescriptor<String> entityDescriptor;

        private final String name;
        private final String label;
        private final RdmColumnType type;
        private final String format;
        private final String description;
        private final boolean required;
        private final boolean editable;
        private final boolean isFk;
        private final boolean hasLookup;
        private final IFieldLookupReference lookup;
        private final IRdmValuePresenterConfig valuePresenterConfig;

        private RdmFieldDescriptor(IRdmColumn column, IDataEntityDescriptor<String> entityDescriptor) {
            this.name = column.getName();
            this.label = column.getLabel();
            this.type = column.getType();
            this.entityDescriptor = entityDescriptor;
            this.format = column.getFormat();
            this.description = column.getDescription();
            // Editable is the inverse of the column's read-only flag.
            this.editable = !column.isReadOnly();
            this.required = column.isRequired();
            // A column counts as a foreign key when it carries any relationship, and as having a
            // lookup when it has any lookup type.
            this.isFk = column.getRelationship() != null;
            this.hasLookup = column.getLookupType() != null;
            this.lookup = null;
            this.valuePresenterConfig = column.getValuePresenter();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public ControlValueType getType() {
            // Converted from the stored column type on every call, whereas the other attributes
            // are read once in the constructor.
            return RdmTypeConvertor.toControlValueType(type);
        }

        @Override
        public <T> T adapt(Class<T> clazz) {
            if (IDataFieldDescriptor.class.equals(clazz))
                return (T) this;
            if (RdmFieldDescriptor.class.equals(clazz))
                return (T) this;
            return null;
        }

        @Override
        public IDataEntityDescriptor<String> getEntityDefinition() {
            return this.entityDescriptor;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getFormat() {
            return format;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public boolean isEditable() {
            return editable;
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        @Override
        public boolean hasLookup() {
            return hasLookup;
        }

        @Override
        public IFieldLookupReference lookup() {
            return lookup;
        }

        @Override
        public IFieldRelationshipReference relationship() {
            return null;
        }

        @Override
        public boolean isForeignKey() {
            return isFk;
        }

        @Override
        public IFieldValuePresenterConfig getValuePresenter() {
            // Without a presenter config on the column this returns null. Otherwise each call
            // returns a new wrapper that reads the column's presenter config only when its methods
            // are called; the id is the presenter's name.
            if (valuePresenterConfig == null) {
                return null;
            }
            return (new IFieldValuePresenterConfig() {

                @Override
                public Map<String, String> getParameters() {
                    return valuePresenterConfig.getParameters();
                }

                @Override
                public String getId() {
                    return valuePresenterConfig.getName();
                }
            });

        }

        @Override
        public boolean isSortable() {

            return false;
        }

    }

    /**
     * Snapshot of a one-to-many relationship in which the parent table is the from side and the
     * child table is the to side.
     */
    private static class RdmRelationshipDescriptor implements IDataRelationDescriptor<String> {

        private final String name;
        private final String label;
        private final String fromEntityName;
        private final String toEntityName;
        private final String[] fromColumns;
        private final String[] toColumns;

        private RdmRelationshipDescriptor(Rdm1NRelationship relationship) {
            this.name = relationship.getName();
            this.label = relationship.getLabel();

            this.fromEntityName = relationship.getParentTable().getName();
            this.toEntityName = relationship.getChildTable().getName();

            // The arrays are stored as received, and getFromColumns and getToColumns return these
            // same references on every call.
            this.fromColumns = relationship.getParentColumnNames();
            this.toColumns = relationship.getChildColumnNames();
        }

        @Override
        public <T> T adapt(Class<T> clazz) {
            if (IDataRelationDescriptor.class.equals(clazz))
                return (T) this;
            if (RdmRelationshipDescriptor.class.equals(clazz))
                return (T) this;
            return null;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getFromEntityName() {
            return fromEntityName;
        }

        @Override
        public String getToEntityName() {
            return toEntityName;
        }

        @Override
        public String[] getFromColumns() {
            return fromColumns;
        }

        @Override
        public String[] getToColumns() {
            return toColumns;
        }

        @Override
        public Collection<IDataRelationDescriptor<String>> getSubRelations() {
            // Relationships described here are flat: the returned list is empty and cannot be
            // modified.
            return Collections.emptyList();
        }

    }
}
