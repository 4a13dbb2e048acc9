package com.garnolor.rdm.commons.communication;

import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.io.filesystem.FileUtil;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.io.http.IHttpClientDataProvider;
import com.garnolor.dqc.io.line.CsvWriter;
import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.dqc.io.multipart.MultipartPart;
import com.garnolor.dqc.io.multipart.MultipartWriter;
import com.garnolor.dqc.io.storage.MemoryStorage;
import com.garnolor.dqc.io.stream.StorageInputStream;
import com.garnolor.dqc.io.stream.StorageOutputStream;
import com.garnolor.mdm.be.shared.sql.CSVUtils;
import com.garnolor.mdm.shared.sql.SerializerFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Optional;
import java.util.function.Supplier;

import org.w3c.dom.Element;

/**
 * Writes multipart in format used by RDM Worker.
 */
@SuppressWarnings({"PMD.TooManyMethods", "PMD.AvoidPrintStackTrace", "squid:S1147"})
public class RdmStepCommunicationWriter implements IRdmTableDataWriter, AutoCloseable {

    private static final String ENCODING = "utf-8";

    private final MultipartWriter mWriter;
    private final HttpClientRequest request;
    private final RdmInterruptibleOutputStream ios;

    public static final String CONTENT_TYPE = "Content-Type";

    private final MemoryStorage storage;

    private static final Supplier<Optional<File>> debugRequestFileSupplier = RdmDebugFileProvider.createDebugCommunicationFileSupplier("writer");

    private final SerializerFormat format;

    public interface IRdmStepCommunicationAddHeader {
        void addHeader(String name, String value);
    }

    /**
     * Creates writer.
     * @param os Output stream where multipart will be written.
     * @param boundary Boundary of multipart.
     * @param addHeader Callback for adding headers. Headers should be added before data are written.
     * @throws IOException Error occurred.
     */
    public RdmStepCommunicationWriter(final OutputStream os, final String boundary, IRdmStepCommunicationAddHeader addHeader) throws IOException {
        this(os, boundary, addHeader, true, null);
    }

    /**
     * Creates writer.
     * @param os Output stream where multipart will be written.
     * @param boundary Boundary of multipart.
     * @param addHeader Callback for adding headers. Headers should be added before data are written.
     * @param checkVersion The version of protocol will be checked.
     * @throws IOException Error occurred.
     */
    public RdmStepCommunicationWriter(final OutputStream os, final String boundary, IRdmStepCommunicationAddHeader addHeader, boolean checkVersion, SerializerFormat format) throws IOException {
        // The Content-Type header is set before any body bytes, because the version bean below is
        // written immediately.
        addHeader.addHeader(CONTENT_TYPE, "Multipart/mixed; boundary=" + boundary);
        OutputStream sos = wrapOutputStreamByDebugOutput(os);
        this.format = format;
        // The keep-alive interval is null when the system property is unset or not a valid long.
        ios = new RdmInterruptibleOutputStream(sos, getKeepAliveIntervalMs());
        try {
            mWriter = new MultipartWriter(ios, boundary);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        if(checkVersion) {
            // The version bean is always the first part, which is what the reader's checkVersion
            // expects to find.
            writeBean(new RdmStepCommunicationVersionTO());
        }
        // In stream mode there is no request, so close() only finishes the multipart.
        this.request = null;
        this.storage = null;
    }

    private Long getKeepAliveIntervalMs() {
        try {
            String keepAliveIntervalMsStr = System.getProperty("rdm.steps.output.stream.keep.alive.interval.ms");
            return keepAliveIntervalMsStr == null ? null : Long.parseLong(keepAliveIntervalMsStr);
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Creates new writer.
     * @param request Http request. Writer will write its multipart body to the request.
     * @throws IOException Error occurred.
     */
    public RdmStepCommunicationWriter(HttpClientRequest request) throws IOException {
        this(request, true, null);
    }

    /**
     * Creates new writer.
     * @param request Http request. Writer will write its multipart body to the request.
     * @param checkVersion The version of protocol will be checked.
     * @throws IOException Error occurred.
     */
    public RdmStepCommunicationWriter(HttpClientRequest request, boolean checkVersion, SerializerFormat format) throws IOException {
        this.request = request;
        // The entire body is buffered in memory. It is handed to the request only in close().
        this.storage = new MemoryStorage();
        OutputStream sos = new StorageOutputStream(storage);
        OutputStream os = wrapOutputStreamByDebugOutput(sos);
        ios = new RdmInterruptibleOutputStream(os, getKeepAliveIntervalMs());
        // A fresh boundary is generated here and announced through the request header.
        String boundary = MultipartWriter.createBoundary();
        this.format = format;
        request.addHeader(CONTENT_TYPE, "Multipart/mixed; boundary=" + boundary);
        try {
            mWriter = new MultipartWriter(ios, boundary);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        if(checkVersion) {
            writeBean(new RdmStepCommunicationVersionTO());
        }
    }

    /**
     * Decorate the output stream by debug output stream. All data which will be written to the OutputStream will also be writen to debug OutputStream. Debug output is written to a file if a debug file is supplied.
     *
     * @param sos Output stream.
     * @return Decorated output stream.
     */
    private OutputStream wrapOutputStreamByDebugOutput(OutputStream sos) {
        // If the debug file cannot be opened, the stream is used unwrapped.
        return debugRequestFileSupplier.get().map(f -> {
            try {
                OutputStream o = new FileOutputStream(f);
                return (OutputStream) new DelegatingOutputStream(sos, o);
            } catch (FileNotFoundException e) {
                return sos;
            }
        }).orElse(sos);
    }

    /**
     * Stores a bean in multipart. Multipart is finished by this call.
     * @param b Bean to store.
     * @throws IOException Error occurred.
     */
    public void writeBean(Object b) throws IOException {
        // Each call produces exactly one part, closed before returning.
        final MultipartPart mp = mWriter.nextMultipartPart();
        OutputStream os = mp.getOutputStream();
        writeBean(b, os);
        mp.close();
    }

    public void writeBytes(byte[] bytes) throws IOException {
        final MultipartPart mp = mWriter.nextMultipartPart();

        OutputStream os = mp.getOutputStream();
        os.write(bytes);
        mp.close();
    }


    private void writeBean(Object b, OutputStream os) {
        Element root = XmlDomUtil.createSingleElementDocument("a");
        try {
            BeanUtil.serialize(root, b);
            XmlDomUtil.writeXml(root, os);
        } catch (ReflectionException | IOException e) {
            // Serialization failures surface as unchecked RuntimeException, not IOException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeTable(IDataTableProvider data) throws IOException {
        // The "\n" line separator and UTF-8 encoding match the reader's readTable() defaults.
        CsvWriter csvWriter = CSVUtils.createCSVWriter(true, "\n");
        try {
            final MultipartPart mp = mWriter.nextMultipartPart();
            OutputStream os = mp.getOutputStream();
            Writer w = new OutputStreamWriter(os, ENCODING);
            csvWriter.write(data, w);
            mp.close();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // The multipart must be closed first so the stored body ends with its closing boundary
        // before the payload is attached.
        mWriter.close();
        if (request != null) {
            StorageInputStream storageInputStream = new StorageInputStream(storage);
            // The storage is read only when the request calls saveData. Its contents must
            // therefore not change after close().
            request.setPayload(new IHttpClientDataProvider() {
                @Override
                public void saveData(OutputStream out) throws IOException {
                    FileUtil.copyStream(storageInputStream, out);
                }
            });
        }
    }

    @Override
    public SerializerFormat getFormat() {
        return format;
    }

    /**
     * Interrupts the output with the given error and closes it.
     * @param error Error to write.
     */
    public void writeError(String error) throws IOException {
        // Writes through the interruptible stream rather than mWriter, so no part or closing
        // boundary is produced by this call.
        ios.interrupt(error);
        ios.close();
    }

    /**
     * Interrupts the output with the given error and closes it.
     * @param t Error to write.
     */
    public void writeError(Throwable t) throws IOException {
        ios.interrupt(t);
        ios.close();
    }

    public static class RdmStepCommunicationErrorTO {

        private String error;
        private String stack;

        public RdmStepCommunicationErrorTO(String error) {
            this.error = error;
        }

        /**
         * Keeps the message and the full exception dump. The no-argument constructor is used when
         * the bean is populated from a stream.
         */
        public RdmStepCommunicationErrorTO(Throwable t) {
            this.error = t.getMessage();
            this.stack = ExceptionUtil.collectFullExceptionDump(t);
        }

        public RdmStepCommunicationErrorTO() {
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public String getStack() {
            return stack;
        }

        public void setStack(String stack) {
            this.stack = stack;
        }
    }

    /**
     * Stream to which will be written all data into two OutputStreams.
     */
    public class DelegatingOutputStream extends OutputStream {

        private final OutputStream primaryStream;
        private final OutputStream secondaryStream;

        /**
         * Creates new DelegatingOutputStream.
         *
         * @param primaryStream First OutputStream into which will be written data.
         * @param secondaryStream Second OutputStream into which will be written data.
         */
        public DelegatingOutputStream(OutputStream primaryStream, OutputStream secondaryStream) {
            this.primaryStream = primaryStream;
            this.secondaryStream = secondaryStream;
        }

        /**
         * Writes to both original OutputStreams.
         *
         * @param b The <code>int</code> to be written.
         * @throws IOException Error occurred.
         */
        @Override
        public void write(int b) throws IOException {
            primaryStream.write(b);
            secondaryStream.write(b);
        }

        /**
         * Writes given data to both original OutputStreams.
         *
         * @param b The data.
         * @throws IOException Error occurred.
         */
        @Override
        public void write(byte[] b) throws IOException {
            primaryStream.write(b);
            secondaryStream.write(b);
        }

        /**
         * Writes given data to both original OutputStreams.
         *
         * @param b   the data.
         * @param off the start offset in the data.
         * @param len the number of bytes to write.
         * @throws IOException Error occurred.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            primaryStream.write(b, off, len);
            secondaryStream.write(b, off, len);
        }

        /**
         * Flushes both original OutputStreams.
         *
         * @throws IOException Error occurred.
         */
        @Override
        public void flush() throws IOException {
            primaryStream.flush();
            secondaryStream.flush();
        }

        /**
         * Closes both original OutputStreams.
         *
         * @throws java.io.IOException Error occurred.
         */
        @Override
        public void close() throws IOException {
            // If closing the primary throws, the secondary stays open.
            primaryStream.close();
            secondaryStream.close();
        }
    }
}
