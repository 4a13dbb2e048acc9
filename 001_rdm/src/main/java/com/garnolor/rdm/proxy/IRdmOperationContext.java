/*
 * Exposes what an operation needs about its run and caller: the server range type, session,
 * security user and username, a tag name to set, and an optional output tag name.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmServerRangeType;

public interface IRdmOperationContext {

    public RdmServerRangeType getRangeType();

    public Boolean isRunIfExtended();
    public String getTagNameToSet();
    public RdmSession getSession();
    public RdmSecurityUserInstance getUserSecurity();

    public boolean hasOutputTagName();
    public String getOutputTagName();
    public CaseCapableString getUsername();

}
