// Replacement for the dqc-commons library type com.garnolor.dqc.commons.sql.util.IDatabaseSupport.
package com.garnolor.dqc.commons.sql.util;

/**
 * Database access offered to a running process; the tree only passes it on.
 */
public interface IDatabaseSupport {
}
