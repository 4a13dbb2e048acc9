/*
 * Receives info, warning and error messages, keyed by entity and column or detail names.
 */
package com.garnolor.rdm.model.alterer;

public interface IAlterationMessagesReporter {

	void info(String entityName, String columnName, String problem);

	void warning(String entityName, String columnName, String problem, Throwable t);

	void error(String entityName, String detailName, String problem, Throwable t);

}
