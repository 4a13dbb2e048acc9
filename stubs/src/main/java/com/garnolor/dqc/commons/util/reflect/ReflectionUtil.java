// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.reflect.ReflectionUtil.
package com.garnolor.dqc.commons.util.reflect;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reflection helpers: instances, bean properties and the text form of scalar values.
 * <p>
 * Scalar types are String, the primitives and their wrappers, BigInteger, BigDecimal, enums,
 * Class, File, Date, LocalDate and LocalDateTime. Their text form is toString (the enum constant
 * name, the class name, BigDecimal's plain form); a Date is written as
 * "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" and read from that form, from "yyyy-MM-dd" or from epoch
 * milliseconds.
 */
public final class ReflectionUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private ReflectionUtil() {
    }

    /**
     * Creates an instance through the no-arg constructor.
     *
     * @param enclosingInstance for an inner (non-static nested) class the enclosing object, else
     *        null
     * @throws WrappingRuntimeException when the class cannot be instantiated
     */
    public static Object createClassInstance(Class<?> clazz, Object enclosingInstance) {
        return createClassInstance(clazz, new Class<?>[0], new Object[0], enclosingInstance);
    }

    /**
     * Creates an instance through the constructor with exactly the given parameter types.
     *
     * @param enclosingInstance for an inner (non-static nested) class the enclosing object, else
     *        null
     * @throws WrappingRuntimeException when the class cannot be instantiated
     */
    public static Object createClassInstance(Class<?> clazz, Class<?>[] parameterTypes, Object[] arguments, Object enclosingInstance) {
        Class<?>[] types = parameterTypes == null ? new Class<?>[0] : parameterTypes;
        Object[] args = arguments == null ? new Object[0] : arguments;
        try {
            if (enclosingInstance != null && clazz.getEnclosingClass() != null && !Modifier.isStatic(clazz.getModifiers())) {
                Class<?>[] t = new Class<?>[types.length + 1];
                Object[] a = new Object[args.length + 1];
                t[0] = clazz.getEnclosingClass();
                a[0] = enclosingInstance;
                System.arraycopy(types, 0, t, 1, types.length);
                System.arraycopy(args, 0, a, 1, args.length);
                types = t;
                args = a;
            }
            Constructor<?> c = clazz.getDeclaredConstructor(types);
            c.setAccessible(true);
            return c.newInstance(args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new WrappingRuntimeException("Cannot create an instance of " + clazz, e);
        }
    }

    /**
     * @return true when the class has a writable bean property of that name
     */
    public static boolean hasProperty(Class<?> clazz, String propertyName) {
        PropertyDescriptor pd = findPropertyDescriptor(clazz, propertyName);
        return pd != null && pd.getWriteMethod() != null;
    }

    /**
     * @throws ReflectionException when the class has no such property
     */
    public static PropertyDescriptor getPropertyDescriptor(Class<?> clazz, String propertyName) throws ReflectionException {
        PropertyDescriptor pd = findPropertyDescriptor(clazz, propertyName);
        if (pd == null) {
            throw new ReflectionException("No property '" + propertyName + "' in " + clazz.getName());
        }
        return pd;
    }

    private static PropertyDescriptor findPropertyDescriptor(Class<?> clazz, String propertyName) {
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(clazz).getPropertyDescriptors()) {
                if (pd.getName().equals(propertyName)) {
                    return pd;
                }
            }
            return null;
        } catch (IntrospectionException e) {
            return null;
        }
    }

    /**
     * @return true for the types whose values have a text form (see the class comment)
     */
    public static boolean isScalarType(Class<?> type) {
        return type.isPrimitive() && type != void.class || type == String.class || type == Character.class || type == Boolean.class
                || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class
                || type == Double.class || type == Float.class || type == BigInteger.class || type == BigDecimal.class
                || type.isEnum() || type == Class.class || type == File.class
                || type == Date.class || type == LocalDate.class || type == LocalDateTime.class;
    }

    /**
     * The text form of a scalar value.
     */
    public static String convertToString(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Class) {
            return ((Class<?>) value).getName();
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof Date) {
            return new SimpleDateFormat(DATE_PATTERN).format((Date) value);
        }
        return value.toString();
    }

    /**
     * Converts text to the scalar type; null text gives null (for a primitive type its zero
     * value). Outside String, the text is trimmed first.
     *
     * @throws ReflectionException when the text does not fit the type or the type is not scalar
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object convertToType(String text, Class<?> type) throws ReflectionException {
        if (type == String.class || type == Object.class || type == CharSequence.class) {
            return text;
        }
        if (text == null) {
            return type.isPrimitive() ? primitiveZero(type) : null;
        }
        String v = text.trim();
        try {
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(v);
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(v);
            } else if (type == boolean.class || type == Boolean.class) {
                if ("true".equalsIgnoreCase(v)) {
                    return Boolean.TRUE;
                } else if ("false".equalsIgnoreCase(v)) {
                    return Boolean.FALSE;
                }
                throw new IllegalArgumentException("not a boolean");
            } else if (type == double.class || type == Double.class) {
                return Double.valueOf(v);
            } else if (type == float.class || type == Float.class) {
                return Float.valueOf(v);
            } else if (type == short.class || type == Short.class) {
                return Short.valueOf(v);
            } else if (type == byte.class || type == Byte.class) {
                return Byte.valueOf(v);
            } else if (type == char.class || type == Character.class) {
                if (text.length() != 1) {
                    throw new IllegalArgumentException("not a single character");
                }
                return text.charAt(0);
            } else if (type == BigInteger.class) {
                return new BigInteger(v);
            } else if (type == BigDecimal.class) {
                return new BigDecimal(v);
            } else if (type.isEnum()) {
                for (Object c : type.getEnumConstants()) {
                    if (((Enum) c).name().equals(v)) {
                        return c;
                    }
                }
                for (Object c : type.getEnumConstants()) {
                    if (((Enum) c).name().equalsIgnoreCase(v)) {
                        return c;
                    }
                }
                throw new IllegalArgumentException("no such constant");
            } else if (type == Class.class) {
                return Class.forName(v, true, classLoader());
            } else if (type == File.class) {
                return new File(v);
            } else if (type == Date.class) {
                return parseDate(v);
            } else if (type == LocalDate.class) {
                return LocalDate.parse(v);
            } else if (type == LocalDateTime.class) {
                return LocalDateTime.parse(v);
            }
        } catch (IllegalArgumentException | DateTimeParseException | ParseException | ClassNotFoundException e) {
            throw new ReflectionException("Cannot convert '" + text + "' to " + type.getName(), e);
        }
        throw new ReflectionException("No text form for " + type.getName());
    }

    private static Date parseDate(String v) throws ParseException {
        if (v.matches("-?\\d+")) {
            return new Date(Long.parseLong(v));
        }
        if (v.length() == 10) {
            return new SimpleDateFormat("yyyy-MM-dd").parse(v);
        }
        return new SimpleDateFormat(DATE_PATTERN).parse(v);
    }

    private static Object primitiveZero(Class<?> type) {
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
    }

    /**
     * The class loader for class names read from text: the thread's, else this library's.
     */
    public static ClassLoader classLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ReflectionUtil.class.getClassLoader();
    }

    /**
     * Creates an instance through the no-arg constructor, which need not be public.
     */
    public static Object newInstance(Class<?> clazz) throws ReflectionException {
        try {
            Constructor<?> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new ReflectionException("Cannot create an instance of " + clazz.getName(), e);
        }
    }

    /**
     * The public one-argument setters of the class by property name ("setDbType" gives
     * "dbType"); a name may have several overloads.
     */
    public static Map<String, List<Method>> getSetters(Class<?> clazz) {
        Map<String, List<Method>> out = new TreeMap<>();
        for (Method m : clazz.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) && !m.isBridge() && m.getParameterCount() == 1
                    && m.getName().length() > 3 && m.getName().startsWith("set")) {
                out.computeIfAbsent(Introspector.decapitalize(m.getName().substring(3)), k -> new ArrayList<>()).add(m);
            }
        }
        return out;
    }

    /**
     * The public no-argument getter of the property ("getX", or "isX" for a boolean), or null.
     */
    public static Method getGetter(Class<?> clazz, String propertyName) {
        String suffix = Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method m = clazz.getMethod(prefix + suffix);
                if (!Modifier.isStatic(m.getModifiers()) && m.getReturnType() != void.class
                        && (prefix.equals("get") || m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    return m;
                }
            } catch (NoSuchMethodException e) {
                // try the next prefix
            }
        }
        return null;
    }

    /**
     * The properties with a public getter and a public setter of the getter's type, by name in
     * alphabetical order, each as {getter, setter}.
     */
    public static Map<String, Method[]> getReadWriteProperties(Class<?> clazz) {
        Map<String, Method[]> out = new TreeMap<>();
        for (Map.Entry<String, List<Method>> e : getSetters(clazz).entrySet()) {
            Method getter = getGetter(clazz, e.getKey());
            if (getter == null) {
                continue;
            }
            for (Method setter : e.getValue()) {
                if (setter.getParameterTypes()[0] == getter.getReturnType()) {
                    out.put(e.getKey(), new Method[] { getter, setter });
                    break;
                }
            }
        }
        return out;
    }
}
