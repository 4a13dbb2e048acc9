/*
 * Contract for filling one tree node from its DOM element: implementations set up the node's
 * config bean, may add child nodes, and report problems through the context using elName.
 */
package com.garnolor.rdm.templates.server.parser;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.ITemplateConfigurationProcessingContext;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import org.w3c.dom.Element;

public interface IElementParser {
    public void parse(Element el, TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, String elName, ITemplateConfigurationProcessingContext provider);
}
