package com.garnolor.rdm.templates.server.config.elements;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.utils.ValidationUtils;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContext;

/**
 * Abstract base template element.
 *
 */
public abstract class AbstractTemplateElement<T extends BaseTemplateConfigObjectTO> implements ITemplateElement<T> {
    /** Bean described by this template element. */
    protected T bean;

    /**
     * Creates new instance.
     *
     * @param config configuration bean
     */
    protected AbstractTemplateElement(T config) {
        // The bean is kept by reference, not copied. Subclasses' customize methods clone it so
        // that the template-wide element stays unchanged.
        this.bean = config;
    }

    @Override
    public T getConfigBean() {
        return bean;
    }

    /**
     * No checks by default. Elements with their own validator override this.
     */
    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateValidationContext context) {
        // default implementation does nothing
    }

    /**
     * Creates a string as "opener-value-closer" and appends id, if input is not null.
     */
    private String asWrappedString(String opener,String closer, String value, String id) {
        StringBuilder sb = new StringBuilder();
        if(opener != null) {
            sb.append(opener);
        }
        sb.append(value);
        // The id is appended only when present. For example, tag "field" with id "f1" gives
        // "field(id=f1)", and with no id gives "field".
        if(id != null) {
            sb.append("(id=").append(id).append(")");
        }
        sb.append(closer);

        return sb.toString();
    }

    /**
     * Creates element's string representation as [classSimpleName].
     *
     * @return created string
     */
    private String asClassNamedElement() {
        // For example, "[TCFieldElement]" for a field element.
        return asWrappedString("[", "]", getClass().getSimpleName(), null);
    }

    @Override
    public String asPathElement() {
        // Empty opener and closer, so the result is the first tag name plus an optional "(id=...)"
        // suffix.
        String tag = ValidationUtils.readFirstTag(this);
        return tag != null ? asWrappedString("", "", tag, getConfigBean().getId()) : asClassNamedElement();
    }

    /**
     * By default the same instance is returned, so the customized tree shares this element and its
     * bean.
     */
    @Override
    public ITemplateElement<T> customize(ITemplateElementCustomizationContext context) {
        // default implementation returns this
        return this;
    }
}
