/*
 * Callback that gets a filter definition and changes it in place, returning nothing.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;

/**
 * Interface for customizing filters.
 */
public interface IRdmFilterCustomizer {

	public void customize(RdmFilterDefinition filter);
}
