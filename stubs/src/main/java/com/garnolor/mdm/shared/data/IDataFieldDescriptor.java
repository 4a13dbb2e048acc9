// Replacement for the mdm-shared library type com.garnolor.mdm.shared.data.IDataFieldDescriptor.
package com.garnolor.mdm.shared.data;

import com.garnolor.mdm.shared.IAdaptable;

/**
 * Description of a field of a data entity.
 *
 * @param <K> key type of the entity's records
 */
public interface IDataFieldDescriptor<K> extends IFieldBasicDescriptor, IAdaptable {

    /**
     * The entity the field belongs to.
     */
    IDataEntityDescriptor<K> getEntityDefinition();

    String getLabel();

    String getFormat();

    String getDescription();

    boolean isEditable();

    boolean isRequired();

    boolean isSortable();

    boolean isForeignKey();

    boolean hasLookup();

    /**
     * Where the field's values are looked up, or null.
     */
    IFieldLookupReference lookup();

    /**
     * The relationship the field stands for, or null.
     */
    IFieldRelationshipReference relationship();

    /**
     * How the client presents the value, or null.
     */
    IFieldValuePresenterConfig getValuePresenter();
}
