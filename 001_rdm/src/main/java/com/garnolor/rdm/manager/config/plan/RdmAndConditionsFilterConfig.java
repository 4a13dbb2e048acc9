/*
 * Builds an execution plan whose needsFilter returns true exactly when the given filter is empty.
 * The column provider is never consulted, and the nested condition type stores only a column name.
 */
package com.garnolor.rdm.manager.config.plan;

import com.garnolor.rdm.manager.config.IRdmExecutionPlanConfig;
import com.garnolor.rdm.manager.data.RdmTableFilter;

public class RdmAndConditionsFilterConfig implements IRdmExecutionPlanConfig {

    public static class RdmAndConditionConfig {
        @SuppressWarnings("unused")
        private String columnName;
    }

    @Override
    public IRdmExecutionPlan createPlan() {
        return new IRdmExecutionPlan() {
            @Override
            public boolean needsFilter(final RdmTableFilter filter, final RdmTableFilter.IRdmColumnProvider columnProvider) {
                return filter.isEmpty();
            }
        };
    }

}
