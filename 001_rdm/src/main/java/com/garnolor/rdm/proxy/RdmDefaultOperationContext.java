/*
 * Holds the settings of one operation: range type, run-if-extended flag, tag name and security
 * user. No setter exists, so the values stay fixed after construction. The session and username
 * are read from the security user, and both become null when no user is given.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmServerRangeType;

/**
 * Default operation context implementation.
 *
 */
public class RdmDefaultOperationContext implements IRdmOperationContext {

    private RdmServerRangeType range;
    private Boolean runIfExtended;
    private String tagNameToSet;
    private RdmSecurityUserInstance secUser;

    public RdmDefaultOperationContext(RdmServerRangeType range, RdmSecurityUserInstance secUser, Boolean runIfExtended, String tagToSet) {
        this.range = range;
        this.secUser = secUser;
        this.runIfExtended = runIfExtended;
        this.tagNameToSet = tagToSet;
    }

    @Override
    public RdmServerRangeType getRangeType() {
        return range;
    }

    @Override
    public Boolean isRunIfExtended() {
        // This is a boxed Boolean, so it may be null when the constructor received null.
        return runIfExtended;
    }

    @Override
    public String getTagNameToSet() {
        return tagNameToSet;
    }

    @Override
    public RdmSession getSession() {
        // A null security user gives a null session instead of a NullPointerException.
        return secUser != null ? secUser.getSession() : null;
    }

    @Override
    public RdmSecurityUserInstance getUserSecurity() {
        return secUser;
    }

    @Override
    public String getOutputTagName() {
        // The output tag is the same value as tagNameToSet.
        return tagNameToSet;
    }

    @Override
    public boolean hasOutputTagName() {
        // This is true only for a non-null, non-empty tag; whitespace such as " " still counts as
        // set.
        return tagNameToSet != null && !"".equals(tagNameToSet);
    }

    @Override
    public CaseCapableString getUsername() {
        return secUser != null ? secUser.getUsername() : null;
    }
}
