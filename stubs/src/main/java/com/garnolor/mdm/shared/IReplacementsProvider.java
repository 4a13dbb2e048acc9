// Replacement for the mdm-shared library type com.garnolor.mdm.shared.IReplacementsProvider.
package com.garnolor.mdm.shared;

/**
 * Supplies the values of placeholders.
 */
public interface IReplacementsProvider {

    /**
     * The value of the placeholder with this key, or null when there is none.
     */
    Object getValue(String key);
}
