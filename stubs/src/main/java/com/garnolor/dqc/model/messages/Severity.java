// Stand-in of the plan engine's Severity: the severity of a validation message. The engine itself
// is not part of this project.
package com.garnolor.dqc.model.messages;

/**
 * Severity of a validation message, least severe first.
 */
public enum Severity {
    INFO,
    WARNING,
    ERROR
}
