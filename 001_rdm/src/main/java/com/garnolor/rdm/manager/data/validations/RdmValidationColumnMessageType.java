package com.garnolor.rdm.manager.data.validations;

/**
 * Origin of a column validation message: LOCAL for checks of the row's own values (column
 * checks, batch row validation), SERVER for checks made on the server against stored data.
 */
public enum RdmValidationColumnMessageType {
    LOCAL,
    SERVER
}
