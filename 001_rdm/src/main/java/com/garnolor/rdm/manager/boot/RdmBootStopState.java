/*
 * Holds the state of a boot stop: an optional repairing-published-data session. The session is
 * null until it is set and again after clear().
 */
package com.garnolor.rdm.manager.boot;

public class RdmBootStopState {

    private RdmRepairingPublishedDataSession repairingPublishedDataSession;

    public void clear() {
        repairingPublishedDataSession = null;
    }

    public RdmRepairingPublishedDataSession getRepairingPublishedDataSession() {
        return repairingPublishedDataSession;
    }

    public void setRepairingPublishedDataSession(RdmRepairingPublishedDataSession repairingPublishedDataSession) {
        this.repairingPublishedDataSession = repairingPublishedDataSession;
    }
}
