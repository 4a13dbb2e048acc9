/*
 * SOAP versions offered to RdmSoapDownloader, each mapped onto the library's SoapVersion.
 */
package com.garnolor.rdm.soap;

public enum RdmSoapVersion {

    SOAP_1_1,
    SOAP_1_2
}
