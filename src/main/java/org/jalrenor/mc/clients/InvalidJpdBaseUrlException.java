package org.jalrenor.mc.clients;

/**
 * The given URL is not an absolute http(s) URL with a host.
 */
public class InvalidJpdBaseUrlException extends Exception {

    public InvalidJpdBaseUrlException(String message) {
        super(message);
    }
}
