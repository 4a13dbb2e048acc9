// Replacement for the dqc-commons library type com.garnolor.dqc.commons.xslt.TransformerFactoryImpl:
// hands every call on to the JDK's own TransformerFactory.
package com.garnolor.dqc.commons.xslt;

/**
 * An XSLT 1.0 TransformerFactory backed by the JDK's built-in processor.
 */
public class TransformerFactoryImpl extends com.garnolor.external.org.apache.xalan.processor.TransformerFactoryImpl {

    public TransformerFactoryImpl() {
    }
}
