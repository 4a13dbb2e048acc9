// Replacement for the expression library's IObjectFormat: the attributes of a kind of IObject and
// the bindings that read and write them.
package com.garnolor.dqc.expressions.model.data;

import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;

/**
 * Format (attribute list) of objects.
 */
public interface IObjectFormat {

    ObjectAttributeInfo[] getColumns();

    /**
     * @return the attribute of that name, or null
     */
    ObjectAttributeInfo getColumnByName(String name);

    /**
     * @return accessor of the named attribute, or null when there is no such attribute
     */
    IObjectAttributeAccessor createBinding(String columnName);

    IObject createNewObject();
}
