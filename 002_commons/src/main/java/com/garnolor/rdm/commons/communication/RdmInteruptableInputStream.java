/*
 * Reverses the framing of RdmInterruptibleOutputStream. read returns data bytes with each doubled
 * escape byte collapsed back to one and consumes interrupt frames found between them. A frame of
 * the throw-exception type becomes an RdmOutputStreamInterruptedException. A message-type frame is
 * passed to every registered listener, and reading then continues with the next data byte. The
 * stream keeps one byte read ahead in lastReadByte, so after an escape byte it can look at the
 * next byte before deciding what it means.
 */
package com.garnolor.rdm.commons.communication;

import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.rdm.commons.utils.RdmByteUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

public class RdmInteruptableInputStream extends InputStream {

	/**
	 * These values must match what the writer emits; ESCAPE_BYTE is the one data value that
	 * arrives doubled.
	 */
	public static byte ESCAPE_BYTE = 0;
	public static byte ESCAPE_THROW_EXCEPTION_BYTE = 1;
	public static byte ESCAPE_MESSAGE_BYTE = 2;

	/**
	 * The byte read ahead from the delegate, returned by the next call.
	 */
	private int lastReadByte;
	/**
	 * True while nothing is held ahead: at the start and after a frame was consumed.
	 */
	private boolean firstByte = true;
	/**
	 * Once set, every read returns -1 without touching the delegate.
	 */
	private boolean lastReadWasEnd = false;

	private final InputStream delegate;

	private final Collection<IRdmInterruptibleStreamListener> interruptibleListeners = new ArrayList<>();

	public RdmInteruptableInputStream(final InputStream delegate) {
		this.delegate = delegate;
	}

	@Override
	public int read() throws IOException {
		try {
			if (this.lastReadWasEnd) {
				return -1;
			}
			int b = this.delegate.read();
			if (b == -1) { // if EOF end stream
				if (this.firstByte) {
					this.lastReadWasEnd = true;
					return -1;
				}
				// At end of input the byte held ahead is still due, so it is returned now and the
				// next call reports -1.
				this.lastReadWasEnd = true;
				return this.lastReadByte;
			}
			if (this.firstByte) { // lastReadByte holds no real byte yet, so read one byte ahead
				this.lastReadByte = b;
				b = this.delegate.read();
			}
			// A non-escape byte is returned and the byte just read becomes the new look-ahead.
			if (this.lastReadByte != ESCAPE_BYTE) {
				try {
					return this.lastReadByte;
				} finally {
					this.lastReadByte = b;
				}
			} else if (b == ESCAPE_BYTE) {
				b = this.delegate.read();
				if (b == -1) {
					this.lastReadWasEnd = true;
				} else {
					this.lastReadByte = b;
				}
				return ESCAPE_BYTE; // in case of escape byte return it
			} else {

				// Any other byte after an escape starts a frame. A frame whose type is neither
				// known value is read and then dropped.
				final int typeOfInterruptMessage = b; // read value after ESCAPE_BYTE, which specifies type of message

				final byte[] lengthBytes = new byte[4];
				// The length is four bytes, matching the header the writer sends.
				FsUtil.readFully(this.delegate, lengthBytes, 0, 4);// read length of rest of message
				final int messageLengthBytes = RdmByteUtil.byteArrayToInt(lengthBytes);

				final byte[] messageBytes = readMessage(messageLengthBytes);// read message

				if (typeOfInterruptMessage == ESCAPE_THROW_EXCEPTION_BYTE) {

					throw new RdmOutputStreamInterruptedException(new ByteArrayInputStream(messageBytes)); // if is type of interrupt message , throw exception

				} else if (typeOfInterruptMessage == ESCAPE_MESSAGE_BYTE) {
					for (final IRdmInterruptibleStreamListener l : this.interruptibleListeners) { // if type of message, call listeners
						l.received(messageBytes);
					}
				}
				// After a frame nothing is held ahead, so reading starts again as at the beginning
				// of the stream.
				this.firstByte = true;
				return read();
			}
		} finally {
			// Runs on every exit, including the recursive read and thrown exceptions.
			this.firstByte = false;
		}
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		// Goes byte by byte through read so escapes and frames are handled in one place. Returns
		// the count read, or -1 only when not even the first byte was available.
		if (len == 0) {
			return 0;
		}
		int c = read();
		if (c == -1) {
			return -1;
		}
		b[off] = (byte) c;
		int i = 1;
		for (; i < len; i++) {
			c = read();
			if (c == -1) {
				break;
			}
			b[off + i] = (byte) c;
		}
		return i;
	}

	private byte[] readMessage(final int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid message length: " + length);
		}
		// The buffer is capped at 8192 bytes, so a large declared length does not allocate a large
		// array up front. The loop fails with EOFException if the delegate ends early.
		final int chunkSize = Math.min(length, 8192);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
		final byte[] buffer = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			final int n = this.delegate.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0) {
				throw new EOFException("Unexpected end of stream while reading message");
			}
			bos.write(buffer, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * Listeners are called in the order they were added, for each message frame.
	 */
	public void addListener(final IRdmInterruptibleStreamListener l) {
		this.interruptibleListeners.add(l);
	}

	@Override
	public void close() throws IOException {
		this.delegate.close();
	}

}
