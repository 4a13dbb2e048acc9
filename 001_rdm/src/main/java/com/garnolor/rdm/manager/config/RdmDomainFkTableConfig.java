package com.garnolor.rdm.manager.config;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;

/**
 * Fk table configuration.
 * 
 */
public class RdmDomainFkTableConfig {

	private String name;
	/**
	 * validate does not check the filter.
	 */
	private RdmFilterConfig filter;

	/**
	 * Validates fk table.
	 * 
	 * @param modelConfig model configuration
	 * @param reporter message reporter
	 * @param domainName name of the owning domain
	 */
	public void validate(RdmModelConfig modelConfig, ISimpleServerMessageReporter reporter, String domainName) {
		
		// name is looked up as an entity name in the model.
		RdmEntityConfig parentEntity = modelConfig.getEntity(name);
		
		// The primary key is checked only once the entity exists. So a table is reported either as
		// missing or as lacking a key, never both.
		if (parentEntity == null) {
			reporter.error("Fk table '" + name + "' not found in domain '" + domainName + "'.");
		} else if (!modelConfig.hasPrimaryKey(parentEntity.getName())) {
			reporter.error("Fk table '" + name + "' in mn reference domain '" + domainName + "'does not have primary key.");
		}
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

    /**
     * @return the filter
     */
    public RdmFilterConfig getFilter() {
        return filter;
    }

    /**
     * @param filter the filter to set
     */
    public void setFilter(RdmFilterConfig filter) {
        this.filter = filter;
    }

}
