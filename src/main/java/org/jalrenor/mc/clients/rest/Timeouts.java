package org.jalrenor.mc.clients.rest;

import lombok.Value;

/**
 * How long the clients wait for a deployment: the async timeout from the settings, also used as
 * the connect and request timeout of every call.
 */
@Value
public class Timeouts {
    int asyncTimeoutMillis;
}
