// Replacement for the dqc-io library type com.garnolor.dqc.io.http.IHttpClientDataProvider.
package com.garnolor.dqc.io.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request's body when the request is sent.
 */
public interface IHttpClientDataProvider {

    void saveData(OutputStream out) throws IOException;
}
