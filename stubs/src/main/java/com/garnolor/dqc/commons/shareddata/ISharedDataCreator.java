// Replacement for the dqc-commons library type com.garnolor.dqc.commons.shareddata.ISharedDataCreator.
package com.garnolor.dqc.commons.shareddata;

/**
 * Creates the shared data behind an IDataHandle; the tree only passes it on.
 */
public interface ISharedDataCreator {
}
