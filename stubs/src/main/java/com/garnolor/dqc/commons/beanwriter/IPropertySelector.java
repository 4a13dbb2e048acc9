// Replacement for the dqc-commons library type com.garnolor.dqc.commons.beanwriter.IPropertySelector.
package com.garnolor.dqc.commons.beanwriter;

/**
 * Decides which bean properties XmlBeanWriter binds; an unsupported property is skipped
 * silently, whatever the XML holds for it.
 */
public interface IPropertySelector {

    boolean isSupportedProperty(Class<?> clazz, String propertyName, Class<?> propertyType);
}
