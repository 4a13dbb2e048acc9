// Replacement for the mdm-shared library type com.garnolor.mdm.shared.data.IDataRelationDescriptor.
package com.garnolor.mdm.shared.data;

import com.garnolor.mdm.shared.IAdaptable;

import java.util.Collection;

/**
 * Description of a relationship from one entity (the "from" side) to another (the "to" side).
 *
 * @param <K> key type of the entities' records
 */
public interface IDataRelationDescriptor<K> extends IAdaptable {

    String getName();

    String getLabel();

    String getFromEntityName();

    String getToEntityName();

    String[] getFromColumns();

    String[] getToColumns();

    Collection<IDataRelationDescriptor<K>> getSubRelations();
}
