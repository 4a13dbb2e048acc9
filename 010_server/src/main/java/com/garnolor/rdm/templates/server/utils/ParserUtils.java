package com.garnolor.rdm.templates.server.utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParserUtils {

    /**
     * Falls back to the text of the first descendant element with that tag only when getAttribute
     * returns null; returns null when no such element exists.
     */
    public static String readAttribute(final Element el, final String attrName) {
        final String attr = el.getAttribute(attrName);
        if(attr != null) {
            return attr;
        }
        final NodeList nl = el.getElementsByTagName(attrName);
        int len = nl.getLength();
        if(len == 0) {
            return null;
        }
        return nl.item(0).getTextContent();
    }
}
