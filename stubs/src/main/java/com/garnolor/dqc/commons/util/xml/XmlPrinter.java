// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.xml.XmlPrinter.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Prints DOM nodes through a markup writer.
 */
public final class XmlPrinter {

    private XmlPrinter() {
    }

    /**
     * Prints the node with everything below it: elements with their attributes in document order,
     * text and CDATA as text. Comments and processing instructions are left out; a document prints
     * as its root element.
     */
    public static void printXml(Node node, IMarkupWriter writer) throws IOException {
        switch (node.getNodeType()) {
        case Node.DOCUMENT_NODE:
            printXml(((Document) node).getDocumentElement(), writer);
            break;
        case Node.ELEMENT_NODE: {
            Map<String, String> attrs = new LinkedHashMap<>();
            NamedNodeMap nm = node.getAttributes();
            for (int i = 0; i < nm.getLength(); i++) {
                attrs.put(nm.item(i).getNodeName(), nm.item(i).getNodeValue());
            }
            writer.startTag(node.getNodeName(), attrs);
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                printXml(c, writer);
            }
            writer.endTag(node.getNodeName());
            break;
        }
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            writer.text(node.getNodeValue());
            break;
        case Node.ENTITY_REFERENCE_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                printXml(c, writer);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Writes the element as an XML document in the given encoding. The stream is flushed, not
     * closed.
     */
    public static void write(Node node, String encoding, OutputStream os) throws IOException {
        XmlWriter w = new XmlWriter(os, encoding, true);
        printXml(node, w);
        w.flush();
    }
}
