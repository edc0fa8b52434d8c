/*
 * Value type for a JPD hash with two factories: ofUnhashed digests the raw id, and ofHashed wraps
 * an existing hash without checking its form; equality compares the hex string.
 */
package org.jalrenor.primitives;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Value;

/**
 * The hash that identifies a JPD: the SHA-256 hex of its access service id.
 */
@Value
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class JpdHash {

    String value;

    public static JpdHash ofUnhashed(String unhashed) {
        try {
            // The UTF-8 bytes give a 32-byte digest, printed as 64 lowercase hex characters; a
            // null input throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(unhashed.getBytes(StandardCharsets.UTF_8));
            return new JpdHash(HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    public static JpdHash ofHashed(String hashed) {
        return new JpdHash(hashed);
    }
}
