/*
 * Two-constant enum, CONTINUE or STOP, naming whether a traversal proceeds.
 */
package com.garnolor.rdm.templates.server.config.elements;

public enum TraverseState {
    CONTINUE,
    STOP
}
