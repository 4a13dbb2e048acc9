package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.manager.RdmSession;

/**
 * Implementation using session
 */
public class RdmSessionDefaultValueContext implements IRdmDefaultValueContext {

    private final RdmSession session;

    /**
     * Creates a new context based on a session.
     * 
     * @param session session providing the username
     */
    public RdmSessionDefaultValueContext(RdmSession session) {
        this.session = session;
    }

    /**
     * Throws NullPointerException when the session has no username, since toString is called on
     * it.
     */
    @Override
    public String getUsername() {
        return this.session.getUsername().toString();
    }

}
