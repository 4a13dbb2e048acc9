package com.garnolor.rdm.templates.server.config.elements;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContext;

/**
 * A node of a parsed template that wraps its configuration bean of type T. Elements sit inside
 * TreeElement nodes and are validated, filtered with isApplicable, then customized per user.
 */
public interface ITemplateElement<T extends BaseTemplateConfigObjectTO> {
    /**
     * Shown implementations return the stored reference, so changes to the result change this
     * element.
     */
    T getConfigBean();

    /**
     * To be used as represent of elements name in template path.
     *
     * @return human readable text describing the element
     */
    String asPathElement();

    /**
     * May store state that isApplicable and customize rely on later. Row grids and row iterators
     * keep the resolved relation, so validate must run on the same instance first.
     */
    void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateValidationContext context);

    /**
     * Checks if element should by presented to user
     * <p>
     * If the element should not be shown to user, then it is skipped during customization.
     * If the element should be shown, but its disabled, the element has to check it by its own.
     *
     * @param treeElement current element in tree
     * @param context customization context
     */
    boolean isApplicable(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateElementCustomizationContext context);

    /**
     * Creates customized version of this template element.
     * <p>
     * User rights are also checked individually for specific elements within this method.
     *
     * @param context context for customization
     * @return new element with customized structure for user
     */
    ITemplateElement<T> customize(ITemplateElementCustomizationContext context);
}
