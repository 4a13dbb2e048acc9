/*
 * Holds a named hierarchy table config and validates it: the config must be set and pass its own
 * validate(), then its name must match one of the given entities, or an IllegalStateException is
 * thrown.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.AssertUtil;

public class RdmSimpleTableConfig implements IRdmHierarchyConfig {

	private RdmHierarchyTableConfig entity;

	private String name;

	public RdmHierarchyTableConfig getEntity() {
		return entity;
	}

	public void setEntity(RdmHierarchyTableConfig entity) {
		this.entity = entity;
	}

	@Override
	public void validate(RdmEntityConfig[] entities, RdmRelationshipConfig[] relationships) {
		AssertUtil.assertNotNull(entity, "Entity must not be null.");
		entity.validate();

		// The loop variable shadows the field, hence this.entity below; the first name match
		// returns, and no match falls through to the exception.
		for (RdmEntityConfig entity : entities) {
			if (entity.getName().equals(this.entity.getName())) {
				return;
			}
		}
		throw new IllegalStateException("Entity '" + entity.getName() + "' not found.");
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
