// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.IMdmNodeProperties.
package com.garnolor.mdm.be.shared;

/**
 * Marker for the properties of a server node; the products extend it with their own settings.
 */
public interface IMdmNodeProperties {
}
