// Replacement for the mdm-shared library type com.garnolor.mdm.shared.IAdaptable.
package com.garnolor.mdm.shared;

/**
 * An object that can present itself as (or hand out) an object of another type.
 */
public interface IAdaptable {

    /**
     * This object (or one it holds) as the given type, or null when it cannot be adapted.
     */
    <T> T adapt(Class<T> clazz);
}
