/*
 * Builds a tab panel node: parse copies the common attributes, trimmed to null, onto the panel
 * bean, collects the direct tab children and turns each into a tab node through parseTab. A tab
 * carries parts, id, style, classes, label and image. Its element children must be layout
 * elements, each filled recursively by processLayoutElement and attached under the tab node. A tab
 * with any other child element is reported to the context and dropped, while its sibling tabs are
 * still processed.
 */
package com.garnolor.rdm.templates.server.parser;

import com.garnolor.mdm.gwt.GwtStringUtil;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.layout.TCTabTO;
import com.garnolor.rdm.templates.server.ITemplateConfigurationProcessingContext;
import com.garnolor.rdm.templates.server.config.TemplateConfigParser;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.layout.AbstractLayoutElement;
import com.garnolor.rdm.templates.server.utils.ParserUtils;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TCTabPanelParser implements IElementParser {

    private static final String TAG_TAB = "tab";

    @Override
    public void parse(Element el, TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, String elName, ITemplateConfigurationProcessingContext provider) {
        BaseTemplateConfigObjectTO to = treeElement.getElement().getConfigBean();

        to.setClasses(GwtStringUtil.trimToNull(ParserUtils.readAttribute(el, "classes")));
        to.setStyle(GwtStringUtil.trimToNull(ParserUtils.readAttribute(el, "style")));
        to.setParts(GwtStringUtil.trimToNull(ParserUtils.readAttribute(el, "parts")));
        to.setId(GwtStringUtil.trimToNull(ParserUtils.readAttribute(el, "id")));

        // only direct children are taken as tabs
        NodeList nl = el.getChildNodes();
        int length = nl.getLength();
        // Collecting the tabs first lets the empty check run before any tab is parsed; the child
        // count is an upper bound for the capacity.
        Collection<Element> tabs = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            Node n = nl.item(i);
            // A name match is enough, because text and comment nodes have names such as "#text"
            // that never equal the tag; tabs of nested panels are not direct children and are not
            // picked up.
            if (TAG_TAB.equals(n.getNodeName())) {
                Element elNode = (Element) n;
                tabs.add(elNode);
            }
        }

        // An empty panel is reported, but the node is kept with no tabs.
        if (tabs.size() == 0) {
            provider.error("tabPanel must define some options", null);
        }

        for (Element elTab : tabs) {
            TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> cObject = parseTab(elTab, provider);
            if (cObject != null) {
                treeElement.addChild(cObject);
            }
        }
    }

    private TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> parseTab(Element oNode, ITemplateConfigurationProcessingContext context) {
        ITemplateElement<? extends BaseTemplateConfigObjectTO> tabElement = TemplateConfigParser.createObjectElement(TAG_TAB);
        TCTabTO tab = (TCTabTO) tabElement.getConfigBean();

        // The tree node wraps the same bean, so the attributes set after this line still end up in
        // the node.
        TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> tabTreeEl = new TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>>(tabElement);

        tab.setParts(GwtStringUtil.trimToNull(ParserUtils.readAttribute(oNode, "parts")));
        tab.setId(GwtStringUtil.trimToNull(ParserUtils.readAttribute(oNode, "id")));
        tab.setStyle(GwtStringUtil.trimToNull(ParserUtils.readAttribute(oNode, "style")));
        tab.setClasses(GwtStringUtil.trimToNull(ParserUtils.readAttribute(oNode, "classes")));
        tab.setLabel(GwtStringUtil.trimToNull(ParserUtils.readAttribute(oNode, "label")));
        tab.setImage(GwtStringUtil.trimToNull(ParserUtils.readAttribute(oNode, "image")));

        NodeList nl = oNode.getChildNodes();
        int size = nl.getLength();
        // A tab may hold any number of layout children, each becoming its own child node in
        // document order. A single wrong element drops the whole tab, including layouts that were
        // already added.
        for (int i = 0; i < size; i++) {
            Node n = nl.item(i);

            if (Node.ELEMENT_NODE == n.getNodeType()) {
                Element el = (Element) n;

                ITemplateElement<? extends BaseTemplateConfigObjectTO> o = TemplateConfigParser.createObjectElement(el.getNodeName());
                if (!(o instanceof AbstractLayoutElement)) {
                    context.error("element '" + el.getNodeName() + "' cannot be used in tabPanel's tab, layouts (e.g. <div>) are expected", null);
                    return null;
                }

                // The child node exists before the recursion so that processLayoutElement can
                // attach the layout's own children to it.
                TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement = new TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>>(o);
                TemplateConfigParser.processLayoutElement(el, treeElement, context);
                tabTreeEl.addChild(treeElement);
            }
        }

        return tabTreeEl;
    }


}
