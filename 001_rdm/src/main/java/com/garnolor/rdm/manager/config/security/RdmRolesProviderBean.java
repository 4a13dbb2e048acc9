/*
 * Supplies role definitions from a configured array. createRolesIterator walks that array, and
 * validate first rejects null entries and then validates each role, which in turn validates its
 * entities and their columns.
 */
package com.garnolor.rdm.manager.config.security;

import com.garnolor.dqc.commons.iterator.ArrayIterator;
import com.garnolor.dqc.commons.util.AssertUtil;

import java.util.Iterator;

public class RdmRolesProviderBean implements IRdmRolesDefinitionsProvider {

    /**
     * Empty by default, so an unconfigured bean yields no roles.
     */
    private RdmRoleConfig[] roles = new RdmRoleConfig[0];

    public RdmRoleConfig[] getRoles() {
        return roles;
    }

    public void setRoles(RdmRoleConfig[] roles) {
        this.roles = roles;
    }

    @Override
    public Iterator<RdmRoleConfig> createRolesIterator() {
        return new ArrayIterator<>(roles);
    }

    @Override
    public void validate() {
        AssertUtil.assertNoNullInArray(roles, "Role can't be null.");

        for (RdmRoleConfig r : roles) {
            r.validate();
        }

    }

}
