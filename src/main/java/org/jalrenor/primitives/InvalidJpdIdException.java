package org.jalrenor.primitives;

/**
 * A malformed JPD id. Deliberately not an IllegalArgumentException: callers catch both apart.
 */
public class InvalidJpdIdException extends RuntimeException {

    public InvalidJpdIdException(String message) {
        super(message);
    }
}
