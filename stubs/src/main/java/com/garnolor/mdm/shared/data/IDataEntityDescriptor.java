// Replacement for the mdm-shared library type com.garnolor.mdm.shared.data.IDataEntityDescriptor.
package com.garnolor.mdm.shared.data;

import com.garnolor.mdm.shared.IAdaptable;

import java.util.Collection;
import java.util.Collections;

/**
 * Description of a data entity and its fields.
 *
 * @param <K> key type of the entity's records
 */
public interface IDataEntityDescriptor<K> extends IAdaptable {

    String getName();

    String getLabel();

    boolean isEditable();

    /**
     * The entity's own fields.
     */
    Collection<IDataFieldDescriptor<K>> getFields();

    /**
     * The field with this name, or null.
     */
    IDataFieldDescriptor<K> findField(String name);

    /**
     * Fields the system adds to every record; none unless an entity says otherwise.
     */
    default Collection<IDataFieldDescriptor<K>> getSystemFields() {
        return Collections.emptyList();
    }
}
