// Replacement for the mdm-shared library type com.garnolor.mdm.shared.template.TemplatePath.
package com.garnolor.mdm.shared.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String property of a template bean that holds a path to another template resource.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TemplatePath {
}
