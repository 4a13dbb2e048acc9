/*
 * One row of a data set, whose values are read by column alias.
 */
package com.garnolor.rdm.manager.config.datasets;

public interface IRdmDataSetRow {

    Object getValue(String columnAlias);
}
