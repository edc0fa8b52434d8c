package org.jalrenor.mc.jpd;

/**
 * Joining or pairing with a JPD failed.
 */
public class FailedToJoinException extends Exception {

    public FailedToJoinException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
