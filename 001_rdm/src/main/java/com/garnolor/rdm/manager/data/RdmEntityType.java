/*
 * Kinds of entity that this data layer distinguishes: table, view and data set.
 */
package com.garnolor.rdm.manager.data;

public enum RdmEntityType {
    TABLE,
    VIEW,
    DATASET
}
