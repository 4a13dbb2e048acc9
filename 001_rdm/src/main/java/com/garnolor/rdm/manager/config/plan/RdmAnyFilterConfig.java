package com.garnolor.rdm.manager.config.plan;

import com.garnolor.rdm.manager.config.IRdmExecutionPlanConfig;
import com.garnolor.rdm.manager.data.RdmTableFilter;

/**
 * Builds plan where any filter is accepted. That is, whenever attempting to build a query, some filtering settings are needed.
 */
public class RdmAnyFilterConfig implements IRdmExecutionPlanConfig {
    @Override
    public IRdmExecutionPlan createPlan() {
        return new IRdmExecutionPlan() {
            @Override
            public boolean needsFilter(final RdmTableFilter filter, final RdmTableFilter.IRdmColumnProvider columnProvider) {
                // Any non-empty filter satisfies the plan; only an empty one asks for a filter,
                // and columns are never consulted.
                return filter.isEmpty();
            }
        };
    }
}
