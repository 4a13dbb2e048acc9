/*
 * File formats an export can be written in: plain text, CSV or Excel.
 */
package com.garnolor.rdm.manager.data;

public enum RdmExportType {
    TXT,
    CSV,
    EXCEL;
}
