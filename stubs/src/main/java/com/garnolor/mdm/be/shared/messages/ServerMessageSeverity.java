// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.messages.ServerMessageSeverity.
package com.garnolor.mdm.be.shared.messages;

/**
 * Severity of a server message, from the mildest to the most serious; ERROR counts as fatal.
 */
public enum ServerMessageSeverity {
    INFO,
    WARNING,
    ERROR
}
