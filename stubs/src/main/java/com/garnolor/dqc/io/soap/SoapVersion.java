// Replacement for the dqc-io library type com.garnolor.dqc.io.soap.SoapVersion.
package com.garnolor.dqc.io.soap;

/**
 * SOAP protocol version of a call; it decides the request's media type and how the action is
 * sent.
 */
public enum SoapVersion {
    /** text/xml with a SOAPAction header. */
    SOAP_1_1,
    /** application/soap+xml with the action as a media type parameter. */
    SOAP_1_2
}
