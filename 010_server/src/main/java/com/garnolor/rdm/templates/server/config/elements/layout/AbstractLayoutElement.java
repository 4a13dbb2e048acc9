package com.garnolor.rdm.templates.server.config.elements.layout;

import com.garnolor.mdm.shared.to.templates.BaseLayoutObjectTO;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.config.elements.AbstractTemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.utils.TreeElement;

/**
 * Abstract implementation of the {@link ITemplateLayoutElement} interface.
 *
 * @param <T> final element configuration
 */
public class AbstractLayoutElement<T extends BaseLayoutObjectTO> extends AbstractTemplateElement<T> implements ITemplateLayoutElement<T> {

    /**
     * Constructor of the AbstractLayoutElement.
     * @param configBean configuration bean
     */
    protected AbstractLayoutElement(T configBean) {
        // Shared base for all layout holders; subclasses mostly add only tag mapping and parent or
        // child restrictions.
        super(configBean);
    }

    /**
     * Returns true even when every child is inapplicable; hiding an empty layout is controlled
     * separately by isHideWhenEmpty.
     */
    @Override
    public boolean isApplicable(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateElementCustomizationContext context) {
        // layout elements are always applicable
        return true;
    }

    /**
     * If true, layout is hidden when empty.
     */
    public boolean isHideWhenEmpty() {
        // Read from the configuration bean on every call.
        return getConfigBean().isHideWhenEmpty();
    }

}
