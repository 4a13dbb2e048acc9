// Replacement for the mdm-shared library type com.garnolor.mdm.shared.sql.RdmSerializerType.
package com.garnolor.mdm.shared.sql;

/**
 * Text form used when column values are turned into strings: TXT for the plain text services,
 * SOAP for the SOAP (XML schema) services.
 */
public enum RdmSerializerType {
    TXT,
    SOAP
}
