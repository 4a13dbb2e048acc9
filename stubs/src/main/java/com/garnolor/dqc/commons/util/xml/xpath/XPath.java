// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.xml.xpath.XPath.
package com.garnolor.dqc.commons.util.xml.xpath;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Compiles XPath 1.0 expressions with the JDK's XPath.
 */
public class XPath {

    private final javax.xml.xpath.XPath xpath = XPathFactory.newInstance().newXPath();

    public XPath() {
    }

    /**
     * @throws IllegalArgumentException for an expression that does not compile
     */
    public IXPathExpression compile(String expression) {
        final XPathExpression compiled;
        try {
            compiled = xpath.compile(expression);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid XPath '" + expression + "'", e);
        }
        return context -> {
            try {
                Node n = (Node) compiled.evaluate(context, XPathConstants.NODE);
                return n == null ? null : n.getTextContent();
            } catch (XPathExpressionException e) {
                // not a node-set: the expression's string value
                try {
                    return compiled.evaluate(context);
                } catch (XPathExpressionException e2) {
                    throw new IllegalArgumentException("Cannot evaluate XPath '" + expression + "'", e2);
                }
            }
        };
    }
}
