// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.xml.XmlDomUtil.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers over the JDK's XML parser (namespace aware) and serializer. "Child" always means a
 * direct child element, in document order.
 */
public final class XmlDomUtil {

    private XmlDomUtil() {
    }

    private static DocumentBuilder builder() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses the XML document in the stream; the stream is read but not closed.
     */
    private static Document parse(InputStream is) throws SAXException, IOException {
        return builder().parse(is);
    }

    public static Element createRootElementFromStream(InputStream is) throws SAXException, IOException {
        return parse(is).getDocumentElement();
    }

    public static Element createRootElementFromString(String xml) throws SAXException {
        try {
            return builder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public static Document createNewDocument() {
        return builder().newDocument();
    }

    /**
     * @return the root element, named name, of a new document
     */
    public static Element createSingleElementDocument(String name) {
        Document d = createNewDocument();
        Element root = d.createElement(name);
        d.appendChild(root);
        return root;
    }

    public static Element[] getChildElements(Element parent) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                out.add((Element) n);
            }
        }
        return out.toArray(new Element[0]);
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /**
     * Children whose name (local name, or full name when written with a prefix) is name.
     */
    public static Element[] getChildElementsByTagName(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Element e : getChildElements(parent)) {
            if (name.equals(e.getNodeName()) || name.equals(localName(e))) {
                out.add(e);
            }
        }
        return out.toArray(new Element[0]);
    }

    /**
     * Children in the namespace (null: in no namespace) with the local name.
     */
    public static Element[] getChildElementsByTagNameNS(Element parent, String namespace, String localName) {
        List<Element> out = new ArrayList<>();
        for (Element e : getChildElementsByNS(parent, namespace)) {
            if (localName.equals(localName(e))) {
                out.add(e);
            }
        }
        return out.toArray(new Element[0]);
    }

    /**
     * Children in the namespace (null: in no namespace).
     */
    public static Element[] getChildElementsByNS(Element parent, String namespace) {
        List<Element> out = new ArrayList<>();
        String ns = namespace == null || namespace.isEmpty() ? null : namespace;
        for (Element e : getChildElements(parent)) {
            if (Objects.equals(ns, e.getNamespaceURI())) {
                out.add(e);
            }
        }
        return out.toArray(new Element[0]);
    }

    /**
     * @param required when true, a missing child fails with IllegalArgumentException
     * @return the one child named name, or null when there is none and it is not required
     * @throws IllegalArgumentException when there are two or more such children
     */
    public static Element getSingleChild(Element parent, String name, boolean required) {
        Element[] found = getChildElementsByTagName(parent, name);
        if (found.length > 1) {
            throw new IllegalArgumentException("Element '" + parent.getNodeName() + "' has more than one '" + name + "' element");
        }
        if (found.length == 0) {
            if (required) {
                throw new IllegalArgumentException("Element '" + parent.getNodeName() + "' has no '" + name + "' element");
            }
            return null;
        }
        return found[0];
    }

    /**
     * The text of the element's direct text and CDATA children joined, without the text of child
     * elements; null when there is none.
     */
    public static String getTextFromChilds(Element el) {
        StringBuilder sb = null;
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(n.getNodeValue());
            }
        }
        return sb == null ? null : sb.toString();
    }

    /**
     * The element's attributes in the namespace (null: attributes without namespace; namespace
     * declarations are never included), each as {local name, value}.
     */
    public static String[][] getAttributesNs(Element el, String namespace) {
        List<String[]> out = new ArrayList<>();
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String name = a.getName();
            if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()) || name.equals("xmlns") || name.startsWith("xmlns:")) {
                continue;
            }
            if (Objects.equals(namespace, a.getNamespaceURI())) {
                out.add(new String[] { localName(a), a.getValue() });
            }
        }
        return out.toArray(new String[0][]);
    }

    private static Transformer serializer(boolean declaration) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            return t;
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The element and its content as XML text, without declaration.
     */
    public static String xmlToString(Element el) {
        StringWriter sw = new StringWriter();
        try {
            serializer(false).transform(new DOMSource(el), new StreamResult(sw));
        } catch (TransformerException e) {
            throw new IllegalStateException("Cannot serialize element '" + el.getNodeName() + "'", e);
        }
        return sw.toString();
    }

    /**
     * Writes the element as a UTF-8 XML document; the stream is not closed.
     */
    public static void writeXml(Element el, OutputStream os) throws IOException {
        try {
            serializer(true).transform(new DOMSource(el), new StreamResult(os));
        } catch (TransformerException e) {
            throw new IOException("Cannot write element '" + el.getNodeName() + "'", e);
        }
        os.flush();
    }
}
