/*
 * Wraps a relationship name as a field relationship reference that adapts only to its own class or
 * to the implemented interface and otherwise returns null; the name has no public getter.
 */
package com.garnolor.rdm.commons.shared;

import com.garnolor.mdm.shared.data.IFieldRelationshipReference;

public class RdmFieldRelationshipReference implements IFieldRelationshipReference {

    private final String relation;

    public RdmFieldRelationshipReference(String relation) {
        this.relation = relation;
    }

    private String getRelation() {
        return relation;
    }

    @Override
    public <T> T adapt(Class<T> clazz) {
        if (RdmFieldRelationshipReference.class == clazz) {
            return cast(this);
        } else if (IFieldRelationshipReference.class == clazz) {
            return cast(this);
        }

        return null;
    }

}
