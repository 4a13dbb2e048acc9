/*
 * Callback that runs one row query with a given security filter and user; Rdm1NRelationshipProxy
 * passes such callbacks to RdmTableProxy.wrapFind.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.data.RdmRowResultSet;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;

public interface IRdmGetRowsRunner {

    public RdmRowResultSet select(RdmSecurityFilter securityFilter, RdmSecurityUserInstance user);

}
