/*
 * Kinds of exported column: ordinary data or one of several fixed system columns.
 */
package com.garnolor.rdm.manager.data.export;

public enum RdmExportColumnType
{
    NORMAL, USERNAME, WORKFLOWSTATE, DATE_TO, DATE_FROM, VALID, EDIT_STATE, ID, GID
}
