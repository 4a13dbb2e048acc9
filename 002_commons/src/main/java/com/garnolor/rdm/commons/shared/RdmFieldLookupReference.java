/*
 * Immutable lookup reference that describes a field's lookup either as a table and column pair or
 * as a relationship name with parent column names. The private constructor is reached only through
 * the two factory methods. Each factory fills one pair and leaves the other two fields null, so
 * callers must check which getters return non-null values.
 */
package com.garnolor.rdm.commons.shared;

import com.garnolor.mdm.shared.data.IFieldLookupReference;

public class RdmFieldLookupReference implements IFieldLookupReference {

    private final String lovTable;
    private final String lovColumn;
    private final String relationship;
    private final String[] parentColumnNames;

    /**
     * Relationship and parent column names stay null; only getTable and getColumn return the given
     * values.
     */
    public static RdmFieldLookupReference fromLov(String lovTable, String lovColumn) {
        return new RdmFieldLookupReference(null, null, lovTable, lovColumn);
    }

    public static RdmFieldLookupReference fromRelation(String relationship, String[] parentColumnNames) {
        return new RdmFieldLookupReference(relationship, parentColumnNames, null, null);
    }

    private RdmFieldLookupReference(String relationship, String[] parentColumnNames, String lovTable, String lovColumn) {
        this.lovTable = lovTable;
        this.lovColumn = lovColumn;
        this.relationship = relationship;
        this.parentColumnNames = parentColumnNames;
    }

    public String getTable() {
        return lovTable;
    }

    public String getColumn() {
        return lovColumn;
    }

    public String getRelationship() {
        return relationship;
    }

    /**
     * Returns the stored array itself rather than a copy, so changes a caller makes to it show up
     * in this instance.
     */
    public String[] getParentColumnNames() {
        return parentColumnNames;
    }

    /**
     * Compares class tokens by identity, so only these two exact types return this instance; a
     * supertype such as Object.class, or any other type, yields null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T adapt(Class<T> clazz) {
        if (RdmFieldLookupReference.class == clazz) {
            return (T) this;
        } else if (IFieldLookupReference.class == clazz) {
            return (T) this;
        }

        return null;
    }
}
