// Replacement for the mdm-shared library type com.garnolor.mdm.shared.data.IFieldLookupReference.
package com.garnolor.mdm.shared.data;

import com.garnolor.mdm.shared.IAdaptable;

/**
 * Where the values of a lookup field come from; implementations say the details.
 */
public interface IFieldLookupReference extends IAdaptable {
}
