/*
 * Mutable holder for one case-capable user name value, null until set.
 */
package com.garnolor.rdm.manager.boot;

import com.garnolor.mdm.shared.sql.CaseCapableString;

public class RdmRepairingPublishedDataSession {

    private CaseCapableString oneUsernameSession;

    public CaseCapableString getOneUsernameSession() {
        return oneUsernameSession;
    }

    public void setOneUsernameSession(CaseCapableString oneUsernameSession) {
        this.oneUsernameSession = oneUsernameSession;
    }
}
