/*
 * Supplies resource text and last-modified values by name to the default context.
 */
package com.garnolor.rdm.templates.server.css;

import java.io.IOException;

public interface IReferencedDataReader {
    StringBuilder readReference(String resource) throws IOException;
    long readReferenceLM(String resourceName) throws IOException;
}
