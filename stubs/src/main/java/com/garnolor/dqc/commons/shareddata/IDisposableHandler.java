// Replacement for the dqc-commons library type com.garnolor.dqc.commons.shareddata.IDisposableHandler.
package com.garnolor.dqc.commons.shareddata;

/**
 * Something to dispose of when a running process ends; the tree only passes it on.
 */
public interface IDisposableHandler {
}
