// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.reflect.SimplePropertySelector.
package com.garnolor.dqc.commons.util.reflect;

import com.garnolor.dqc.commons.beanwriter.IPropertySelector;

/**
 * The default selector: every property with a public setter takes part. Subclasses narrow it
 * down.
 */
public class SimplePropertySelector implements IPropertySelector {

    public SimplePropertySelector() {
    }

    @Override
    public boolean isSupportedProperty(Class<?> clazz, String propertyName, Class<?> propertyType) {
        return propertyName != null && propertyType != null;
    }
}
