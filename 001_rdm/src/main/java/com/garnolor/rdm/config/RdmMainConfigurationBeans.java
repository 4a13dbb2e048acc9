/*
 * Spring configuration that builds three beans: version info, a license manager and a message
 * proxy. The version info comes from the first plugin descriptor on the classpath that has a
 * non-empty build string. The license manager takes the version-info bean as a parameter, so
 * Spring creates that bean first. The license manager also needs the license folder from the
 * injected node setup. The proxy turns each call on the server-messages interface into a message
 * transfer object named after the method.
 */
package com.garnolor.rdm.config;

import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.license.ProductDescriptor;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.xpath.IXPathExpression;
import com.garnolor.dqc.commons.util.xml.xpath.XPath;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageObjectTO;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.main.configuration.IRdmNodeSetup;
import com.garnolor.rdm.proxy.RdmCoreInitializer;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.w3c.dom.Element;

@Configuration
public class RdmMainConfigurationBeans {

  private final IRdmNodeSetup nodeConfiguration;

  /**
   * Returns the folder only when a name is given and that path exists on disk; otherwise null, and
   * the caller falls back to an empty folder array.
   */
  private File getLicenseFolder(String licenseFolderName) {
    if (licenseFolderName != null) {
      final File licenseFolder;
      licenseFolder = new File(licenseFolderName);
      if (licenseFolder.exists()) {
        return licenseFolder;
      }
    }
    return null;
  }

  @Bean
  public VersionInfo getVersionInfo() {
      try {
          // Matches the buildString attribute of a version-info element at any depth in the
          // descriptor.
          final IXPathExpression exp = new XPath().compile("//version-info/@buildString");
          ClassLoader classLoader = RdmCoreInitializer.class.getClassLoader();
          // Finds every descriptor with this path that RdmCoreInitializer's class loader can see,
          // across all jars, and scans them in the order the loader returns them.
          Enumeration<URL> ress = classLoader.getResources("META-INF/cif-plugin.xml");
          while (ress.hasMoreElements()) {
            try {
              URL url = ress.nextElement();
              Element el;
              // The whole document is parsed into a DOM, and the stream is closed before the XPath
              // runs.
              try (InputStream is = url.openStream()) {
                el = XmlDomUtil.createRootElementFromStream(is);
              }
              String s = exp.evaluateSingleAsString(el);
              // A missing or empty build string moves on to the next descriptor; the first
              // non-empty one becomes the bean.
              if (s != null && s.length() > 0) {
                return new VersionInfo(s);
              }
            } catch (Throwable t) {
              // A failure on one descriptor ends the whole scan rather than trying the next; the
              // outer catch wraps it again, so the real cause sits two levels deep.
              throw new RuntimeException(t);
            }
          }
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    // Reached when no descriptor exists or none carries a non-empty build string, so bean creation
    // fails.
    throw new RuntimeException("No version info.");
  }

  @Bean
  public LicenseManager createLicenseManager(final VersionInfo vi) {
    File licenseFolder = getLicenseFolder(nodeConfiguration.getProperties().getLicenseFolder());
    if (licenseFolder != null) {
      return new LicenseManager(ProductDescriptor.RDM, vi, true, new File[]{licenseFolder});
    } else {
      return new LicenseManager(ProductDescriptor.RDM, vi, true, new File[0]);
    }
  }

  @SuppressWarnings("unchecked")
  @Bean
  public IRdmServerMessages<RdmMessageTO> createServerMessagesProxy() {
    // Nothing implements the interface: every call goes to the handler below, which builds a
    // message instead of doing work.
    return (IRdmServerMessages<RdmMessageTO>) Proxy.newProxyInstance(
            RdmMainConfigurationBeans.class.getClassLoader(),
            new Class<?>[]{IRdmServerMessages.class},
            new InvocationHandler() {

              @Override
              public Object invoke(Object proxy, Method method, Object[] args) {
                // The message carries the invoked method's name and the arguments converted in the
                // same positional order.
                return new RdmMessageTO(method.getName(), convert(args));
              }

              private RdmMessageObjectTO[] convert(Object[] args) {
                // Reflection passes null args for a method with no parameters, which gives an
                // empty argument array.
                if (args == null) {
                  return new RdmMessageObjectTO[0];
                } else {
                  RdmMessageObjectTO[] pars = new RdmMessageObjectTO[args.length];
                  int i = 0;
                  for (Object arg : args) {
                    pars[i] = convert(arg);
                    i++;
                  }
                  return pars;
                }
              }

              // Only an exact String, any Number subclass such as Integer or BigDecimal, and an
              // exact Date keep their value. Null and every other type become an empty object, and
              // so does a Date subclass such as java.sql.Timestamp.
              private RdmMessageObjectTO convert(Object arg) {
                if (arg == null) {
                  return new RdmMessageObjectTO();
                } else if (String.class.equals(arg.getClass())) {
                  return new RdmMessageObjectTO((String) arg);
                } else if (Number.class.isAssignableFrom(arg.getClass())) {
                  return new RdmMessageObjectTO((Number) arg);
                } else if (Date.class.equals(arg.getClass())) {
                  return new RdmMessageObjectTO((Date) arg);
                } else {
                  return new RdmMessageObjectTO();
                }
              }
            });
  }

  /**
   * Names the constructor parameter so frameworks that bind by property name can match it.
   */
  @ConstructorProperties({ "nodeConfiguration" })
  public RdmMainConfigurationBeans(IRdmNodeSetup nodeConfiguration) {
    this.nodeConfiguration = nodeConfiguration;
  }
}
