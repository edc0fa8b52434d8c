package org.jalrenor.mc.clients.details;

import lombok.Value;

/**
 * What probing an URL found: a platform deployment, something else that answers, or nothing.
 */
@Value
public class ServerDetailsResult {

    Status status;
    String message;

    public boolean isJpd() {
        return status == Status.PLATFORM;
    }

    public enum Status {
        PLATFORM,
        LEGACY_SERVICE_UNKNOWN_VERSION,
        CONNECTION_FAILED
    }
}
