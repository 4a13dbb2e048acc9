/*
 * Carries the protocol version exchanged as the first multipart part: a new instance already holds
 * VERSION, so the writer sends it unchanged, while the reader fills it from the peer and calls
 * check.
 */
package com.garnolor.rdm.commons.communication;

import java.io.IOException;

/**
 * Version of protocol used for communication between step and RDM.
 */
public class RdmStepCommunicationVersionTO {
    public static final String VERSION = "10";

    private String version = VERSION;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void check() throws IOException {
        // Exact string match, so "010" or a null version set by the peer also fails.
        if (!VERSION.equals(version)) {
            throw new IOException("The version of protocols are different and are " + version + " and " + VERSION + ".");
        }
    }
}
