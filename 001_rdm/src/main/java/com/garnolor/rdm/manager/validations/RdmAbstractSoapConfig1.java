/*
 * Holds the settings for one SOAP web service call and turns them into a downloader and request
 * XML. createDownloader first checks that the version, service namespace and URL are set and the
 * timeout is not negative. It then compiles the optional input and output XSLT stylesheets, read
 * through the resource provider, into transformers. createRequest writes a soap:Envelope and
 * soap:Body around a request element in the service namespace, and a caller-supplied creator fills
 * that element in. The prefix helpers let that creator write child elements in the same namespace.
 */
package com.garnolor.rdm.manager.validations;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.xml.XmlWriter;
import com.garnolor.external.org.apache.xalan.processor.TransformerFactoryImpl;
import com.garnolor.mdm.be.shared.filesystem.FilesystemException;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.soap.RdmSoapDownloader;
import com.garnolor.rdm.soap.RdmSoapVersion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Abstract SOAP webservice configuration.
 */
public class RdmAbstractSoapConfig1 {
    
    /**
     * The prefix bound in the envelope to the configured service namespace; every request element
     * name is built as ns1:name.
     */
    private static final String NAMESPACE_PREFIX = "ns1";
    
    private String url;

    /**
     * Defaults to zero; createDownloader rejects negative values but accepts zero.
     */
    private long timeoutMs = 0;

    private RdmSoapVersion soapVersion;
    
    /**
     * Used both for the XmlWriter that builds request text and as the encoding passed to the
     * downloader.
     */
    private static final String ENCODING = "UTF-8";
    
    /**
     * Despite its name, this holds the service's own namespace. It is bound to the ns1 prefix,
     * while the SOAP envelope namespace comes from getSoapNamespace.
     */
    private String soapEnvNamespace;

    public static final String NS_SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public static final String NS_SOAP12_ENV = "http://www.w3.org/2003/05/soap-envelope";
    
    private String inputXsltTransformationFile;
    
    private String outputXsltTransformationFile;
    
    /**
     * Name of the input XSLT transformation file.
     * @return
     */
    public String getInputXsltTransformationFile() {
        return inputXsltTransformationFile;
    }
    
    public void setInputXsltTransformationFile(String inputXsltTransformationFile) {
        this.inputXsltTransformationFile = inputXsltTransformationFile;
    }
    
    /**
     * Name of the output XSLT transformation file.
     * @return
     */
    public String getOutputXsltTransformationFile() {
        return outputXsltTransformationFile;
    }

    public void setOutputXsltTransformationFile(String outputXsltTransformationFile) {
        this.outputXsltTransformationFile = outputXsltTransformationFile;
    }

    /**
     * All four checks run before anything is built, so a missing setting fails here rather than
     * during a call. Each transformer is null when no stylesheet path is set or no resource
     * provider is given.
     */
    protected RdmSoapDownloader createDownloader(String soapAction, RdmConfigurationModel resourceProvider, RdmTokenAuthConfig tokenAuthConfig) {
        AssertUtil.assertNotNull(soapVersion, "soapVersion can't be null.");
        AssertUtil.assertNotNull(soapEnvNamespace, "soapEnvNamespace can't be null.");
        AssertUtil.assertNotNull(url, "url can't be null.");
        AssertUtil.assertTrue(timeoutMs >= 0, "The timeoutMs > must be greater or equal to zero.");
        return new RdmSoapDownloader(url, soapAction, timeoutMs, soapVersion, ENCODING, tokenAuthConfig, getSoapNamespace(), createInputTransformer(resourceProvider), createOutputTransformer(resourceProvider));
    }

    
    /**
     * URL of the SOAP service
     * @return
     * @see #setUrl(String)
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * Timeout for the connection in ms.
     * @return
     */
    public long getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public RdmSoapVersion getSoapVersion() {
        return soapVersion;
    }

    public void setSoapVersion(RdmSoapVersion soapVersion) {
        this.soapVersion = soapVersion;
    }
    /**
     * Namespace of the SOAP webservice
     * @return
     */
    public String getSoapEnvNamespace() {
        return soapEnvNamespace;
    }

    public void setSoapEnvNamespace(String soapEnvNamespace) {
        this.soapEnvNamespace = soapEnvNamespace;
    }
    

    
        
    
    /**
     * Requires soapVersion to be set. SOAP_1_1 maps to the 1.1 envelope namespace, and every other
     * version maps to the 1.2 namespace.
     */
    public String getSoapNamespace() {
        return soapVersion.equals(RdmSoapVersion.SOAP_1_1) ? NS_SOAP11_ENV : NS_SOAP12_ENV;
    }

    /**
     * Declares three prefixes on the root element: soap for the envelope version, ns1 for the
     * service namespace and xsd for XML Schema.
     */
    private Map<String, String> envelopeAttributes() {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("xmlns:soap", getSoapNamespace());
        attrs.put("xmlns:" + NAMESPACE_PREFIX, getSoapEnvNamespace());
        attrs.put("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        return attrs;
    }

    
    /**
     * Lets request content creators write elements in the service namespace; for example, name
     * "Item" becomes the tag ns1:Item.
     */
    public void startTagWithNamespacePrefix(XmlWriter w, String name, Map<String, String> attributes) throws IOException {
        w.startTag(NAMESPACE_PREFIX + ":" + name, attributes);
    }
    
    public void startTagWithNamespacePrefix(XmlWriter w, String name) throws IOException {
        w.startTag(NAMESPACE_PREFIX + ":" + name, Collections.emptyMap());
    }
    
    public void endTagWithNamespacePrefix(XmlWriter w, String name) throws IOException {
        w.endTag(NAMESPACE_PREFIX + ":" + name);
    }
    
    /**
     * Writes into an in-memory StringWriter, so the returned string is the complete envelope that
     * createRequest produced for this content.
     */
    public String createRequestEnvelope(IRdmSoapRequestContentCreator requestContent, String name) throws IOException {
        StringWriter w = new StringWriter();
        XmlWriter xmlWriter = new XmlWriter(w, ENCODING);
        createRequest(requestContent, name, xmlWriter);
        xmlWriter.close();
        return w.toString();
    }
    
    
    protected Transformer createInputTransformer(RdmConfigurationModel resourceProvider) {
        return createTransformer(inputXsltTransformationFile, resourceProvider);
    }

    protected Transformer createOutputTransformer(RdmConfigurationModel resourceProvider) {
        return createTransformer(outputXsltTransformationFile, resourceProvider);
    }
    
    /**
     * Returns null in three cases: no resource provider, no file path, or a resource read that
     * yields null. Read failures and stylesheet compile failures are both rethrown wrapped in
     * RdmSqlException.
     */
    private Transformer createTransformer(String filePath, RdmConfigurationModel resourceProvider) {
        if (resourceProvider == null) {
            return null;
        }
        if (filePath != null) {
            TransformerFactory f = new TransformerFactoryImpl();
            // While the stylesheet compiles, warnings as well as errors are rethrown, so any
            // problem in the XSLT stops creation.
            f.setErrorListener(new ErrorListener() {
                @Override public void warning(TransformerException exception) throws TransformerException { throw exception; }
                @Override public void fatalError(TransformerException exception) throws TransformerException { throw exception; }
                @Override public void error(TransformerException exception) throws TransformerException { throw exception; }
            });
            String resource = null;
            try {
                resource = resourceProvider.readResource(filePath);
            } catch (FilesystemException e) {
                throw new RdmSqlException(e);
            }
            if (resource == null) {
                return null;
            }
            Transformer t;
            try {
                // The stylesheet text is encoded to UTF-8 bytes, which become the transformer's
                // source.
                t = f.newTransformer(new StreamSource(new ByteArrayInputStream(resource.getBytes(StandardCharsets.UTF_8))));
            } catch (TransformerConfigurationException e) {
                throw new RdmSqlException(e);
            }
            // While the transformer runs, warnings are ignored but errors and fatal errors still
            // abort the transformation.
            t.setErrorListener(new ErrorListener() {
                @Override public void warning(TransformerException exception) { }
                @Override public void fatalError(TransformerException exception) throws TransformerException { throw exception; }
                @Override public void error(TransformerException exception) throws TransformerException { throw exception;}
            });
            return t;
        }
        return null;
    }
    

    /**
     * Callback that writes the request's child content between the ns1 request tags.
     */
    public interface IRdmSoapRequestContentCreator {
        void create(XmlWriter w) throws IOException;
    }
    
    /**
     * Opens the envelope, then the body, then the request element, and closes them in reverse
     * order. For name "Check" this gives soap:Envelope > soap:Body > ns1:Check, with the creator's
     * output inside ns1:Check.
     */
    public void createRequest(IRdmSoapRequestContentCreator requestContent, String name, XmlWriter xmlWriter) throws IOException {
        String envelopeName = "soap:Envelope";
        xmlWriter.startTag(envelopeName, envelopeAttributes());
        String bodyName = "soap:Body"; // That is from SOAP namespace, no need to use the prefix. 

        xmlWriter.startTag(bodyName, null);

        String requestName = NAMESPACE_PREFIX + ":" + name;
        xmlWriter.startTag(requestName, null);
        requestContent.create(xmlWriter);
        xmlWriter.endTag(requestName);

        xmlWriter.endTag(bodyName);
        xmlWriter.endTag(envelopeName);
    }
    

}
