/*
 * Fills a tree node's configuration bean generically: parse takes the bean from the node's
 * template element and has BeanUtil populate it from the DOM element. A ReflectionException is
 * reported through the processing context under the element name. asString then renders the
 * failing element as UTF-8 XML text for the console output.
 */
package com.garnolor.rdm.templates.server.parser;

import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.XmlPrinter;
import com.garnolor.dqc.commons.util.xml.XmlWriter;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.ITemplateConfigurationProcessingContext;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

public class DefaultElementParser implements IElementParser {
    @Override
    public void parse(Element el, TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, String elName, ITemplateConfigurationProcessingContext provider) {
        try {
            // The bean belongs to the tree node, so filling it changes the node in place and
            // nothing needs to be returned.
            BaseTemplateConfigObjectTO to = treeElement.getElement().getConfigBean();
            BeanUtil.setUpBean(to, el);
        } catch (ReflectionException e) {
            provider.error("Error setting up content bean for element '" + elName + "'", e);
            System.out.println("error content: " + asString(el));
        }
    }

    private String asString(Element el) {
        try {
            // Writes into an in-memory buffer; flush and close come before toByteArray so all
            // written bytes are in the buffer. An IOException yields a bracketed message instead
            // of an exception, so the error path in parse does not itself throw.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            XmlWriter xw = new XmlWriter(bos, "UTF-8", false);
            XmlPrinter.printXml(el, xw);
            xw.flush();
            xw.close();
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "<error: " + e.getMessage() + ">";
        }
    }
}
