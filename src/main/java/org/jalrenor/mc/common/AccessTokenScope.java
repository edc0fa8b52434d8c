package org.jalrenor.mc.common;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Scopes of access tokens a deployment issues.
 */
@Getter
@RequiredArgsConstructor
public enum AccessTokenScope {
    /** A token obtained with a pairing token. */
    SERVICE_TRUST_PAIRING_MISSION_CONTROL("service-trust:pairing-mc");

    private final String value;

    /**
     * Whether this scope is one of the given space-separated scopes (null means none).
     */
    public boolean isIn(String spaceSeparatedScopes) {
        return spaceSeparatedScopes != null
                && Arrays.asList(spaceSeparatedScopes.trim().split("\\s+")).contains(value);
    }
}
