/*
 * Carries, beside message and cause, whether the failure was a 404 answer rather than no answer at
 * all.
 */
package org.jalrenor.mc.clients.rest;

/**
 * The deployment did not answer, or answered 404.
 */
public class UnreachableException extends RestException {

    private final boolean notFound;

    public UnreachableException(String message, boolean notFound, Throwable cause) {
        super(message, cause);
        this.notFound = notFound;
    }

    public boolean is404() {
        return notFound;
    }
}
