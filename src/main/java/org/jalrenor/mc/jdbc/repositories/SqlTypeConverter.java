package org.jalrenor.mc.jdbc.repositories;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.experimental.UtilityClass;

/**
 * Converts between column values and Java values. Tokens are stored encrypted with AES-GCM under
 * a 256-bit key derived (SHA-256) from the secret given to setEncryptionKey; the stored form is
 * Base64 of a random 12-byte IV followed by the ciphertext and its tag.
 */
@UtilityClass
public class SqlTypeConverter {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile SecretKey encryptionKey;

    public static void setEncryptionKey(String secret) {
        if (secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("The token encryption secret is empty");
        }
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            encryptionKey = new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toEncrypted(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    /**
     * @throws UnrecoverableRepositoryException when the value was not encrypted with the current key
     */
    public static String parseEncrypted(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    public static String parseByteArray(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Booleans are stored as integers: 0 is false, anything else true.
     */
    public static Boolean parseBoolean(int value) {
        return value != 0;
    }

    public static Integer toInt(Boolean value) {
        return value == null ? null : (value ? 1 : 0);
    }

    /**
     * @param epochMillis milliseconds since the epoch
     */
    public static Date parseDate(long epochMillis) {
        return new Date(epochMillis);
    }

    private static SecretKey key() {
        SecretKey key = encryptionKey;
        if (key == null) {
            throw new UnrecoverableRepositoryException("The token encryption key is not set");
        }
        return key;
    }
}
