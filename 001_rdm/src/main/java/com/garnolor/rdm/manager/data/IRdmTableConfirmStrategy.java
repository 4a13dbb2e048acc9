package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.persistence.IRdmConfirmStrategySpi;

/**
 * Restrictions and specification for the table handling confirm operations.
 */
public interface IRdmTableConfirmStrategy {

	/**
	 * Creates the persistence-level strategy that carries out the confirm operation for this
	 * table.
	 */
	IRdmConfirmStrategySpi createStrategySpi();
	
	/**
	 * Add a condition to the filter such that only waiting for confirmation rows are fetched.
	 * @param filter
	 * @param columnProvider
	 * @param multiOperator
	 */
	void addWaitingForConfirmCondition(RdmFilterDefinition filter, RdmTableFilter.IRdmColumnProvider columnProvider, RdmFilterDefinition.IRdmMultiOperator multiOperator);
	
	/**
	 * Return true if we should skip the "move to publish" on confirm. 
	 */
	boolean omitMoveToPublish();
}
