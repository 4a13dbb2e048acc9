/*
 * Choices for the header row of an export: column names, column labels, or no header row.
 */
package com.garnolor.rdm.manager.data;

public enum RdmExportHeadersType {
    NAMES,
    LABELS,
    NO_HEADERS;
}
