// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.reflect.BeanUtil.
package com.garnolor.dqc.commons.util.reflect;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.garnolor.dqc.commons.beanwriter.ReflectionPropertyAccessor;
import com.garnolor.dqc.commons.beanwriter.XmlBeanWriter;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;

/**
 * Beans to XML and back, in the form XmlBeanWriter describes (scalar properties as attributes,
 * bean properties as child elements, arrays and collections as a child element holding one
 * element per item). Reading skips attributes and elements that name no property, so the same
 * element may carry other content.
 */
public final class BeanUtil {

    private BeanUtil() {
    }

    private static XmlBeanWriter writer() {
        return new XmlBeanWriter(new SimplePropertySelector(), new ReflectionPropertyAccessor(), true);
    }

    /**
     * Sets the bean's properties from the root element of the XML document in the stream. The
     * stream is read to its end but not closed.
     */
    public static void setUpBean(Object bean, InputStream is) throws ReflectionException, SAXException, IOException {
        setUpBean(bean, XmlDomUtil.createRootElementFromStream(is));
    }

    /**
     * Sets the bean's properties from the element's attributes and child elements.
     */
    public static void setUpBean(Object bean, Element el) throws ReflectionException {
        writer().deserializeProperties(bean, el);
    }

    /**
     * Reads each child element of el as one bean of the given class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] setUpArray(Class<T> itemClass, Element el) throws ReflectionException {
        return (T[]) writer().deserializeArray(itemClass, el);
    }

    /**
     * Writes the bean's properties (those with a public getter and setter) into el.
     */
    public static void serialize(Element el, Object bean) throws ReflectionException {
        writer().serializeProperties(el, bean);
    }

    /**
     * Writes one child element per item into el; setUpArray reads them back.
     */
    public static void serialize(Element el, Object[] beans) throws ReflectionException {
        writer().serializeArray(el, beans);
    }

    /**
     * Same as serialize: writes the bean's properties into el.
     */
    public static void writeDown(Element el, Object bean) throws ReflectionException {
        serialize(el, bean);
    }
}
