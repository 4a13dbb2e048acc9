/*
 * Declares one execute operation that returns a String result.
 */
package com.garnolor.rdm.manager.tasks;

public interface IRdmTaskExecutor {
    String execute();
}
