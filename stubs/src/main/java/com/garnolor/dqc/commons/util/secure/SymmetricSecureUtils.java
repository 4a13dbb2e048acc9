// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.secure.SymmetricSecureUtils.
package com.garnolor.dqc.commons.util.secure;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Symmetric encryption of short secrets (passwords, client secrets) so they are not held in
 * plain text. The key is made at random once per JVM and never leaves it, so a text encrypted
 * here can be decrypted only in the same JVM. Only "AES" is supported; it runs as AES/GCM with a
 * random nonce, and the result is Base64 of nonce followed by cipher text.
 */
public final class SymmetricSecureUtils {

    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKey aesKey;

    private SymmetricSecureUtils() {
    }

    private static synchronized SecretKey key(String algorithm) throws GeneralSecurityException {
        if (!"AES".equals(algorithm == null ? null : algorithm.toUpperCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Unsupported algorithm '" + algorithm + "'");
        }
        if (aesKey == null) {
            KeyGenerator gen = KeyGenerator.getInstance("AES");
            gen.init(256, RANDOM);
            aesKey = gen.generateKey();
        }
        return aesKey;
    }

    /**
     * @return the encrypted text, or null for a null text
     */
    public static String encryptString(String text, String algorithm) {
        if (text == null) {
            return null;
        }
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            RANDOM.nextBytes(nonce);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(algorithm), new GCMParameterSpec(TAG_BITS, nonce));
            byte[] encrypted = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + encrypted.length).put(nonce).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Reverses encryptString with the same algorithm; not called by the tree itself, but needed by
     * whoever receives an encrypted secret (the SOAP downloader's token request).
     *
     * @return the plain text, or null for a null text
     */
    public static String decryptString(String encrypted, String algorithm) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] all = Base64.getDecoder().decode(encrypted);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(algorithm), new GCMParameterSpec(TAG_BITS, all, 0, NONCE_LENGTH));
            return new String(c.doFinal(all, NONCE_LENGTH, all.length - NONCE_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }
}
