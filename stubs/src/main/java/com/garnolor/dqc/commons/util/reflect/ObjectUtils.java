// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.reflect.ObjectUtils.
package com.garnolor.dqc.commons.util.reflect;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

/**
 * Object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal, null and a value are not.
     */
    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * A shallow copy: a new instance of the bean's class (no-arg constructor) with every property
     * that has a public getter and setter copied over. Property values themselves are shared.
     */
    public static Object cloneBean(Object bean) throws ReflectionException {
        if (bean == null) {
            return null;
        }
        Object copy = ReflectionUtil.newInstance(bean.getClass());
        for (Map.Entry<String, Method[]> p : ReflectionUtil.getReadWriteProperties(bean.getClass()).entrySet()) {
            Method getter = p.getValue()[0];
            Method setter = p.getValue()[1];
            try {
                getter.setAccessible(true);
                setter.setAccessible(true);
                setter.invoke(copy, getter.invoke(bean));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new ReflectionException("Cannot copy property '" + p.getKey() + "' of " + bean.getClass().getName(), e);
            }
        }
        return copy;
    }
}
