// Replacement for the mdm-shared library type com.garnolor.mdm.shared.data.IFieldBasicDescriptor.
package com.garnolor.mdm.shared.data;

import com.garnolor.mdm.shared.codec.ControlValueType;

/**
 * Name and value type of a data field.
 */
public interface IFieldBasicDescriptor {

    String getName();

    ControlValueType getType();
}
