package com.garnolor.rdm.commons.communication;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.io.commons.MimeType;
import com.garnolor.dqc.io.http.HttpClientResponse;
import com.garnolor.dqc.io.line.CSVLineProvider;
import com.garnolor.dqc.io.line.ParsedLine;
import com.garnolor.dqc.io.multipart.MultipartPart;
import com.garnolor.dqc.io.multipart.MultipartReader;
import com.garnolor.mdm.be.shared.sql.CSVUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Reads input of multi part in format used by RDM Worker.
 */
@SuppressWarnings({"PMD.TooManyMethods", "PMD.CallSuperInConstructor", "squid:MaximumInheritanceDepth", "squid:CallToDeprecatedMethod"})
public class RdmStepCommunicationReader implements AutoCloseable {

    // Fixed UTF-8 default for CSV parts read through readTable(String) and readTable(). This
    // matches the writer's encoding.
    private static final String ENCODING = "utf-8";

    private static final String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    private final MultipartReader mReader;
    private final RdmInteruptableInputStream is;
    private final BufferedInputStream bis;
    private final byte[] startBytes;

    // Used as the BufferedInputStream size, the mark limit and the maximum length of the
    // remembered prefix.
    private static final int BUFFER_LIMIT = 8*1024;
    private static final Supplier<Optional<File>> debugRequestFileSupplier = RdmDebugFileProvider.createDebugCommunicationFileSupplier("reader");

    /**
     *
     * @param is           Inputstream.
     * @param boundary     Boundary of multi part.
     * @param checkVersion The version of protocol will be checked
     * @throws IOException Error occurred.
     */
    public RdmStepCommunicationReader(InputStream is, String boundary, boolean checkVersion) throws IOException {
        // Buffering runs before the try below because initBufferInputStream already wraps its own
        // I/O failures.
        MinitBufferInputStream buffers = initBufferInputStream(is);
        this.bis = buffers.bis;
        this.startBytes = buffers.startBytes;
        try {
            this.is = new RdmInteruptableInputStream(bis);
            mReader = new MultipartReader(this.is, boundary);
            if(checkVersion) {
                checkVersion();
            }
        } catch (RdmOutputStreamInterruptedException e) {
            throw e;
        } catch (Exception e) {
            // Any other setup failure, including a protocol version mismatch, is reported with the first
            // received bytes appended. This shows what the peer actually sent.
            throw new RdmStepIOException(e, startBytes);
        }
    }

    /**
     *
     * @param is            Inputstream.
     * @param contentType   Content type of multi part.
     * @param checkVersion  The version of protocol will be checked
     * @throws IOException  Error occurred.
     */
    public RdmStepCommunicationReader(InputStream is, MimeType contentType, boolean checkVersion) throws IOException {
        MinitBufferInputStream buffers = initBufferInputStream(is);
        this.bis = buffers.bis;
        this.startBytes = buffers.startBytes;
        try {
            this.is = new RdmInteruptableInputStream(bis);
            mReader = new MultipartReader(this.is, contentType);
            if(checkVersion) {
                checkVersion();
            }
        } catch (RdmOutputStreamInterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new RdmStepIOException(e, startBytes);
        }
    }

    public RdmStepCommunicationReader(InputStream is, MimeType contentType) throws IOException {
        this(is, contentType, true);
    }

    /**
     *
     * @param is           Inputstream.
     * @param boundary     Boundary of multi part.
     * @throws IOException Error occurred.
     */
    public RdmStepCommunicationReader(InputStream is, String boundary) throws IOException {
        this(is, boundary, true);
    }

    // The first part must be a RdmStepCommunicationVersionTO bean. If the stream has no parts at
    // all, readBean returns null and the bean keeps its default VERSION, so check() passes.
    private void checkVersion() throws IOException {
        RdmStepCommunicationVersionTO version = new RdmStepCommunicationVersionTO();
        try {
            readBean(version);
        } catch (RdmOutputStreamInterruptedException e) {
            // Interruption is passed through unwrapped so it is not turned into the generic "no
            // protocol version" error below.
            throw e;
        } catch (Exception e) { // SUPPRESS CHECKSTYLE catch exception
            throw new IOException("Did not receive protocol version. Probably too old version of protocol used.");
        }
        version.check();
    }

    /**
     *
     * @param response      Http response.
     * @param checkVersion  The version of protocol will be checked
     * @throws IOException  Error occurred.
     */
    private RdmStepCommunicationReader(HttpClientResponse response, boolean checkVersion) throws IOException {
        MinitBufferInputStream buffers = initBufferInputStream(response.getContentAsStream());
        this.bis = buffers.bis;
        this.startBytes = buffers.startBytes;
        try {
            is = new RdmInteruptableInputStream(bis);
            mReader = new MultipartReader(is, response.getContentType());
            if(checkVersion) {
                checkVersion();
            }
        } catch (RdmOutputStreamInterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new RdmStepIOException(e, startBytes);
        }
    }

    /**
     *
     * @param response      Http response.
     * @throws IOException  Error occurred.
     */
    public RdmStepCommunicationReader(HttpClientResponse response) throws IOException {
        this(response, true);
    }

    private static class MinitBufferInputStream{
        private BufferedInputStream bis;
        private byte[] startBytes;

        MinitBufferInputStream(BufferedInputStream bis, byte[] startBytes){
            this.bis = bis;
            this.startBytes = startBytes;
        }
    }

    /**
     * Buffers the input stream and remembers its first bytes. If a debug file is supplied, the read data are also stored in it.
     */
    private MinitBufferInputStream initBufferInputStream(InputStream is) throws IOException {
        try {
            // The debug copy is placed beneath the buffer, so it records bytes as they come from
            // the source, including the prefetched prefix. If the file cannot be opened, the plain
            // stream is used.
            BufferedInputStream bufferedInput = new BufferedInputStream(debugRequestFileSupplier.get().map(f -> {
                try {
                    return (InputStream) new DebugInputStreamOutputStream(is, new FileOutputStream(f));
                } catch (FileNotFoundException e) {
                    return is;
                }
            }).orElse(is), BUFFER_LIMIT);

            // Peek at the start of the stream and then rewind. The loop never asks for more than
            // BUFFER_LIMIT bytes in total, so reset() stays valid. Example: 3000 bytes then end of
            // stream gives a 3000-byte prefix. A source sending more blocks until 8192 bytes have
            // arrived.
            bufferedInput.mark(BUFFER_LIMIT);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_LIMIT);
            int bytesRead = 0;
            byte[] b = new byte[BUFFER_LIMIT];
            int n;
            while (( n = bufferedInput.read(b, 0, BUFFER_LIMIT - bytesRead)) > 0) {
                bytesRead += n;
                bos.write(b, 0, n);
            }
            bufferedInput.reset();
            return new MinitBufferInputStream(bufferedInput, bos.toByteArray());
        } catch (RdmOutputStreamInterruptedException e) {
            throw e;
        } catch (IOException e) {
            // The startBytes field is not yet assigned while the constructor runs this method. The
            // message therefore falls back to the plain cause message.
            throw new RdmStepIOException(e, startBytes);
        }
    }

    /**
     * Reads next bean.
     * @param b Bean to set up.
     * @return Bean passed in parameter or null if no more part is available.
     * @throws IOException Error occurred.
     * @param <T>
     */
    public <T> T readBean(T b) throws IOException {
        // Consumes exactly one part per call. The part is closed whether or not the bean has been
        // populated successfully.
        try {
            MultipartPart mp = mReader.nextMultipartPart();

            if (mp == null) {
                return null;
            }

            InputStream is = mp.getInputStream();
            try {
                BeanUtil.setUpBean(b, is);
            } finally {
                mp.close();
            }

            return b;
        } catch (RdmOutputStreamInterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new RdmStepIOException(e, startBytes);
        }
    }

    /**
     * Reads String. It is stored as plain text.
     * @return String or null if no more part is available.
     * @throws IOException Error occurred.
     */
    public String readString() throws IOException {
        try {
            MultipartPart mp = mReader.nextMultipartPart();
            if (mp == null) {
                return null;
            }
            try {
                InputStream is = mp.getInputStream();

                // Always decoded as UTF-8, independent of any encoding given to readTable.
                BufferedReader nameReader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF8")));

                StringWriter tableNameWriter = new StringWriter();
                FsUtil.copy(nameReader, tableNameWriter);
                return tableNameWriter.toString();
            } finally {
                mp.close();
            }
        } catch (RdmOutputStreamInterruptedException e) {
            throw e; // SUPPRESS CHECKSTYLE FallThrough
        } catch (IOException e) {
            throw new RdmStepIOException(e, startBytes);
        }
    }

    /**
     * Reads part in CSV format.
     * @return Iterator, or null if no more parts of multipart are available.
     * ({@link RdmStepCommunicationIterator#next()} may also return null to signalize end of file).
     * @throws IOException Error occurred.
     */
    public RdmStepCommunicationIterator readTable() throws IOException {
        return readTable("\n");
    }

    /**
     * Reads part in CSV format.
     * @return Iterator, or null if no more parts of multipart are available.
     * ({@link RdmStepCommunicationIterator#next()} may also return null to signalize end of file).
     * @throws IOException Error occurred.
     */
    public RdmStepCommunicationIterator readTable(String separator) throws IOException {
        // A null field separator is passed on to CSVUtils unchanged. Dates use the DEFAULT_*
        // patterns.
        return readTable(separator, null, ENCODING, DEFAULT_DATETIME_FORMAT, DEFAULT_DATE_FORMAT);
    }

    /**
     * Reads part in CSV format.
     * @return Iterator, or null if no more parts of multipart are available.
     * ({@link RdmStepCommunicationIterator#next()} may also return null to signalize end of file).
     * @throws IOException Error occurred.
     */
    public RdmStepCommunicationIterator readTable(String lineSeparator, String fieldSeparator, String encoding, String datetimeFormat, String dateFormat) throws IOException {
        try {
            CSVLineProvider csvReader = CSVUtils.createCSVReader(lineSeparator, fieldSeparator);
            MultipartPart mp = mReader.nextMultipartPart();
            if (mp == null) {
                return null;
            }
            InputStream is = mp.getInputStream();

            boolean opened = false;
            try {
                csvReader.open(is, encoding, false);
                opened = true;
            } finally {
                if (!opened) {
                    mp.close();
                }
            }
            // The returned iterator reads directly from the part's stream. The caller must finish
            // and close it before requesting the next part.
            return new RdmStepCommunicationIterator(csvReader, datetimeFormat, dateFormat);
        } catch (RdmOutputStreamInterruptedException e) {
            throw e; // SUPPRESS CHECKSTYLE FallThrough
        } catch (IOException e) {
            throw new RdmStepIOException(e, startBytes);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            mReader.close();
        } catch (RdmOutputStreamInterruptedException e) {
            throw e; // SUPPRESS CHECKSTYLE FallThrough
        } catch (IOException e) {
            throw new RdmStepIOException(e, startBytes);
        }
    }

    /**
     * Iterator data from CSV table.
     */
    public static class RdmStepCommunicationIterator {

        private final CSVLineProvider reader;
        private  String[] header;

        private String datetimeFormat;

        private String dateFormat;

        public RdmStepCommunicationIterator(CSVLineProvider reader, String datetimeFormat, String dateFormat) {
            this.reader = reader;
            this.datetimeFormat = datetimeFormat;
            this.dateFormat = dateFormat;
        }

        /**
         * The first call also consumes the header line. Returns null at the end of the part. A
         * line with a non-zero parse status fails the assertion.
         */
        public RdmStepCommunicationRow next() throws IOException {
            ensureHeader();
            ParsedLine line = reader.readLine();
            if (line == null) {
                return null;
            }
            AssertUtil.assertTrue(line.getStatus() == 0, line.getStatusAsText());
            return new RdmStepCommunicationRow(line.getData());
        }

        /**
         * An empty part yields an empty header, and next() then returns null.
         */
        private void ensureHeader() throws IOException {
            if (header != null) {
                return;
            }
            ParsedLine line = reader.readLine();
            if (line == null) {
                header = new String[0];
            } else {
                header = line.getData();
            }
        }

        public void close() throws IOException {
            reader.close();
        }

        public String[] getHeader() throws IOException {
            ensureHeader();
            return header;
        }

        public String getDatetimeFormat() {
            return datetimeFormat;
        }

        public String getDateFormat() {
            return dateFormat;
        }
    }

    public static class RdmStepCommunicationRow {

        private final String[] data;

        public RdmStepCommunicationRow(String[] data) {
            this.data = data;
        }

        /**
         * No bounds check. An index outside 0..getLength()-1 throws
         * ArrayIndexOutOfBoundsException.
         */
        public String get(int index) {
            return getData()[index];
        }

        public int getLength() {
            return getData().length;
        }

        /**
         * Returns the backing array itself.
         */
        public String[] getData() {
            return data;
        }
    }

    // Skips one whole part by draining it. Precondition: another part must exist, because mp is
    // used without a null check.
    public void readToNull() throws IOException {
        try {
            MultipartPart mp = mReader.nextMultipartPart();
            InputStream is = mp.getInputStream();
            FsUtil.copy(is, new OutputStream() {
                @Override public void write(byte[] b, int off, int len) {
                    //is empty
                }
                @Override public void write(byte[] b) {
                    //is empty
                }
                @Override public void write(int b) {
                    //is empty
                }
            });
        } catch (RdmOutputStreamInterruptedException e) {
            throw e;
        } catch (IOException e) {
            throw new RdmStepIOException(e, this.startBytes);
        }
    }

    private static class RdmStepIOException extends IOException {
        RdmStepIOException(Exception ioe, byte[] startBytes) {
            super(msg(ioe,startBytes),ioe);
        }

        /**
         * Message format is the cause's toString() followed by the prefix in brackets, e.g.
         * "java.io.IOException: x[--b1...]". With no prefix it is only the cause's message. Any
         * failure while building the message also falls back to that.
         */
        private static String msg(Exception ioe,byte[] startBytes) {
            try {
                if (startBytes != null && startBytes.length > 0) {
                    String startBytesToStr;
                    try {
                        startBytesToStr = new String(startBytes,StandardCharsets.UTF_8);
                    } catch (Throwable thrown) {
                        StringBuilder sb = new StringBuilder();
                        for (byte b : startBytes) {
                            sb.append(b).append(',');
                        }
                        startBytesToStr = sb.toString();
                    }
                    return  (ioe != null ? ioe : "") + "[" + startBytesToStr + "]";
                } else {
                    return ioe.getMessage();
                }
            } catch (Throwable t) {
                return ioe.getMessage();
            }
        }
    }

    // Copies every byte actually returned by the source into debugOs. End of stream (-1) and
    // zero-length reads write nothing.
    private static class DebugInputStreamOutputStream extends InputStream {

        private final InputStream is;
        private final OutputStream debugOs;

        DebugInputStreamOutputStream(InputStream is, OutputStream debugOs) {
            this.is = is;
            this.debugOs = debugOs;
        }

        @Override
        public int read() throws IOException {
            int b = is.read();
            if (b >= 0) {
                debugOs.write(b);
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int r = is.read(b, off, len);
            if (r > 0) {
                debugOs.write(b,off,r);
            }
            return r;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int r = is.read(b);
            if (r > 0) {
                debugOs.write(b,0,r);
            }
            return r;
        }

        @Override
        public void close() throws IOException {
            // The debug file is closed before the source. If that close throws, the source stays
            // open.
            debugOs.close();
            is.close();
            super.close();
        }


    }
}
