// Replacement for the dqc-commons library type com.garnolor.dqc.commons.shareddata.IDataHandle.
package com.garnolor.dqc.commons.shareddata;

/**
 * Handle of data shared between the parts of a running process; the tree only passes it on.
 */
public interface IDataHandle {
}
