/*
 * Runtime type annotation read when TemplateConfigParser registers an element class: each trimmed
 * tag maps to that class, the bean class is instantiated once per parsed element, and one parser
 * instance serves all the tags of that class.
 */
package com.garnolor.rdm.templates.server.annotation;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.parser.DefaultElementParser;
import com.garnolor.rdm.templates.server.parser.IElementParser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TemplateBeanDescriptor {

    public String[] tag();

    public Class<? extends BaseTemplateConfigObjectTO> bean();

    public Class<? extends IElementParser> parser() default DefaultElementParser.class;
}
