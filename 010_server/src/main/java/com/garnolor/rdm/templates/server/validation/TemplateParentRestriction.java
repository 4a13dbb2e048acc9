package com.garnolor.rdm.templates.server.validation;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used for restriction of element types that can placed into parent element (restriction on content parents)
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TemplateParentRestriction {
    // The single element class the annotated type may be placed under. It is retained at runtime
    // so it can be read by reflection.
    Class<? extends ITemplateElement<? extends BaseTemplateConfigObjectTO>> value();
}
