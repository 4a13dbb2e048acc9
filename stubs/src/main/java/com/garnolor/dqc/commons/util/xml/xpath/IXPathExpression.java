// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.xml.xpath.IXPathExpression.
package com.garnolor.dqc.commons.util.xml.xpath;

import org.w3c.dom.Node;

/**
 * A compiled XPath expression.
 */
public interface IXPathExpression {

    /**
     * @return the string value of the first node the expression selects from the context node,
     *         or null when it selects none
     */
    String evaluateSingleAsString(Node context);
}
