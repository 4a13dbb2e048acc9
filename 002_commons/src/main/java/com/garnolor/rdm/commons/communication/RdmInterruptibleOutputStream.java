/*
 * Wraps an output stream so ordinary data and out-of-band interrupt frames share one byte channel.
 * Each data byte equal to the escape byte is doubled. An interrupt writes the escape byte, a type
 * byte, a four-byte length and the raw payload, which RdmInteruptableInputStream tells apart from
 * data. Error interrupts send an RdmStepCommunicationErrorTO serialized to XML. With a keep-alive
 * interval, a timer sends a one-byte message frame at most once per interval until close. Writes
 * then lock on the stream so a frame never lands inside a data write.
 */
package com.garnolor.rdm.commons.communication;

import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter.RdmStepCommunicationErrorTO;
import com.garnolor.rdm.commons.utils.RdmByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

public class RdmInterruptibleOutputStream extends OutputStream {

	/**
	 * Taken from the reader so both sides use the same escape value.
	 */
	private static byte ESCAPE_BYTE = RdmInteruptableInputStream.ESCAPE_BYTE;
	private final OutputStream delegate;
	/**
	 * Set only at construction and after each keep-alive, not on data writes, so keep-alives are
	 * spaced by the interval rather than by idle time.
	 */
	private long lastTimeSentMs;
	private Timer keepAliveTimer;
	/**
	 * Set by close, so a timer tick that was waiting for the lock sends nothing after the delegate
	 * is closed.
	 */
	private boolean closed = false;

	public RdmInterruptibleOutputStream(final OutputStream delegate, final Long keepAliveIntervalMs) {
		this.delegate = delegate;
		if (keepAliveIntervalMs != null) {
			this.keepAliveTimer = new Timer();
			this.lastTimeSentMs = System.currentTimeMillis();
			this.keepAliveTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					synchronized (RdmInterruptibleOutputStream.this) {
						if (System.currentTimeMillis() >= RdmInterruptibleOutputStream.this.lastTimeSentMs + keepAliveIntervalMs && !RdmInterruptibleOutputStream.this.closed) {
							try {
								// Sent as the message type, so the reader hands it to listeners
								// instead of throwing.
								RdmInterruptibleOutputStream.this.interrupt(new byte[1], false); // keep-alive message with a single zero byte
								RdmInterruptibleOutputStream.this.lastTimeSentMs = System.currentTimeMillis();
							} catch (final IOException e) {
								// The exception is rethrown in the timer thread; a java.util.Timer
								// stops on any uncaught exception, so no further keep-alives
								// follow.
								throw new RuntimeException(e);
							}
						}
					}
				}
			}, keepAliveIntervalMs, keepAliveIntervalMs);
		}
	}

	public RdmInterruptibleOutputStream(final OutputStream delegate) {
		this(delegate, null);
	}

	/**
	 * The payload is written unescaped because the reader takes exactly length bytes after the
	 * header. A keep-alive is escape, type, four length bytes and one zero byte, 7 bytes in all.
	 * The method is synchronized, so the frame stays whole.
	 */
	public synchronized void interrupt(final byte[] bytes, final boolean throwException) throws IOException {
		this.delegate.write(ESCAPE_BYTE);
		this.delegate.write((throwException) ? RdmInteruptableInputStream.ESCAPE_THROW_EXCEPTION_BYTE : RdmInteruptableInputStream.ESCAPE_MESSAGE_BYTE);
		this.delegate.write(RdmByteUtil.intToByteArray(bytes.length));
		this.delegate.write(bytes);
	}

	public void interrupt(final String error) throws IOException {
		final ByteArrayOutputStream sos = new ByteArrayOutputStream();
		// Sent as an exception frame, so the reader throws RdmOutputStreamInterruptedException
		// carrying this text.
		writeBean(new RdmStepCommunicationErrorTO(error), sos);
		sos.close();
		interrupt(sos.toByteArray(), true);
	}

	private void writeBean(final Object b, final OutputStream os) {
		// Serializes the bean's properties under a single root element and writes the document to
		// os; failures are rethrown unchecked.
		final Element root = XmlDomUtil.createSingleElementDocument("a");
		try {
			BeanUtil.serialize(root, b);
			XmlDomUtil.writeXml(root, os);
		} catch (ReflectionException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void interrupt(final Throwable t) throws IOException {
		final ByteArrayOutputStream sos = new ByteArrayOutputStream();
		// Same as the String variant, but the error bean is built from the throwable.
		writeBean(new RdmStepCommunicationErrorTO(t), sos);
		sos.close();
		interrupt(sos.toByteArray(), true);
	}

	@Override
	public void write(final int b) throws IOException {
		// Locking is only needed while the timer thread can write; without a timer, data writes
		// take no lock.
		if (this.keepAliveTimer != null) {
			synchronized (this) {
				writeByte(b);
			}
		} else {
			writeByte(b);
		}
	}

	private void writeByte(final int b) throws IOException {
		// A data byte equal to the escape byte goes out doubled (0 becomes 0 0), so the reader
		// never takes it for the start of a frame.
		if (b == ESCAPE_BYTE) {
			this.delegate.write(new byte[] { ESCAPE_BYTE, ESCAPE_BYTE });
		} else {
			this.delegate.write(b);
		}
	}

	@Override
	public void write(final byte[] bytes) throws IOException {
		if (this.keepAliveTimer != null) {
			synchronized (this) {
				writeBytes(bytes);
			}
		} else {
			writeBytes(bytes);
		}
	}

	private void writeBytes(final byte[] bytes) throws IOException {
		int noOfEscapeBytes;
		// Counting first lets the common case write the array unchanged, with no copy.
		if ((noOfEscapeBytes = containsEscapeByte(bytes, 0, bytes.length)) == 0) {
			this.delegate.write(bytes);
		} else {
			this.delegate.write(escapeArray(bytes, 0, bytes.length, noOfEscapeBytes));
		}
	}

	private byte[] escapeArray(final byte[] bytes, final int off, final int len, final int noOfEscapeBytes) {
		// Output grows by one byte per escape byte: [5, 0, 7] with one escape becomes [5, 0, 0,
		// 7].
		byte[] escapedArray = new byte[len + noOfEscapeBytes];
		int nEscaped = 0;
		for (int i = off; i < off + len; i++) {
			final byte b = bytes[i];
			if (b == ESCAPE_BYTE) {
				escapedArray[i - off + nEscaped] = b;
				nEscaped++;
				escapedArray[i - off + nEscaped] = b;
			} else {
				escapedArray[i - off + nEscaped] = b;
			}
		}
		return escapedArray;
	}

	/**
	 * Counts instead of just detecting, so escapeArray can size its output exactly; only the range
	 * off to off+len is scanned.
	 */
	private int containsEscapeByte(final byte[] b, final int off, final int len) {
		int noOfEscapeBytes = 0;
		for (int i = off; i < len + off; i++) {
			if (b[i] == ESCAPE_BYTE) {
				noOfEscapeBytes++;
			}
		}
		return noOfEscapeBytes;
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		if (this.keepAliveTimer != null) {
			synchronized (this) {
				writeBytes(b, off, len);
			}
		} else {
			writeBytes(b, off, len);
		}
	}

	private void writeBytes(final byte[] b, final int off, final int len) throws IOException {
		int noOfEscapeBytes;
		if ((noOfEscapeBytes = containsEscapeByte(b, off, len)) == 0) {
			this.delegate.write(b, off, len);
		} else {
			// The escaped copy starts at index 0, so it is written whole rather than with the
			// original offset.
			this.delegate.write(escapeArray(b, off, len, noOfEscapeBytes));
		}
	}

	@Override
	public synchronized void close() throws IOException {
		try {
			this.delegate.close();
		} finally {
			this.closed = true;
			if (this.keepAliveTimer != null) {
				this.keepAliveTimer.cancel();
				// Clearing the timer makes later writes skip locking.
				this.keepAliveTimer = null;
			}
		}
	}

	@Override
	public void flush() throws IOException {
		if (this.keepAliveTimer != null) {
			synchronized (this) {
				this.delegate.flush();
			}
		} else {
			this.delegate.flush();
		}
	}

}
