/*
 * Describes an exported column by name and whether its values are text.
 */
package com.garnolor.rdm.export;

public interface IExportColumn {

    String getName();

    boolean isString();
}
