package com.garnolor.rdm.templates.server.utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParserUtils {

    /**
     * Falls back to the text of the first descendant element with that tag only when the element
     * has no such attribute; returns null when no such element exists.
     */
    public static String readAttribute(final Element el, final String attrName) {
        if(el.hasAttribute(attrName)) {
            return el.getAttribute(attrName);
        }
        final NodeList nl = el.getElementsByTagName(attrName);
        int len = nl.getLength();
        if(len == 0) {
            return null;
        }
        return nl.item(0).getTextContent();
    }
}
