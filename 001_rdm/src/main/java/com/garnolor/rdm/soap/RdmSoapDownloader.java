/*
 * Sends SOAP requests through a wrapped SoapDownloader and turns each reply into an
 * RdmSoapResponse that locates the Envelope's Body, its single data element and any Fault. An
 * optional input transformer rewrites every request before sending, either as a whole string or
 * streamed through temporary storage. An optional output transformer rewrites the reply before
 * parsing. The envelope namespace and encoding given at construction are shared by the delegate
 * and by response parsing. The response is an inner class, so it reads them, and the output
 * transformer, from the downloader that made it.
 */
package com.garnolor.rdm.soap;

import com.garnolor.dqc.commons.auth.IOpenIdConnectAuthConfig;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.io.commons.IOConsumer;
import com.garnolor.dqc.io.soap.SoapDownloader;
import com.garnolor.dqc.io.soap.SoapVersion;
import com.garnolor.dqc.io.storage.IROStorage;
import com.garnolor.dqc.io.storage.IRWStorage;
import com.garnolor.dqc.io.storage.TempStorage;
import com.garnolor.dqc.io.stream.StorageInputStream;
import com.garnolor.dqc.io.stream.StorageOutputStream;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This downloader is special.
 * It wraps a SoapDownloader and parses the SOAP response.
 * The parser is fail-fast. It means it does not differentiate problems with response. It means all problems are 'process error' which means we are not able to parse the response correctly.
 */
public class RdmSoapDownloader {

  private final SoapDownloader delegate;
  private final String encoding;
  private final String soapNamespace;
  /**
   * Either transformer may be null, meaning the request or reply is used unchanged; only the
   * constructor assigns them.
   */
  private Transformer inputTransformer;
  private Transformer outputTransformer;

  /**
   * Builds a downloader that sends requests and parses replies without any transformation.
   */
  public RdmSoapDownloader(String url, String soapAction, long readTimeout, RdmSoapVersion soapVersion, String encoding, RdmTokenAuthConfig tokenAuthConfig, String soapNamespace) {
    this(url, soapAction, readTimeout, soapVersion, encoding, tokenAuthConfig, soapNamespace, null, null);
  }

  public RdmSoapDownloader(String url, String soapAction, long readTimeout, RdmSoapVersion soapVersion, String encoding, RdmTokenAuthConfig authConfig, String soapNamespace, Transformer inputTransformer, Transformer outputTransformer) {
    this.inputTransformer = inputTransformer;
    this.outputTransformer = outputTransformer;
    // The endpoint is the auth server URL with url appended by plain concatenation, with no
    // separator added. Token settings are read from authConfig on each getter call. Without an
    // authConfig (the SOAP grouper gives none) url is the whole endpoint, called without a token.
    delegate = new SoapDownloader(authConfig == null ? url : authConfig.getServerUrl() + url, soapAction, readTimeout, convert(soapVersion), encoding, soapNamespace, authConfig == null ? null : new IOpenIdConnectAuthConfig() {
      @Override
      public String getClientId() {
        return authConfig.getClientId();
      }

      @Override
      public String getClientSecret() {
        return authConfig.getClientSecretEncrypted();
      }

      @Override
      public String getTokenEndPointUrl() {
        return authConfig.getKeycloakTokenUrl();
      }
    });
    this.encoding = encoding;
    this.soapNamespace = soapNamespace;
  }

  /**
   * Maps this module's version enum onto the library's; a null version throws NullPointerException
   * at the switch itself.
   */
  private SoapVersion convert(RdmSoapVersion soapVersion) {
    switch (soapVersion) {
      case SOAP_1_1:
        return SoapVersion.SOAP_1_1;
      case SOAP_1_2:
        return SoapVersion.SOAP_1_2;
      default:
        throw new IllegalArgumentException("Unsupported Soap version " + soapVersion);
    }
  }

  /**
   * The transformed text is sent in place of the given request. A TransformerException surfaces as
   * RdmSqlException before any call is made.
   */
  public RdmSoapResponse call(String xmlSoapRequest) {
    String actualXmlSoapRequest;
    if (inputTransformer != null) {
      actualXmlSoapRequest = transform(inputTransformer, xmlSoapRequest);
    } else {
      actualXmlSoapRequest = xmlSoapRequest;
    }

    SoapDownloader.SoapResponse call = delegate.call(actualXmlSoapRequest);
    return new RdmSoapResponse(call);
  }

  /**
   * Transforms into a fresh DOM document and serialises its document element back to a string; the
   * response parser reuses this for replies.
   */
  private String transform(Transformer transformer, String xmlSoapRequest) {
    Document transformedDoc = XmlDomUtil.createNewDocument();
    Result out = new DOMResult(transformedDoc);
    try {
      transformer.transform(new StreamSource(new StringReader(xmlSoapRequest)), out);
    } catch (TransformerException e) {
      throw new RdmSqlException(e);
    }
    return XmlDomUtil.xmlToString(transformedDoc.getDocumentElement());
  }

  /**
   * Streaming variant, where the request is produced by a callback that pushes string chunks into
   * the consumer it is handed.
   */
  public RdmSoapResponse call(IOConsumer<IOConsumer<String>> xmlSoapRequest) {

    IOConsumer<IOConsumer<String>> actualXmlSoapRequest;
    if (inputTransformer != null) {
      actualXmlSoapRequest = transform(inputTransformer, xmlSoapRequest);
    } else {
      actualXmlSoapRequest = xmlSoapRequest;
    }

    SoapDownloader.SoapResponse call = delegate.call(actualXmlSoapRequest);
    return new RdmSoapResponse(call);
  }

  /**
   * Returns a deferred request: nothing is read or transformed until the returned consumer is
   * invoked with a mediator, which then receives the transformed XML in chunks.
   */
  private IOConsumer<IOConsumer<String>> transform(Transformer transformer, IOConsumer<IOConsumer<String>> xmlSoapRequest) {
    return (IOConsumer<String> mediator) -> {
      IRWStorage storage = new TempStorage(256 * 1024 * 1024);
      OutputStream out = new StorageOutputStream(storage);
      // Chunks are stored as UTF-8 bytes, whatever encoding the downloader was built with, and the
      // transformer parses them from that byte stream.
      xmlSoapRequest.accept((String chunk) -> out.write(chunk.getBytes(StandardCharsets.UTF_8)));
      // Closing completes the write before the same storage is read back below.
      out.close();

      // Closing this stream also closes the storage, and try-with-resources does so even when the
      // transform fails, so the temporary data lasts only for this one request.
      try (InputStream in = new BufferedInputStream(new StorageInputStream((IROStorage) storage) {
        @Override
        public void close() {
          try {
            storage.close();
          } catch (IOException e) {
            throw new RuntimeException();
          }
          super.close();
        }
      });
           Writer writer = new ChunkingStringWriter(mediator)) {

        Source xmlSource = new StreamSource(in);
        Result xmlResult = new StreamResult(writer);

        transformer.transform(xmlSource, xmlResult);
      } catch (TransformerException e) {
        throw new RuntimeException(e);
      }
    };
  }

  /**
   * StringWriter that forwards its buffered text to a consumer once the text reaches the chunk
   * size, and again on flush or close. The size check runs only in write(String); text added
   * through other write methods waits in the buffer until a later write(String), flush or close.
   */
  public static class ChunkingStringWriter extends StringWriter {

    /**
     * 8 * (1 << 10) = 8192 characters, a threshold rather than a cap: with 8000 buffered, writing
     * 500 more passes all 8500 at once.
     */
    private static int CHUNK_SIZE = 8 * (1 << 10);

    private IOConsumer<String> consumer;

    public ChunkingStringWriter(IOConsumer<String> consumer) {
      this.consumer = consumer;
    }

    @Override
    public void write(String str) {
      super.write(str);
      int length = getBuffer().length();
      if (length >= CHUNK_SIZE) {
        flushBuffer();
      }
    }

    @Override
    public void flush() {
      flushBuffer();
    }

    @Override
    public void close() throws IOException {
      flush();
      super.close();
    }

    /**
     * Sends the whole buffer as one string, then deletes that many characters; an empty buffer
     * sends an empty string. A consumer IOException is rethrown unchecked because StringWriter's
     * write and flush declare none.
     */
    private void flushBuffer() {
      try {
        String s = toString();
        consumer.accept(s);
        getBuffer().delete(0, s.length());
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Parsed outcome of one call. isOk needs a 2xx code, no timeout, no fault element and no process
   * error, and each constructor exit leaves processError set or dataEl set.
   */
  public class RdmSoapResponse {

    private Element dataEl;
    private final int responseCode;
    private final boolean timeout;
    private final String response;
    private final Element faultEl;
    private final String processError;

    /**
     * Writes the raw reply, taken before any output transformation, in the downloader's encoding;
     * a null reply yields an empty file. An unknown encoding name fails as
     * UnsupportedEncodingException, an IOException.
     */
    public void writeResponse(File f) throws IOException {
      try(OutputStream os = new FileOutputStream(f)){
        InputStream is = new ByteArrayInputStream(response == null ? new byte[0]: response.getBytes(encoding));
        FsUtil.copy(is, os);
      }
    }

    public int getResponseCode() {
      return responseCode;
    }

    public boolean isTimeout() {
      return timeout;
    }

    public boolean isProcessError() {
      return processError != null;
    }

    public boolean isOk() {
      return !isFault() && !isTimeout() && !isUnknown() && !isProcessError();
    }

    public RdmSoapResponse(SoapDownloader.SoapResponse call) {
      // Takes the body, status code, timeout flag and error message from the library's response.
      this(call.getResponseAsString(), call.getResponseCode(), call.isTimeout(), call.getErrorMsg());
    }

    public RdmSoapResponse(String response, int responseCode, boolean timeout) {
      this(response, responseCode, timeout, null);
    }

    public RdmSoapResponse(String response, int responseCode, boolean timeout, String errorMsg) {
      this.response = response;

      this.responseCode = responseCode;
      this.timeout = timeout;


      // With no body there is nothing to parse: the delegate's error message is kept, or a fixed
      // text when that is null too.
      if (response == null) {
        this.processError = errorMsg != null ? errorMsg : "No response body.";
        this.faultEl = null;
        return;
      }

      Element responseEl = null;
      // Any exception from the output transform or from parsing, RdmSqlException included, is
      // recorded as a process error rather than thrown.
      try {
        String actualResponse;
        if (outputTransformer != null) {
          actualResponse = transform(outputTransformer, response);
        } else {
          actualResponse = response;
        }
        responseEl = XmlDomUtil.createRootElementFromString(actualResponse);
      } catch (Exception e) {
        // The localized message is preferred, and toString covers exceptions that carry no
        // message.
        this.processError = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
        this.faultEl = null;
        return;
      }

      // A valid reply needs exactly one element inside the Body. When that only child is the
      // Fault, it is also taken as dataEl with no process error, and isOk is still false through
      // isFault.
      Element bodyEl = extractBodyEl(responseEl);
      if (bodyEl == null) {
        this.processError = "No body element.";
      } else {
        Element[] dataEls = XmlDomUtil.getChildElements(bodyEl);
        if (dataEls.length != 1) {
          this.processError = "Body element must have just one data element.";
        } else {
          this.dataEl = dataEls[0];
          this.processError = null;
        }
      }
      // Runs even when the body checks failed, so a Body with a Fault plus another element has
      // both a process error and a fault; without a Body it stays null.
      this.faultEl = extractFaultEl(bodyEl);
    }

    /**
     * Only a root named Envelope in soapNamespace with exactly one Body child in that namespace
     * counts. Every other shape yields null, which the constructor reports as "No body element."
     */
    private Element extractBodyEl(Element responseEl) {
      if (responseEl == null) {
        return null;
      }
      if ("Envelope".equals(responseEl.getLocalName())) {
        if (soapNamespace.equals(responseEl.getNamespaceURI())) {
          Element[] bodyEls = XmlDomUtil.getChildElementsByTagNameNS(responseEl, soapNamespace, "Body");
          if (bodyEls == null || bodyEls.length != 1) {
            return null;
          } else {
            return bodyEls[0];
          }
        } else {
          return null;
        }
      } else {
        return null;
      }
    }

    private Element extractFaultEl(Element bodyEl) {
      if (bodyEl == null) {
        return null;
      }
      Element[] faultEls = XmlDomUtil.getChildElementsByTagNameNS(bodyEl, soapNamespace, "Fault");
      if (faultEls == null || faultEls.length == 0) {
        return null;
      }
      // Zero Faults and more than one both give null, so a reply carrying two Faults is not
      // reported as a fault.
      if (faultEls.length != 1) {
        return null;
      } else {
        return faultEls[0];
      }
    }

    /**
     * @return true in case response code is 2xx.
     */
    private boolean isResponseCodeOk() {
      return (200 <= responseCode && responseCode <= 299);
    }

    /**
     * Any status outside 200 to 299, for example 500 or 302, counts as unknown, whatever the body
     * held.
     */
    private boolean isUnknown() {
      return !isResponseCodeOk();
    }

    private boolean isFault() {
      return faultEl != null;
    }

    public Element getDataEl() {
      return dataEl;
    }

    /**
     * The Fault element serialised back to XML text, or null when none was found.
     */
    public String getFault() {
      return faultEl == null ? null : XmlDomUtil.xmlToString(faultEl);
    }

    public String getProcessError() {
      return processError;
    }

    /**
     * The body as received, before the output transformer ran.
     */
    public String getResponse() {
      return response;
    }

    /**
     * Checks run in a fixed order and only the first match is described. A 500 reply with a Fault
     * reports the fault, and a 500 without one reports the body and processError, which may be
     * null. A timeout is named only for a 2xx code without a fault. Returns null exactly when isOk
     * is true.
     */
    public String getErrorDescription() {
      if (isFault()) {
        return "Call finished by fault '" + getFault() + "'";
      } else if (isUnknown()) {
        return "The response message was:" + response + " and response error was '" + processError + "'";
      } else if (isTimeout()) {
        return "Call finished with timeout";
      } else if (isProcessError()) {
        return "Error '" + processError + "' during processing of the response.";
      } else {
        return null;
      }
    }

  }
}
