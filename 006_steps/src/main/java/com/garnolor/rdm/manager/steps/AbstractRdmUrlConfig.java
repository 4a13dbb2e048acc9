/*
 * Abstract base for RDM URL configurations; it adds nothing, leaving createInstance to subclasses.
 */
package com.garnolor.rdm.manager.steps;

public abstract class AbstractRdmUrlConfig implements IRdmUrlConfig {
}
