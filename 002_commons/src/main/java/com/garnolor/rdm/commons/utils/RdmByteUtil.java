package com.garnolor.rdm.commons.utils;

/**
 * Conversions between numbers and byte arrays, most significant byte first (network order), so
 * step and server agree on frame lengths and ids.
 */
public final class RdmByteUtil {

	private RdmByteUtil() {
	}

	/**
	 * 4 bytes, most significant first.
	 */
	public static byte[] intToByteArray(final int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * Reads the first 4 bytes, most significant first.
	 *
	 * @throws NumberFormatException if fewer than 4 bytes are given
	 */
	public static int byteArrayToInt(final byte[] bytes) {
		if (bytes == null || bytes.length < 4) {
			throw new NumberFormatException("Four bytes expected for an int");
		}
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}

	/**
	 * 8 bytes, most significant first.
	 */
	public static byte[] longToByteArray(final long value) {
		final byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--) {
			bytes[7 - i] = (byte) (value >>> (i * 8));
		}
		return bytes;
	}

	/**
	 * Reads up to 8 bytes, most significant first; fewer bytes give the value of those bytes.
	 *
	 * @throws NumberFormatException if more than 8 bytes are given
	 */
	public static long byteArrayToLong(final byte[] bytes) {
		if (bytes.length > 8) {
			throw new NumberFormatException("At most eight bytes expected for a long, got " + bytes.length);
		}
		long value = 0;
		for (final byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}
}
