/*
 * Contract for a source of role definitions that can be iterated and validated.
 */
package com.garnolor.rdm.manager.config.security;

import java.util.Iterator;

public interface IRdmRolesDefinitionsProvider {

    public Iterator<RdmRoleConfig> createRolesIterator();

    public void validate();

}
