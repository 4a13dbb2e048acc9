package com.garnolor.rdm.templates.server.validation;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.config.elements.layout.AbstractLayoutElement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used for restriction of element types that can placed into parent element (restriction on content children)
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TemplateElementRestriction {

    // Element classes allowed as content children of the annotated type. RUNTIME retention keeps
    // the annotation readable by reflection.
    Class<? extends AbstractLayoutElement<? extends BaseTemplateConfigObjectTO>>[] allowed();
}
