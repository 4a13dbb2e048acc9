// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.xml.IMarkupWriter.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.util.Map;

/**
 * Writes markup as a stream of tags and text; the writer escapes text and attribute values.
 */
public interface IMarkupWriter {

    /**
     * @param attributes attribute names to values in writing order, or null; null values are left
     *        out
     */
    void startTag(String name, Map<?, ?> attributes) throws IOException;

    void endTag(String name) throws IOException;

    /**
     * Writes escaped text; null writes nothing.
     */
    void text(String text) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;
}
