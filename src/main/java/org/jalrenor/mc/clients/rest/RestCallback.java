package org.jalrenor.mc.clients.rest;

/**
 * Receives the outcome of an asynchronous call: exactly one of the two methods is called.
 */
public interface RestCallback<T> {

    void onSuccess(T result);

    void onError(RestException error);
}
