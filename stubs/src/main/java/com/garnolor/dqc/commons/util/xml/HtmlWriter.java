// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.xml.HtmlWriter.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Writes markup as HTML: like XmlWriter but without declaration, and the void elements (br, hr,
 * img, input, meta, link, ...) get no end tag, so {@code <br/>} in XML comes out as {@code <br>}.
 */
public class HtmlWriter implements IMarkupWriter {

    private static final Set<String> VOID_ELEMENTS = new HashSet<>(Arrays.asList("area", "base", "br", "col", "embed", "hr",
            "img", "input", "link", "meta", "param", "source", "track", "wbr"));

    private final Writer out;

    public HtmlWriter(Writer out) {
        this.out = out;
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
                    out.write(XmlWriter.escape(String.valueOf(a.getValue()), true));
                    out.write('"');
                }
            }
        }
        out.write('>');
    }

    @Override
    public void endTag(String name) throws IOException {
        if (!VOID_ELEMENTS.contains(name.toLowerCase(Locale.ROOT))) {
            out.write("</");
            out.write(name);
            out.write('>');
        }
    }

    @Override
    public void text(String text) throws IOException {
        if (text != null) {
            out.write(XmlWriter.escape(text, false));
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
