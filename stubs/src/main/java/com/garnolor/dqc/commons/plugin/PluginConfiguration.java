// Replacement for the dqc-commons library type com.garnolor.dqc.commons.plugin.PluginConfiguration.
package com.garnolor.dqc.commons.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.xpath.XPath;
import com.garnolor.dqc.commons.version.VersionInfo;

/**
 * The platform's own settings, read once from the class path: the version is the
 * {@code buildString} of the first {@code version-info} element found in a
 * {@code META-INF/cif-plugin.xml}, or "unknown" when there is none. Message texts come from the
 * resource bundle {@code META-INF/cif-messages} when present; a key without text reads as the key
 * followed by the arguments.
 */
public final class PluginConfiguration {

    private static final String DESCRIPTOR = "META-INF/cif-plugin.xml";
    private static final String MESSAGES_BUNDLE = "META-INF/cif-messages";

    private static PluginConfiguration instance;

    private final VersionInfo purityVersion;
    private final IMessageResources messageResources;

    private PluginConfiguration() {
        purityVersion = new VersionInfo(readBuildString());
        ResourceBundle bundle;
        try {
            bundle = ResourceBundle.getBundle(MESSAGES_BUNDLE);
        } catch (MissingResourceException e) {
            bundle = null;
        }
        final ResourceBundle messages = bundle;
        messageResources = (key, args) -> {
            if (messages != null && key != null && messages.containsKey(key)) {
                return MessageFormat.format(messages.getString(key), args);
            }
            StringBuilder sb = new StringBuilder(String.valueOf(key));
            if (args != null) {
                for (Object a : args) {
                    sb.append(' ').append(a);
                }
            }
            return sb.toString();
        };
    }

    public static synchronized PluginConfiguration getInstance() {
        if (instance == null) {
            instance = new PluginConfiguration();
        }
        return instance;
    }

    private static String readBuildString() {
        try {
            Enumeration<URL> urls = PluginConfiguration.class.getClassLoader().getResources(DESCRIPTOR);
            while (urls.hasMoreElements()) {
                Element root;
                try (InputStream is = urls.nextElement().openStream()) {
                    root = XmlDomUtil.createRootElementFromStream(is);
                }
                String s = new XPath().compile("//version-info/@buildString").evaluateSingleAsString(root);
                if (s != null && !s.trim().isEmpty()) {
                    return s.trim();
                }
            }
        } catch (IOException | SAXException e) {
            throw new IllegalStateException("Cannot read " + DESCRIPTOR, e);
        }
        return "unknown";
    }

    /**
     * @return the platform version
     */
    public VersionInfo getPurityVersion() {
        return purityVersion;
    }

    public IMessageResources getMessageResources() {
        return messageResources;
    }
}
