/*
 * Declares an empty public class that has no fields or methods.
 */
package com.garnolor.rdm.manager.config.datasets;

public class RdmDataSetResultSet {
}
