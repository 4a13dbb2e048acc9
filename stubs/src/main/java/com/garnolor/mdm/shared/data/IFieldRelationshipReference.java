// Replacement for the mdm-shared library type com.garnolor.mdm.shared.data.IFieldRelationshipReference.
package com.garnolor.mdm.shared.data;

import com.garnolor.mdm.shared.IAdaptable;

/**
 * The relationship a field stands for; implementations say the details.
 */
public interface IFieldRelationshipReference extends IAdaptable {

    /**
     * Unchecked cast helper for {@link #adapt(Class)} implementations.
     */
    @SuppressWarnings("unchecked")
    default <T> T cast(Object o) {
        return (T) o;
    }
}
