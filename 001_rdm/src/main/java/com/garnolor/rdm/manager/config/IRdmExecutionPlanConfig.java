package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.manager.data.RdmTableFilter;

/**
 * Interface for execution plan configuration. It allows to create plan
 * deciding whether update/delete statements need a filter.
 * 
 */
public interface IRdmExecutionPlanConfig {
    
    /**
     * Creates execution plan.
     * 
     * @return creates plan 
     */
    IRdmExecutionPlan createPlan();

    /**
     * Execution plan. It allows to decide is {@link RdmTableFilter} is needed 
     * for passed statement.
     * 
     */
    public static interface IRdmExecutionPlan {
        
        /**
         * Returns true if passed update/delete statement needs filter.
         * 
         * @param filter filter
         * @param columnProvider column provider
         * @return true if filter is needed
         */
        boolean needsFilter(RdmTableFilter filter, RdmTableFilter.IRdmColumnProvider columnProvider);
        
    }

}
