// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.SecureUtils.
package com.garnolor.dqc.commons.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing through the JDK's MessageDigest.
 */
public final class SecureUtils {

    private SecureUtils() {
    }

    /**
     * @param algorithm a MessageDigest algorithm name, e.g. "SHA-256"
     * @return the digest of data
     */
    public static byte[] hashUp(byte[] data, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown hash algorithm '" + algorithm + "'", e);
        }
    }
}
