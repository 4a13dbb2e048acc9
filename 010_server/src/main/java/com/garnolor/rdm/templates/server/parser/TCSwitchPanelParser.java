/*
 * Builds a switch panel node from its DOM element. parse copies the common attributes and
 * switchElementId, trimmed to null, onto the panel bean, then turns each direct option child into
 * an option node through parseOption. An option carries labels and parts and at most one component
 * child, which TemplateConfigParser creates and fills through processContentElement. A rejected
 * option is reported to the context and left out, while the panel itself is kept.
 */
package com.garnolor.rdm.templates.server.parser;

import com.garnolor.mdm.gwt.GwtStringUtil;
import com.garnolor.mdm.shared.to.templates.content.BaseContentObjectTO;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TCSwitchPanelOptionTO;
import com.garnolor.mdm.shared.to.templates.content.TCSwitchPanelTO;
import com.garnolor.rdm.templates.server.ITemplateConfigurationProcessingContext;
import com.garnolor.rdm.templates.server.config.TemplateConfigParser;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.content.AbstractContentElement;
import com.garnolor.rdm.templates.server.utils.ParserUtils;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TCSwitchPanelParser implements IElementParser {

    private static final String TAG_OPTION = "option";

    @Override
    public void parse(Element el, TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, String elName, ITemplateConfigurationProcessingContext provider) {
        BaseTemplateConfigObjectTO to = treeElement.getElement().getConfigBean();
        // The cast assumes the tree node was created for a switch panel; any other bean type
        // throws ClassCastException.
        TCSwitchPanelTO tto = (TCSwitchPanelTO) to;

        to.setClasses(GwtStringUtil.trimToNull(ParserUtils.readAttribute(el, "classes")));
        to.setStyle(GwtStringUtil.trimToNull(ParserUtils.readAttribute(el, "style")));
        to.setParts(GwtStringUtil.trimToNull(ParserUtils.readAttribute(el, "parts")));
        to.setId(GwtStringUtil.trimToNull(ParserUtils.readAttribute(el, "id")));
        tto.setSwitchElementId(GwtStringUtil.trimToNull(ParserUtils.readAttribute(el, "switchElementId")));

        // getElementsByTagName returns every descendant option element in document order,
        // including those of nested panels, which is why the loop checks each node's parent.
        NodeList nl = el.getElementsByTagName(TAG_OPTION);
        int length = nl.getLength();
        // A panel without options is reported, but parsing goes on and leaves the node with no
        // children.
        if (length == 0) {
            provider.error("switchPanel must define some options", null);
        }

        for (int i = 0; i < length; i++) {
            Node n = nl.item(i);
            // Options of nested switch panels belong to those panels, not to this one.
            if (n.getParentNode() != el) {
                continue;
            }
            Element elNode = (Element) n;

            // A null result means the option was rejected and already reported, so it is not
            // attached.
            TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> cObject = parseOption(elNode, provider);
            if (cObject != null) {
                treeElement.addChild(cObject);
            }
        }
    }

    private TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> parseOption(Element oNode, ITemplateConfigurationProcessingContext context) {
        // Option nodes come from the same factory as other elements, keyed by tag name, and the
        // cast relies on that factory producing a switch panel option bean.
        ITemplateElement<? extends BaseTemplateConfigObjectTO> optionElement = TemplateConfigParser.createObjectElement(TAG_OPTION);
        TCSwitchPanelOptionTO option = (TCSwitchPanelOptionTO) optionElement.getConfigBean();

        option.setActiveLabel(GwtStringUtil.trimToNull(ParserUtils.readAttribute(oNode, "activeLabel")));
        option.setInactiveLabel(GwtStringUtil.trimToNull(ParserUtils.readAttribute(oNode, "inactiveLabel")));
        String optionParts = GwtStringUtil.trimToNull(ParserUtils.readAttribute(oNode, "parts"));
        option.setParts(optionParts);

        TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> optionTreeEl = new TreeElement<>(optionElement);

        // Only element children count; whitespace text and comments between tags are skipped. With
        // two component elements, the second one is reported and null is returned, which drops the
        // first one as well.
        NodeList nl = oNode.getChildNodes();
        int size = nl.getLength();
        // out only records that a component has already been taken.
        BaseContentObjectTO out = null;
        for (int i = 0; i < size; i++) {
            Node n = nl.item(i);
            if (Node.ELEMENT_NODE == n.getNodeType()) {
                // an option holds at most one component
                if (out != null) {
                    context.error("element 'option' in 'switchPanel' may contain just one component", null);
                    return null;
                }

                Element el = (Element) n;

                ITemplateElement<? extends BaseTemplateConfigObjectTO> o = TemplateConfigParser.createObjectElement(el.getNodeName());
                if (!(o instanceof AbstractContentElement)) {
                    context.error("element '" + el.getNodeName() + "' cannot be used in switchPanel's option, component is expected", null);
                    return null;
                }

                BaseContentObjectTO bContent = (BaseContentObjectTO) o.getConfigBean();
                // The component gets its own subtree node, filled recursively, which becomes the
                // only child of the option node.
                TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> optionContentTreeEl = new TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>>(o);
                TemplateConfigParser.processContentElement(el.getNodeName(), el, o, optionContentTreeEl, null, context);
                out = bContent;
                optionTreeEl.addChild(optionContentTreeEl);
            }
        }

        return optionTreeEl;
    }
}
