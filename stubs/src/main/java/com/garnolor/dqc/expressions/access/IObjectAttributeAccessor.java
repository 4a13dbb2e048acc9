// Replacement for the expression library's IObjectAttributeAccessor: reads and writes one attribute
// of an IObject (see IObjectFormat.createBinding).
package com.garnolor.dqc.expressions.access;

import com.garnolor.dqc.expressions.model.data.IObject;

/**
 * Reads and writes one attribute of objects of a format.
 */
public interface IObjectAttributeAccessor {

    Object get(IObject object);

    void set(IObject object, Object value);
}
