package com.garnolor.rdm.manager.config.filters;

/**
 * Filter search definitions of one entity, view or data set.
 */
public class RdmFilterEntityConfig {
    private String name;

    /**
     * Empty by default, so callers can iterate without a null check.
     */
    private RdmFilterDefinitionConfig[] filters = new RdmFilterDefinitionConfig[0];

    /**
     * Name of the entity the filters belong to.
     */
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public RdmFilterDefinitionConfig[] getFilters() {
        return filters;
    }

    public void setFilters(final RdmFilterDefinitionConfig[] filters) {
        this.filters = filters;
    }
}
