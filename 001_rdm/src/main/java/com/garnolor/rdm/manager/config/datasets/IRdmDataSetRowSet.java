/*
 * A row cursor with a total count, a next method and close.
 */
package com.garnolor.rdm.manager.config.datasets;

public interface IRdmDataSetRowSet {

    long getCount();

    IRdmDataSetRow next();

    void close();
}
