/*
 * Kinds of input row; RdmInputMainRowSource picks one per source.
 */
package com.garnolor.rdm.manager.data;

public enum RdmInputRowType {
    NORMAL,
    REPRESENTANT,
    IMPORT,
    INPUT
}
