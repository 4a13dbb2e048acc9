// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.xml.XmlWriter.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Streams XML to a writer or output stream. Tags are written as they come, without indenting;
 * the caller keeps them balanced.
 */
public class XmlWriter implements IMarkupWriter {

    private final Writer out;

    /**
     * Writes to the writer, starting with an XML declaration naming the encoding.
     */
    public XmlWriter(Writer out, String encoding) throws IOException {
        this.out = out;
        writeDeclaration(encoding);
    }

    /**
     * Writes to the stream in the given encoding.
     *
     * @param writeDeclaration whether to start with an XML declaration
     */
    public XmlWriter(OutputStream out, String encoding, boolean writeDeclaration) throws IOException {
        this.out = new OutputStreamWriter(out, Charset.forName(encoding));
        if (writeDeclaration) {
            writeDeclaration(encoding);
        }
    }

    private void writeDeclaration(String encoding) throws IOException {
        out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
    }

    @Override
    public void startTag(String name, Map<?, ?> attributes) throws IOException {
        out.write('<');
        out.write(name);
        if (attributes != null) {
            for (Map.Entry<?, ?> a : attributes.entrySet()) {
                if (a.getValue() != null) {
                    out.write(' ');
                    out.write(String.valueOf(a.getKey()));
                    out.write("=\"");
                    out.write(escape(String.valueOf(a.getValue()), true));
                    out.write('"');
                }
            }
        }
        out.write('>');
    }

    @Override
    public void endTag(String name) throws IOException {
        out.write("</");
        out.write(name);
        out.write('>');
    }

    @Override
    public void text(String text) throws IOException {
        if (text != null) {
            out.write(escape(text, false));
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Flushes and closes the underlying writer or stream.
     */
    @Override
    public void close() throws IOException {
        out.close();
    }

    /**
     * Escapes &amp;, &lt; and &gt;, and in attribute values also the double quote.
     */
    static String escape(String s, boolean attribute) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String r = c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : attribute && c == '"' ? "&quot;" : null;
            if (r != null && sb == null) {
                sb = new StringBuilder(s.length() + 16).append(s, 0, i);
            }
            if (sb != null) {
                if (r != null) {
                    sb.append(r);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb == null ? s : sb.toString();
    }
}
