// Replacement for the dqc-commons library type com.garnolor.dqc.commons.beanwriter.XmlBeanWriter.
package com.garnolor.dqc.commons.beanwriter;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.ReflectionUtil;

/**
 * Binds XML onto beans, and writes beans as XML in the same form.
 * <ul>
 * <li>The element stands for the bean; its name does not matter.</li>
 * <li>A scalar property (String, primitive or wrapper, BigInteger, BigDecimal, enum constant
 * name, Class name, File, Date, LocalDate, LocalDateTime) is an attribute named after the Java
 * property: {@code <model pkColumnName="ID" maxPageSize="50"/>}.</li>
 * <li>A bean property is a child element named after the property, whose attributes and child
 * elements are the properties of that bean.</li>
 * <li>An array or collection property is a child element named after the property holding one
 * child element per item, in order; the item elements' names do not matter ("item" is written).
 * A scalar item is the text of its element: {@code <users><item>bob</item></users>}.</li>
 * <li>Where the declared type is an interface, an abstract class or Object, or a subclass is
 * wanted, the element names the class in a {@code class} attribute:
 * {@code <generator class="com.example.MyGenerator" start="1"/>}. A scalar given as element
 * (e.g. for an Object property) is the element's text.</li>
 * </ul>
 * Attributes with a namespace or prefix (xmlns, xsi:...) and the {@code class} attribute are not
 * properties. A property that the selector does not support is skipped. An attribute or element
 * naming no settable property fails with PropertyException, unless the writer was made to ignore
 * unknown names. Null property values and null items are not written.
 */
public class XmlBeanWriter {

    /** Attribute naming the class of the bean or value an element stands for. */
    public static final String CLASS_ATTRIBUTE = "class";
    /** Element name written for the items of arrays and collections. */
    public static final String ITEM_ELEMENT = "item";

    private final IPropertySelector selector;
    private final ReflectionPropertyAccessor accessor;
    private final boolean ignoreUnknown;

    public XmlBeanWriter(IPropertySelector selector, ReflectionPropertyAccessor accessor) {
        this(selector, accessor, false);
    }

    /**
     * @param ignoreUnknown true to skip attributes and elements that name no settable property
     */
    public XmlBeanWriter(IPropertySelector selector, ReflectionPropertyAccessor accessor, boolean ignoreUnknown) {
        this.selector = selector;
        this.accessor = accessor;
        this.ignoreUnknown = ignoreUnknown;
    }

    /**
     * Sets the bean's properties from the element's attributes and child elements.
     */
    public void deserializeProperties(Object bean, Element el) throws PropertyException {
        Class<?> clazz = bean.getClass();
        Map<String, List<Method>> setters = ReflectionUtil.getSetters(clazz);
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String name = a.getName();
            if (a.getNamespaceURI() != null || name.indexOf(':') >= 0 || name.equals("xmlns") || name.equals(CLASS_ATTRIBUTE)) {
                continue;
            }
            Method setter = pickSetter(clazz, name, setters.get(name), true);
            if (setter == null) {
                continue;
            }
            Class<?> type = setter.getParameterTypes()[0];
            if (!selector.isSupportedProperty(clazz, name, type)) {
                continue;
            }
            if (!ReflectionUtil.isScalarType(type) && type != Object.class) {
                throw new PropertyException("Property '" + name + "' of " + clazz.getName() + " is of type " + type.getName()
                        + " and must be given as a child element, not as an attribute");
            }
            accessor.invoke(bean, name, setter, convert(a.getValue(), type, name));
        }
        for (Element child : childElements(el)) {
            String name = localName(child);
            Method setter = pickSetter(clazz, name, setters.get(name), false);
            if (setter == null) {
                continue;
            }
            Class<?> type = setter.getParameterTypes()[0];
            if (!selector.isSupportedProperty(clazz, name, type)) {
                continue;
            }
            accessor.invoke(bean, name, setter, readValue(child, type, setter.getGenericParameterTypes()[0], name));
        }
    }

    /**
     * Reads every child element of el as one item of the given type.
     */
    public Object[] deserializeArray(Class<?> itemType, Element el) throws PropertyException {
        List<Element> items = childElements(el);
        Object[] out = (Object[]) Array.newInstance(itemType, items.size());
        for (int i = 0; i < out.length; i++) {
            out[i] = readValue(items.get(i), itemType, itemType, "[" + i + "]");
        }
        return out;
    }

    /**
     * Writes the properties of the bean that have a public getter and setter into the element, in
     * the form deserializeProperties reads.
     */
    public void serializeProperties(Element el, Object bean) throws PropertyException {
        Class<?> clazz = bean.getClass();
        for (Map.Entry<String, Method[]> p : ReflectionUtil.getReadWriteProperties(clazz).entrySet()) {
            String name = p.getKey();
            Method getter = p.getValue()[0];
            Class<?> type = getter.getReturnType();
            if (!selector.isSupportedProperty(clazz, name, type)) {
                continue;
            }
            Object value;
            try {
                getter.setAccessible(true);
                value = getter.invoke(bean);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new PropertyException("Cannot read property '" + name + "' of " + clazz.getName(), e);
            }
            if (value == null) {
                continue;
            }
            if (ReflectionUtil.isScalarType(type)) {
                el.setAttribute(name, ReflectionUtil.convertToString(value));
            } else {
                Element child = el.getOwnerDocument().createElement(name);
                el.appendChild(child);
                writeValue(child, value, type, getter.getGenericReturnType());
            }
        }
    }

    /**
     * Writes one item element per non-null item into el.
     */
    public void serializeArray(Element el, Object[] items) throws PropertyException {
        Class<?> itemType = items.getClass().getComponentType();
        for (Object item : items) {
            if (item != null) {
                Element it = el.getOwnerDocument().createElement(ITEM_ELEMENT);
                el.appendChild(it);
                writeValue(it, item, itemType, itemType);
            }
        }
    }

    private Method pickSetter(Class<?> clazz, String name, List<Method> candidates, boolean scalar) throws PropertyException {
        if (candidates == null || candidates.isEmpty()) {
            if (ignoreUnknown) {
                return null;
            }
            throw new PropertyException("Unknown property '" + name + "' of " + clazz.getName());
        }
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        Method getter = ReflectionUtil.getGetter(clazz, name);
        for (Method m : candidates) {
            if (getter != null && m.getParameterTypes()[0] == getter.getReturnType()) {
                return m;
            }
        }
        for (Method m : candidates) {
            if (ReflectionUtil.isScalarType(m.getParameterTypes()[0]) == scalar) {
                return m;
            }
        }
        return candidates.get(0);
    }

    private static Object convert(String text, Class<?> type, String name) throws PropertyException {
        try {
            return ReflectionUtil.convertToType(text, type);
        } catch (ReflectionException e) {
            throw new PropertyException("Property '" + name + "': " + e.getMessage(), e);
        }
    }

    private Object readValue(Element e, Class<?> declared, Type generic, String name) throws PropertyException {
        Class<?> type = declared;
        if (e.hasAttribute(CLASS_ATTRIBUTE)) {
            String className = e.getAttribute(CLASS_ATTRIBUTE).trim();
            try {
                type = Class.forName(className, true, ReflectionUtil.classLoader());
            } catch (ClassNotFoundException | LinkageError ex) {
                throw new PropertyException("Property '" + name + "': unknown class '" + className + "'", ex);
            }
            if (!ReflectionPropertyAccessor.wrap(declared).isAssignableFrom(type)) {
                throw new PropertyException("Property '" + name + "': class " + className + " is not a " + declared.getName());
            }
            generic = type;
        }
        if (type.isArray()) {
            Class<?> itemType = type.getComponentType();
            List<Element> items = childElements(e);
            Object out = Array.newInstance(itemType, items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(out, i, readValue(items.get(i), itemType, itemType, name + "[" + i + "]"));
            }
            return out;
        }
        if (Collection.class.isAssignableFrom(type)) {
            Type itemGeneric = typeArgument(generic);
            Class<?> itemType = rawClass(itemGeneric);
            Collection<Object> out = newCollection(type, name);
            int i = 0;
            for (Element item : childElements(e)) {
                out.add(readValue(item, itemType, itemGeneric, name + "[" + i++ + "]"));
            }
            return out;
        }
        if (ReflectionUtil.isScalarType(type) || type == Object.class) {
            return convert(e.getTextContent(), type, name);
        }
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers()) || Map.class.isAssignableFrom(type)) {
            throw new PropertyException("Property '" + name + "' of type " + type.getName()
                    + " needs a 'class' attribute naming a concrete bean class");
        }
        Object bean;
        try {
            bean = ReflectionUtil.newInstance(type);
        } catch (ReflectionException ex) {
            throw new PropertyException("Property '" + name + "': " + ex.getMessage(), ex);
        }
        deserializeProperties(bean, e);
        return bean;
    }

    private void writeValue(Element e, Object value, Class<?> declared, Type generic) throws PropertyException {
        Class<?> c = value instanceof Enum ? ((Enum<?>) value).getDeclaringClass() : value.getClass();
        if (value.getClass().isArray()) {
            if (c != declared) {
                e.setAttribute(CLASS_ATTRIBUTE, c.getName());
            }
            Class<?> itemType = c.getComponentType();
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = Array.get(value, i);
                if (item != null) {
                    Element it = e.getOwnerDocument().createElement(ITEM_ELEMENT);
                    e.appendChild(it);
                    writeValue(it, item, itemType, itemType);
                }
            }
            return;
        }
        if (value instanceof Collection) {
            Type itemGeneric = typeArgument(generic);
            Class<?> itemType = rawClass(itemGeneric);
            for (Object item : (Collection<?>) value) {
                if (item != null) {
                    Element it = e.getOwnerDocument().createElement(ITEM_ELEMENT);
                    e.appendChild(it);
                    writeValue(it, item, itemType, itemGeneric);
                }
            }
            return;
        }
        if (c != ReflectionPropertyAccessor.wrap(declared)) {
            e.setAttribute(CLASS_ATTRIBUTE, c.getName());
        }
        if (ReflectionUtil.isScalarType(c)) {
            e.setTextContent(ReflectionUtil.convertToString(value));
        } else {
            serializeProperties(e, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> newCollection(Class<?> type, String name) throws PropertyException {
        if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
            try {
                return (Collection<Object>) ReflectionUtil.newInstance(type);
            } catch (ReflectionException ex) {
                throw new PropertyException("Property '" + name + "': " + ex.getMessage(), ex);
            }
        } else if (SortedSet.class.isAssignableFrom(type)) {
            return new TreeSet<>();
        } else if (Set.class.isAssignableFrom(type)) {
            return new LinkedHashSet<>();
        }
        return new ArrayList<>();
    }

    private static Type typeArgument(Type generic) {
        if (generic instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) generic).getActualTypeArguments();
            if (args.length == 1) {
                return args[0];
            }
        }
        return Object.class;
    }

    private static Class<?> rawClass(Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        } else if (t instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) t).getRawType());
        } else if (t instanceof WildcardType) {
            return rawClass(((WildcardType) t).getUpperBounds()[0]);
        }
        return Object.class;
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static List<Element> childElements(Element el) {
        List<Element> out = new ArrayList<>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                out.add((Element) n);
            }
        }
        return out;
    }
}
