// Replacement for the dqc-commons library type com.garnolor.dqc.commons.beanwriter.ReflectionPropertyAccessor.
package com.garnolor.dqc.commons.beanwriter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import com.garnolor.dqc.commons.util.reflect.ReflectionUtil;

/**
 * Sets bean properties through their public setters.
 */
public class ReflectionPropertyAccessor {

    public ReflectionPropertyAccessor() {
    }

    /**
     * Calls the property's setter that takes the value; with several overloads the first that
     * accepts the value's class is used.
     *
     * @throws PropertyException when there is no fitting setter or the setter fails
     */
    public void setPropertyValue(Object bean, String propertyName, Object value) throws PropertyException {
        List<Method> setters = ReflectionUtil.getSetters(bean.getClass()).get(propertyName);
        if (setters != null) {
            for (Method setter : setters) {
                Class<?> type = setter.getParameterTypes()[0];
                if (value == null ? !type.isPrimitive() : wrap(type).isInstance(value)) {
                    invoke(bean, propertyName, setter, value);
                    return;
                }
            }
        }
        throw new PropertyException("No setter for property '" + propertyName + "' of " + bean.getClass().getName()
                + " taking " + (value == null ? "null" : value.getClass().getName()));
    }

    /**
     * Calls the given setter of the property.
     */
    void invoke(Object bean, String propertyName, Method setter, Object value) throws PropertyException {
        try {
            setter.setAccessible(true);
            setter.invoke(bean, value);
        } catch (InvocationTargetException e) {
            throw new PropertyException("Setting property '" + propertyName + "' of " + bean.getClass().getName() + " failed: "
                    + e.getCause(), e.getCause());
        } catch (IllegalAccessException | RuntimeException e) {
            throw new PropertyException("Cannot set property '" + propertyName + "' of " + bean.getClass().getName(), e);
        }
    }

    static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0).getClass();
    }
}
